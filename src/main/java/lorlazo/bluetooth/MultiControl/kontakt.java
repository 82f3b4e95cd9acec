/*
 * Contact screen with two buttons: one opens the phone dialer with a fixed service number, the
 * other opens a mail app with a fixed recipient, each through an ACTION_VIEW intent. The host
 * wires it up through setCallback before the view is created. When the view is ready, the screen
 * sets the headline and the navigation buttons through that callback.
 */
package lorlazo.bluetooth.MultiControl;

import android.content.Intent;
import android.net.Uri;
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

public class kontakt extends Fragment {

    kontakt.Interface callback;

    MainViewModel mViewModel;

    public static kontakt newInstance() {
        return new kontakt();
    }

    Button btn_phone;
    Button btn_mail;

    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_multicontrol_kontakt, container, false);

        btn_phone = view.findViewById(R.id.btn_kontakt_telefon);
        btn_mail = view.findViewById(R.id.btn_kontakt_email);

        // One listener serves both buttons and tells them apart by object identity.
        View.OnClickListener btnClickListener = view1 -> {
            if (view1 == btn_phone) {
                telefon();
            }else if(view1 == btn_mail){
                email();
            }
        };

        btn_phone.setOnClickListener(btnClickListener);
        btn_mail.setOnClickListener(btnClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetches the MainViewModel scoped to the activity, shared with other fragments that use
        // the same provider.
        mViewModel = new ViewModelProvider(
                getActivity(),
                new ViewModelFactory(new setup_values())
        ).get(MainViewModel.class);

        // Clears the headline and shows the home and back buttons, back as an arrow. The other
        // screens here use the same setup.
        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }

    /**
     * ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than placing
     * the call; startActivity throws ActivityNotFoundException if no app can handle the intent.
     */
    public void telefon() {
        Intent dial = new Intent(Intent.ACTION_VIEW);
        dial.setData(Uri.parse("tel:+490000000000"));
        startActivity(dial);
    }

    /**
     * The mailto: URI leaves the address part empty and passes the recipient as a to query
     * parameter, together with an empty subject and body.
     */
    public void email() {
        Intent mail = new Intent(Intent.ACTION_VIEW);
        mail.setData(Uri.parse("mailto:?subject=&body=&to=" + "service@support.example"));
        startActivity(mail);
    }

    /**
     * Must be set before onViewCreated, which calls the callback without a null check.
     */
    public void setCallback(kontakt.Interface callback) {
        this.callback = callback;
    }

    /**
     * Host interface; this screen calls only changeHeadline and changeButtons.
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
