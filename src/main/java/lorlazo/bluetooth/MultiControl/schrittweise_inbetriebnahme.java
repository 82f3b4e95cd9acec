/*
 * Menu screen for step-by-step commissioning that leads to two checklist screens. Each button
 * replaces the content of the activity's fragmentContainer with a new screen. The transaction goes
 * on the back stack under that screen's tag, so pressing back returns here. The host must set the
 * callback before the view is created, because onViewCreated uses it to set the headline and the
 * navigation buttons.
 */
package lorlazo.bluetooth.MultiControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class schrittweise_inbetriebnahme extends Fragment {

    schrittweise_inbetriebnahme.Interface callback;

    MainViewModel mViewModel;

    public static schrittweise_inbetriebnahme newInstance() {
        return new schrittweise_inbetriebnahme();
    }

    Button btn_hebe;
    Button btn_fett;

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_multicontrol_schrittweise_inbetriebnahme, container, false);

        // Both buttons share one listener, which picks the action by comparing the clicked view
        // with each field.
        btn_fett = view.findViewById(R.id.button_inbetriebnahme_fett);
        btn_hebe = view.findViewById(R.id.button_inbetriebnahme_hebe);

        View.OnClickListener btnClickListener = view1 -> {
            if (view1 == btn_hebe) {
                inbetriebnahme_hebe();
            }else if(view1 == btn_fett){
                inbetriebnahme_fett();
            }
        };

        btn_hebe.setOnClickListener(btnClickListener);
        btn_fett.setOnClickListener(btnClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gets the activity-scoped MainViewModel through the factory, so the same instance is
        // shared across this activity's screens.
        mViewModel = new ViewModelProvider(
                getActivity(),
                new ViewModelFactory(new setup_values())
        ).get(MainViewModel.class);

        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }


    /**
     * replace removes this menu's view from the container; because of addToBackStack, pressing
     * back reverses the transaction and brings the menu back.
     */
    public void inbetriebnahme_fett(){
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, schrittweise_inbetriebnahme_fett.newInstance(), "schrittweise_inbetriebnahme_fett")
                .addToBackStack("schrittweise_inbetriebnahme_fett")
                .commit();
    }

    /**
     * Same transaction as inbetriebnahme_fett, for the other checklist screen, with its own tag
     * for the fragment and its back stack entry.
     */
    public void inbetriebnahme_hebe(){
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, schrittweise_inbetriebnahme_hebe.newInstance(), "schrittweise_inbetriebnahme_hebe")
                .addToBackStack("schrittweise_inbetriebnahme_hebe")
                .commit();
    }

    /**
     * Needs to be called before the view is created; onViewCreated calls the callback without
     * checking it.
     */
    public void setCallback(schrittweise_inbetriebnahme.Interface callback) {
        this.callback = callback;
    }

    /**
     * Host interface; this screen uses only changeHeadline and changeButtons.
     */
    public interface Interface {
        public void update(Fragment to);

        public void changeHeadline(String name);

        public void bleSendCmd(int CMD);
        public void bleClearBuffer(String key);

        public void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);

        public void multicontrol_home();

        public void disconnect();
    }

    //Gets called when fragment gets terminated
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
}
