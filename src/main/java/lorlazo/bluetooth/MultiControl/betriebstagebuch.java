/*
 * Displays three text logs that the host keeps in its Bluetooth buffers, under the keys
 * "commissioning", "maintenance" and "cleaning", each in its own scrollable TextView. The text is
 * read once in onCreateView, so setCallback must be called before the view is created. Later
 * changes to a buffer appear only when the view is recreated.
 */
package lorlazo.bluetooth.MultiControl;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class betriebstagebuch extends Fragment {
    /**
     * Used in onCreateView without a null check, so it must already be set when the view is
     * inflated.
     */
    Interface callback;
    MainViewModel mViewModel;

    TextView tv_inbetriebnahme, tv_wartung, tv_entsorgung;

    public betriebstagebuch() {
        // required empty public constructor
    }

    public static betriebstagebuch newInstance() {
        return new betriebstagebuch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_multicontrol_betriebstagebuch, parent, false);

        tv_inbetriebnahme = root.findViewById(R.id.btb_inbetriebnahme_text);
        tv_wartung = root.findViewById(R.id.btb_wartung_text);
        tv_entsorgung = root.findViewById(R.id.btb_entsorgung_text);

        // A ScrollingMovementMethod lets a long log scroll inside its TextView instead of being
        // cut off.
        tv_inbetriebnahme.setMovementMethod(new ScrollingMovementMethod());
        tv_wartung.setMovementMethod(new ScrollingMovementMethod());
        tv_entsorgung.setMovementMethod(new ScrollingMovementMethod());

        // The key "cleaning" fills tv_entsorgung; the field names do not match the buffer keys one
        // for one.
        tv_inbetriebnahme.setText(callback.bleGetBuffer("commissioning"));
        tv_wartung.setText(callback.bleGetBuffer("maintenance"));
        tv_entsorgung.setText(callback.bleGetBuffer("cleaning"));

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Obtained from the activity scope, so it is the same instance other fragments of this
        // activity use.
        mViewModel = new ViewModelProvider(getActivity() , new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        // Same toolbar setup as the pump control screen: empty headline, home and back visible, no
        // check icon.
        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }

    public void setCallback(Interface callback){
        this.callback=callback;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The host supplies the buffers; this fragment calls only bleGetBuffer, changeHeadline and
     * changeButtons.
     */
    public interface Interface {
        void update(Fragment f);
        void multicontrol_home();
        void disconnect();
        void changeHeadline(String HeadLine);
        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
        void bleSendCmd(int cmd);
        String bleGetBuffer(String key);
    }

}
