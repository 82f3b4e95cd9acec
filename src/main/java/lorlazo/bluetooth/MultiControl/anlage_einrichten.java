/*
 * Offers three buttons, each running a timed chain of Bluetooth commands through the host callback
 * and, if the device acknowledges every checked step, opening anlage_einrichten_gesamt,
 * anlage_einrichten_hebe or anlage_einrichten_fett. Each chain starts with RESET_UART_BT. After a
 * fixed delay it reads the MESSAGE_ACK and MESSAGE_NACK values from Globals to choose between
 * sending the next command, stopping quietly, or showing a no-answer toast. One progress dialog
 * and one handler are shared by all three chains. onDestroyView drops any steps still pending, and
 * setCallback must be called before the view is created.
 */
package lorlazo.bluetooth.MultiControl;

import android.os.Bundle;
import android.os.Handler;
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

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class anlage_einrichten extends Fragment {
    //
    //  Variables
    //
    public interface Interface {
        void update(Fragment fragment);
        void changeHeadline(String headline);
        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
        void disconnect();

        void bleSendCmd(int cmd);

        void multicontrol_home();
    }

    /**
     * Host-supplied receiver for headline, button and command requests. It is set only through
     * setCallback and is used without null checks in onViewCreated and in every chain, so a
     * missing callback fails with a NullPointerException.
     */
    Interface callback;

    Button btn_gesamt_einrichten;
    Button btn_hebeanlage_einrichten;
    Button btn_fettabscheider_einrichten;


    public static anlage_einrichten newInstance() {
        return new anlage_einrichten();
    }


    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     * Every chain step is posted here, so all steps run one after another on that thread, and
     * onDestroyView can remove every pending step at once.
     */
    private final Handler handler = new Handler();        //  Handler
    /**
     * Shown at the start of each chain and dismissed in every final branch, so the spinner stays
     * up for the whole wait.
     */
    private AlertDialog dialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_multicontrol_anlage_einrichten, container, false);

        btn_gesamt_einrichten = v.findViewById(R.id.btn_gesamt_einrichten);
        btn_hebeanlage_einrichten = v.findViewById(R.id.btn_hebeanlage_einrichten);
        btn_fettabscheider_einrichten = v.findViewById(R.id.btn_fettabscheider_einrichten);

        // The dialog holds only a ProgressBar, giving an indeterminate spinner with no buttons or
        // text. It is built once per view and reused by every click.
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setView(new ProgressBar(v.getContext()));
        dialog = builder.create();


        // A single listener tells the buttons apart by reference identity against the fields
        // assigned above, so those fields must be assigned before any click can arrive.
        View.OnClickListener onClickListener = (view) -> {
            if (view == btn_gesamt_einrichten) {
                gesamt_einrichten();
            }

            else if (view == btn_hebeanlage_einrichten) {
                hebeanlage_einrichten();
            }

            else if (view == btn_fettabscheider_einrichten) {
                fettabscheider_einrichten();
            }
        };

        btn_gesamt_einrichten.setOnClickListener(onClickListener);
        btn_hebeanlage_einrichten.setOnClickListener(onClickListener);
        btn_fettabscheider_einrichten.setOnClickListener(onClickListener);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MainViewModel mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);

        // An empty string clears the host's headline for this screen.
        callback.changeHeadline("");
        // Home and back are shown, back as an arrow.
        callback.changeButtons(true, true, false);
    }


    /**
     * Two-step chain. RESET_UART_BT is sent, and after 500 ms an acknowledgement leads to
     * GET_CONFIG_GESAMT. After a further 2000 ms, a second acknowledgement opens the gesamt
     * screen. On success the spinner is therefore visible for at least 2500 ms.
     */
    public void gesamt_einrichten() {
        dialog.show();

        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // MESSAGE_ACK is tested before MESSAGE_NACK, so if both read 1 the chain
                // continues. If neither reads 1, the device is treated as silent and the else
                // branch shows noAnswer.
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    callback.bleSendCmd(Globals.lipu_enum.GET_CONFIG_GESAMT.ordinal());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                                dialog.dismiss();

                                // This runs up to 2500 ms after the click. It relies on
                                // onDestroyView having removed pending steps; otherwise
                                // getActivity could be null here. The transaction goes on the back
                                // stack, so Back returns to this screen.
                                FragmentTransaction trans= getActivity().getSupportFragmentManager().beginTransaction();
                                trans.replace(R.id.fragmentContainer, anlage_einrichten_gesamt.newInstance(), "anlage_einrichten_gesamt");
                                trans.addToBackStack("anlage_einrichten_gesamt");
                                trans.commit();
                            }

                            else if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1)
                                dialog.dismiss();

                            else {
                                // Neither flag reads 1 after the wait, so the dialog is closed and
                                // the user sees the noAnswer text. A NACK, by contrast, closes the
                                // dialog without any message.
                                dialog.dismiss();

                                Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 2000);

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


    /**
     * Three-step chain: RESET_UART_BT, then GET_CONFIG_HA after 500 ms, then ALL_SEN420mA after
     * 2000 ms. Each step is sent only if the step before it reads MESSAGE_ACK as 1. The final
     * check comes 500 ms later, so success takes at least 500 + 2000 + 500 = 3000 ms.
     */
    public void hebeanlage_einrichten() {
        dialog.show();

        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    callback.bleSendCmd(Globals.lipu_enum.GET_CONFIG_HA.ordinal());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                                // This step is reached only when GET_CONFIG_HA is acknowledged.
                                // Its own acknowledgement is read 500 ms later.
                                callback.bleSendCmd(Globals.lipu_enum.ALL_SEN420mA.ordinal());

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                                            dialog.dismiss();

                                            FragmentTransaction trans= getActivity().getSupportFragmentManager().beginTransaction();
                                            trans.replace(R.id.fragmentContainer, anlage_einrichten_hebe.newInstance(), "anlage_einrichten_hebe");
                                            trans.addToBackStack("anlage_einrichten_hebe");
                                            trans.commit();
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

                            else if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_NACK.ordinal()) == 1)
                                dialog.dismiss();

                            else {
                                dialog.dismiss();
                                Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 2000);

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


    /**
     * Three-step chain: RESET_UART_BT, then GET_CONFIG_FA after 500 ms, then ALL_SEN420mA after
     * 2000 ms, then a final check after 1000 ms. The fett screen therefore opens no earlier than
     * 3500 ms after the click.
     */
    public void fettabscheider_einrichten() {
        dialog.show();


        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    callback.bleSendCmd(Globals.lipu_enum.GET_CONFIG_FA.ordinal());

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // ALL_SEN420mA is sent 2000 ms after GET_CONFIG_FA without reading
                            // MESSAGE_ACK or MESSAGE_NACK first. Only the check 1000 ms later
                            // decides between navigating, stopping and showing the toast.
                            callback.bleSendCmd(Globals.lipu_enum.ALL_SEN420mA.ordinal());

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                                        dialog.dismiss();



                                        FragmentTransaction trans= getActivity().getSupportFragmentManager().beginTransaction();
                                        trans.replace(R.id.fragmentContainer, anlage_einrichten_fett.newInstance(), "anlage_einrichten_fett");
                                        trans.addToBackStack("anlage_einrichten_fett");
                                        trans.commit();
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
                    }, 2000);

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


    /**
     * Must be called before the fragment's view is created, because onViewCreated calls into the
     * callback right away.
     */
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
        // cancel closes the spinner if a chain is still running when the view goes away, so the
        // dialog does not outlive its window.
        dialog.cancel();
        // The null token removes every pending step of every chain. Without this, a delayed step
        // could call getActivity or getResources after the fragment has been detached.
        handler.removeCallbacksAndMessages(null);

    }
}
