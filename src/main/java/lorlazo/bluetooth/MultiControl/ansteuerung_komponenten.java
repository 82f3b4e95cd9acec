/*
 * Offers two buttons, each running a timed Bluetooth command chain through the host callback
 * before opening ansteuerung_komponenten_hebe or ansteuerung_komponenten_fett. A click shows a
 * shared progress dialog and sends RESET_UART_BT. After 500 ms an acknowledgement read from
 * Globals leads to a status request. A NACK or silence ends the chain. Delayed steps run on one
 * handler, which onDestroyView clears along with the dialog, and setCallback must be called before
 * the view exists.
 */
package lorlazo.bluetooth.MultiControl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainActivity;
import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class ansteuerung_komponenten extends Fragment{
    //
    //  Variables
    //
    public interface Interface {
        void update(Fragment fragment);
        void changeHeadline(String headline);
        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
        void disconnect();

        void bleSendCmd(int cmd);
        void bleSendPref(int cmd, int val);

        void showKeyboard(Context context, View view);
        void hideKeyboard(Context context, View view);

        void multicontrol_home();
    }

    /**
     * Supplied through setCallback and used without null checks in onViewCreated and both chains,
     * so it must be set before the view is created.
     */
    Interface callback;


    Button btn_hebe;
    Button btn_fett;


    public static ansteuerung_komponenten newInstance() { return new ansteuerung_komponenten(); }


    MainViewModel mViewModel;

    /**
     * Holds every delayed chain step, so onDestroyView can drop them all with one call.
     */
    private final Handler handler = new Handler();        //  Handler
    private AlertDialog dialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_multicontrol_ansteuerung_komponenten, container, false);

        btn_hebe = v.findViewById(R.id.btn_hebeanlage_ansteuern);
        btn_fett = v.findViewById(R.id.btn_fettabscheider_ansteuern);

        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setView(new ProgressBar(v.getContext()));
        dialog = builder.create();


        // The listener dispatches by reference identity against btn_hebe and btn_fett. Any other
        // view is ignored.
        View.OnClickListener onClickListener = (view) -> {
            if (view == btn_hebe)
                hebeanlage_ansteuern();

            else if (view == btn_fett)
                fettabscheider_ansteuern();
        };

        btn_hebe.setOnClickListener(onClickListener);
        btn_fett.setOnClickListener(onClickListener);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }


    /**
     * RESET_UART_BT is sent, and after 500 ms an acknowledgement leads to GET_STATUS_HA. 1000 ms
     * later the hebe screen opens without checking any flag, so navigation happens after 1500 ms
     * once the reset is acknowledged. The try block covers only the code run during the click; the
     * posted runnables execute later, outside it.
     */
    void hebeanlage_ansteuern() {
        try {
            dialog.show();

            callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                        callback.bleSendCmd(Globals.lipu_enum.GET_STATUS_HA.ordinal());

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // This step reads neither MESSAGE_ACK nor MESSAGE_NACK, so
                                // navigation depends only on the earlier reset acknowledgement.
                                dialog.dismiss();

                                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                                trans.replace(R.id.fragmentContainer, ansteuerung_komponenten_hebe.newInstance(), "ansteuerung_komponenten_hebe");
                                trans.addToBackStack("ansteuerung_komponenten_hebe");
                                // commitAllowingStateLoss lets the commit go through even if the
                                // activity state has already been saved during the delay.
                                // Otherwise a plain commit would throw in that case.
                                trans.commitAllowingStateLoss();
                            }
                        }, 1000);
                    }

                    else if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1)
                        dialog.dismiss();

                    else {
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 500);
        }

        catch (Exception ex) {
            Log.e(MainActivity.LOGError, "ansteuerung_hebeanlage_click: " + ex.toString());
        }
    }


    /**
     * Same pattern with GET_STATUS_FA, except the 1000 ms step requires MESSAGE_ACK to read 1
     * before it opens the fett screen. Success thus takes at least 1500 ms.
     */
    void fettabscheider_ansteuern() {
        dialog.show();

        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    callback.bleSendCmd(Globals.lipu_enum.GET_STATUS_FA.ordinal());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An acknowledgement leads to navigation and a NACK closes the dialog
                            // without a message. If neither flag reads 1, the user sees the
                            // noAnswer toast.
                            if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                                dialog.dismiss();

                                FragmentTransaction trans= getActivity().getSupportFragmentManager().beginTransaction();
                                trans.replace(R.id.fragmentContainer, ansteuerung_komponenten_fett.newInstance(), "ansteuerung_komponenten_fett");
                                trans.addToBackStack("ansteuerung_komponenten_fett");
                                trans.commitAllowingStateLoss();
                            }

                            else if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1)
                                dialog.dismiss();

                            else {
                                dialog.dismiss();
                                Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 1000);

                }

                else if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1)
                    dialog.dismiss();

                else {
                    dialog.dismiss();
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500);
    }


    public void setCallback(Interface callback) { this.callback = callback; }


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
        // Closes a spinner left open by a running chain, then removes all pending steps so none
        // touch the detached fragment.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }
}
