/*
 * Shows the HEBE_WARTUNG_DAYS and FETT_WARTUNG_DAYS counts from Globals when the matching
 * inspection preference is nonzero, and the deaktiviert text otherwise. Both texts are filled once
 * in onCreateView. Its two buttons swap the fragment container to wartung_hebe or wartung_fett and
 * push that change onto the back stack, so Back returns here. The host callback only sets the
 * headline and toolbar buttons.
 */
package lorlazo.bluetooth.MultiControl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

import static lorlazo.bluetooth.MultiControl.Globals.get_cmd_val;
import static lorlazo.bluetooth.MultiControl.Globals.get_pref_val;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.FETT_INSPECTION;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.FETT_WARTUNG_DAYS;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.HEBE_INSPECTION;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.HEBE_WARTUNG_DAYS;

public class wartung extends Fragment 
{
    Button btn_hebe, btn_fett;
    TextView tv_wartung_hebe, tv_wartung_fett;

    /**
     * Activity-scoped, so the same instance the other fragments of this activity receive.
     */
    MainViewModel mViewModel;
    Interface callback;

    public static wartung newInstance()
    {
        return new wartung();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_multicontrol_wartung, container, false);

        // Buttons
        btn_fett = view.findViewById(R.id.btn_wartung_fett);
        btn_hebe = view.findViewById(R.id.btn_wartung_hebe);

        // TextViews
        tv_wartung_hebe = view.findViewById(R.id.wartung_fallig_hebe_2);
        tv_wartung_fett = view.findViewById(R.id.wartung_fallig_fett_2);

        // Any nonzero preference value counts as enabled; only 0 switches the text to deaktiviert
        // and skips reading the day count.
        if(get_pref_val(HEBE_INSPECTION.ordinal()) != 0)
        {
            // Wartung in Tagen
            String wartung_1 = get_cmd_val(HEBE_WARTUNG_DAYS.ordinal()) + " " + getResources().getString(R.string.unit_day);
            // Read only while the view is built; popping back from a checklist screen rebuilds
            // this view, which reads both counts again.
            tv_wartung_hebe.setText(wartung_1);
        }
        else
            tv_wartung_hebe.setText(R.string.deaktiviert);

        if(get_pref_val(FETT_INSPECTION.ordinal()) != 0)
        {
            // Wartung in Tagen
            String wartung_2 = get_cmd_val(FETT_WARTUNG_DAYS.ordinal()) + " " + getResources().getString(R.string.unit_day);
            tv_wartung_fett.setText(wartung_2);
        }
        else
            tv_wartung_fett.setText(R.string.deaktiviert);

        // One listener for both buttons, dispatched by comparing the clicked view with each button
        // reference.
        View.OnClickListener clickListener = view1 ->
        {
            if(view1 == btn_hebe)
                hebeanlage_wartung();
            else if(view1 == btn_fett)
                abscheider_wartung();
        };

        btn_hebe.setOnClickListener(clickListener);
        btn_fett.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        // setCallback must have run by now, because this call dereferences the callback.
        this.callback.changeHeadline("");
        this.callback.changeButtons(true, true, false);
    }

    public void hebeanlage_wartung()
    {
        // replace removes this screen's view from fragmentContainer; addToBackStack under the same
        // name as the tag lets Back restore this screen.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, wartung_hebe.newInstance(), "wartung_hebe").addToBackStack("wartung_hebe").commit();
    }

    public void abscheider_wartung()
    {
        // Same replace-and-push pattern as above, targeting the wartung_fett screen.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, wartung_fett.newInstance(), "wartung_fett").addToBackStack("wartung_fett").commit();
    }

    public void setCallback(Interface callback)
    {
        this.callback = callback;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Host contract; this screen calls only changeHeadline and changeButtons from it.
     */
    public interface Interface
    {
        void disconnect();
        void bleSendCmd(int cmd);
        void bleClearBuffer(String key);
        void update(Fragment fragment);
        void multicontrol_home();
        void changeHeadline(String headline);
        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
    }


}
