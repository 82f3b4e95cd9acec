/*
 * Main menu fragment for a Bluetooth-connected device, in which seven buttons each open a
 * sub-screen by replacing fragmentContainer and adding that screen to the back stack. Four screens
 * open at once. The wartung, fehlerspeicher and betriebstagebuch screens first talk to the device
 * through the host's Interface callback, which must be set with setCallback before the view is
 * created. Those three show a progress dialog, send RESET_UART_BT, then poll the ACK and NACK
 * flags read through Globals.get_cmd_val on one shared Handler, stepping through a command
 * sequence before they navigate. The static SD_READ_MODE in Globals and the run_counter and
 * finish_loop fields carry the polling state between runs.
 */
package lorlazo.bluetooth.MultiControl;

import static lorlazo.bluetooth.MultiControl.Globals.SD_NOTHING;
import static lorlazo.bluetooth.MultiControl.Globals.SD_READ_CHANGES;
import static lorlazo.bluetooth.MultiControl.Globals.SD_READ_CLEANING;
import static lorlazo.bluetooth.MultiControl.Globals.SD_READ_COMMISSIONING;
import static lorlazo.bluetooth.MultiControl.Globals.SD_READ_ERRORS;
import static lorlazo.bluetooth.MultiControl.Globals.SD_READ_MAINTENANCE;
import static lorlazo.bluetooth.MultiControl.Globals.SD_READ_MODE;
import static lorlazo.bluetooth.MultiControl.Globals.get_cmd_val;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_READ_CHANGES;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_READ_CLEANING;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_READ_COMMISIONING;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_READ_ERRORS;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_READ_MAINTENANCE;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.MultiControl.Globals.lipu_enum;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class Haupt_Menu extends Fragment {
    /**
     * Host bridge for Bluetooth sends, buffer clears, toolbar changes and disconnect; it is null
     * until setCallback runs, and onViewCreated uses it at once.
     */
    Interface callback;
    Button btn_inbetriebnahme, btn_anlage, btn_ansteuerung, btn_wartung, btn_fehlerspeicher, btn_betriebstagebuch, btn_kontakt;
    /**
     * Handler() with no looper argument binds to the looper of the thread that builds the
     * fragment, so every delayed step and watchdog below runs there and a single
     * removeCallbacksAndMessages(null) cancels them all together.
     */
    private final Handler handler = new Handler();
    private AlertDialog dialog;
    /**
     * Counts 100 ms polls since the last ACK or NACK in the SD read loops; reaching 600 polls,
     * about 60 seconds without an answer, ends the loop.
     */
    private int run_counter = 0;
    /**
     * Set once a read loop must stop; checked at the end of each poll to decide whether the
     * runnable posts itself again.
     */
    private boolean finish_loop = false;


    public static Haupt_Menu newInstance() {
        return new Haupt_Menu();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multicontrol_hauptmenu, container, false);

        btn_inbetriebnahme = view.findViewById(R.id.haupt_button_inbetriebnahme);
        btn_anlage = view.findViewById(R.id.haupt_button_anlage);
        btn_ansteuerung = view.findViewById(R.id.haupt_button_ansteuerung);
        btn_wartung = view.findViewById(R.id.haupt_button_wartung);
        btn_fehlerspeicher = view.findViewById(R.id.haupt_button_fehlerspeicher);
        btn_betriebstagebuch = view.findViewById(R.id.haupt_button_betriebstagebuch);
        btn_kontakt = view.findViewById(R.id.haupt_button_kontakt);

        // A dialog whose only content is a spinning ProgressBar, with no buttons, shown while a
        // screen change or a command sequence is under way.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(new ProgressBar(view.getContext()));
        dialog = builder.create();

        // One listener serves all seven buttons and picks the action by comparing the clicked view
        // against the stored button references.
        View.OnClickListener buttonslistener = clicked -> {
            if (clicked == btn_inbetriebnahme) {
                inbetriebnahme();
            } else if (clicked == btn_anlage) {
                anlage();
            } else if (clicked == btn_ansteuerung) {
                ansteuerung();
            } else if (clicked == btn_wartung) {
                wartung();
            } else if (clicked == btn_fehlerspeicher) {
                fehlerspeicher();
            } else if (clicked == btn_betriebstagebuch) {
                betriebstagebuch();
            } else if (clicked == btn_kontakt) {
                kontakt();
            }
        };

        btn_inbetriebnahme.setOnClickListener(buttonslistener);
        btn_anlage.setOnClickListener(buttonslistener);
        btn_ansteuerung.setOnClickListener(buttonslistener);
        btn_wartung.setOnClickListener(buttonslistener);
        btn_fehlerspeicher.setOnClickListener(buttonslistener);
        btn_betriebstagebuch.setOnClickListener(buttonslistener);
        btn_kontakt.setOnClickListener(buttonslistener);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //create setup_objekt
        setup_values setup_values = new setup_values();
        //declare fragments viewModel
        ViewModelProvider viewModelProvider = new ViewModelProvider(getActivity(), new ViewModelFactory(setup_values));
        MainViewModel mainViewModel = viewModelProvider.get(MainViewModel.class);

        // Clears the headline and shows only the back button, as an arrow.
        callback.changeHeadline("");
        callback.changeButtons(false, true, false);

        // A Back press on the menu disconnects through the host instead of popping a fragment;
        // registering with the view lifecycle owner drops this callback when the view is
        // destroyed.
        OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                callback.disconnect();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
    }

    /**
     * Navigates straight from the click, so plain commit() is used here, unlike the delayed paths
     * below.
     */
    public void inbetriebnahme() {
        dialog.show();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, schrittweise_inbetriebnahme.newInstance(), "schrittweise_inbetriebnahme").addToBackStack("schrittweise_inbetriebnahme").commit();
    }

    public void anlage() {
        dialog.show();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, anlage_einrichten.newInstance(), "anlage_einrichten").addToBackStack("anlage_einrichten").commit();
    }

    public void ansteuerung() {
        dialog.show();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, ansteuerung_komponenten.newInstance(), "ansteuerung_komponenten").addToBackStack("ansteuerung_komponenten").commit();
    }

    public void wartung() {
        // Drops whatever an earlier menu action left pending, its watchdog included.
        handler.removeCallbacksAndMessages(null);
        dialog.show();
        // RESET_UART_BT goes out first, and the check 500 ms later needs the ACK flag before
        // GET_WARTUNG is sent.
        callback.bleSendCmd(lipu_enum.RESET_UART_BT.ordinal());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // ACK path: request the wartung data and check the ACK flag again 2000 ms later,
                // which is 2500 ms after the click. A NACK only closes the dialog, and neither
                // flag set counts as no reply and shows a toast.
                if (Globals.get_cmd_val(lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    callback.bleSendCmd(lipu_enum.GET_WARTUNG.ordinal());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (get_cmd_val(lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                                dialog.dismiss();
                                // commitAllowingStateLoss because this runs from a delayed
                                // callback, possibly after the activity has saved its state, where
                                // commit() would throw IllegalStateException.
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.fragmentContainer, wartung.newInstance(), "wartung").addToBackStack("wartung").commitAllowingStateLoss();
                            } else if (get_cmd_val(lipu_enum.MESSAGE_NACK.ordinal()) == 1) {
                                dialog.dismiss();
                            } else {
                                dialog.dismiss();
                                Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, 2000);
                } else if (get_cmd_val(lipu_enum.MESSAGE_NACK.ordinal()) == 1) {
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500);
        // Watchdog at 3000 ms, after both checks at 500 and 2500 ms have had their turn; it acts
        // only if the dialog is still showing by then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                }
            }
        }, 3000);
    }

    //fehlerspeicher starten und lesen
    public void fehlerspeicher() {
        // Cancels any loop or watchdog still pending from an earlier menu action before the shared
        // polling state is reset below.
        handler.removeCallbacksAndMessages(null);
        dialog.show();
        callback.bleSendCmd(lipu_enum.RESET_UART_BT.ordinal());
        // SD_READ_MODE is a static in Globals, so it must be reset here; a leftover value would
        // send the switch straight to a later step.
        SD_READ_MODE = SD_NOTHING;
        run_counter = 0;
        finish_loop = false;
        // Polls every 100 ms, and each poll that sees ACK or NACK advances one step: SD_NOTHING
        // sends the error read, SD_READ_ERRORS sends the change read, and SD_READ_CHANGES opens
        // the fehlerspeicher screen. Each target buffer is cleared just before its read command is
        // sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Globals.get_cmd_val(lipu_enum.MESSAGE_ACK.ordinal()) == 1 || Globals.get_cmd_val(lipu_enum.MESSAGE_NACK.ordinal()) == 1) {
                    // Any answer restarts the timeout count, so the 60 second limit applies to
                    // each step separately, not to the whole sequence.
                    run_counter = 0;
                    switch (SD_READ_MODE) {
                        case SD_NOTHING:
                            SD_READ_MODE = SD_READ_ERRORS;
                            callback.bleClearBuffer("errors");
                            callback.bleSendCmd(SD_BT_READ_ERRORS.ordinal());
                            break;
                        case SD_READ_ERRORS:
                            SD_READ_MODE = SD_READ_CHANGES;
                            callback.bleClearBuffer("changes");
                            callback.bleSendCmd(SD_BT_READ_CHANGES.ordinal());
                            break;
                        case SD_READ_CHANGES:
                            dialog.dismiss();
                            // Removes every pending post, and finish_loop keeps the end of this
                            // run from posting the runnable again.
                            handler.removeCallbacksAndMessages(null);
                            finish_loop = true;
                            SD_READ_MODE = SD_NOTHING;
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, fehlerspeicher.newInstance(), "fehlerspeicher").addToBackStack("fehlerspeicher").commitAllowingStateLoss();
                            break;
                        // Any other mode, such as a value left over from betriebstagebuch, ends
                        // the loop without navigating.
                        default:
                            dialog.dismiss();
                            finish_loop = true;
                            handler.removeCallbacksAndMessages(this);
                    }
                }
                // Example: with no answer after a command, 600 polls of 100 ms, about 60 seconds,
                // pass before the toast. After a successful final step run_counter was just reset
                // to 0, so this branch does not fire.
                if (run_counter >= 600) {
                    dialog.dismiss();
                    finish_loop = true;
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                    handler.removeCallbacksAndMessages(this);
                }
                run_counter++;
                // Re-posting instead of looping keeps the handler's thread free between polls.
                if (!finish_loop) {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    public void betriebstagebuch() {
        // Same polling scheme as fehlerspeicher, with three reads (commissioning, maintenance,
        // cleaning) before the betriebstagebuch screen opens.
        handler.removeCallbacksAndMessages(null);
        dialog.show();
        callback.bleSendCmd(lipu_enum.RESET_UART_BT.ordinal());
        SD_READ_MODE = SD_NOTHING;
        run_counter = 0;
        finish_loop = false;
        // All three buffers are cleared up front, before the reset answer arrives, rather than one
        // per step as in fehlerspeicher.
        callback.bleClearBuffer("commissioning");
        callback.bleClearBuffer("maintenance");
        callback.bleClearBuffer("cleaning");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (get_cmd_val(lipu_enum.MESSAGE_ACK.ordinal()) == 1 || get_cmd_val(lipu_enum.MESSAGE_NACK.ordinal()) == 1) {
                    run_counter = 0;
                    // The first poll that sees ACK or NACK after the reset sends the commissioning
                    // read.
                    switch (SD_READ_MODE) {
                        case SD_NOTHING:
                            SD_READ_MODE = SD_READ_COMMISSIONING;
                            callback.bleSendCmd(SD_BT_READ_COMMISIONING.ordinal());
                            break;
                        case SD_READ_COMMISSIONING:
                            SD_READ_MODE = SD_READ_MAINTENANCE;
                            callback.bleSendCmd(SD_BT_READ_MAINTENANCE.ordinal());
                            break;
                        case SD_READ_MAINTENANCE:
                            SD_READ_MODE = SD_READ_CLEANING;
                            callback.bleSendCmd(SD_BT_READ_CLEANING.ordinal());
                            break;
                        case SD_READ_CLEANING:
                            dialog.dismiss();
                            handler.removeCallbacksAndMessages(null);
                            finish_loop = true;
                            SD_READ_MODE = SD_NOTHING;
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.fragmentContainer, betriebstagebuch.newInstance(), "betriebstagebuch").addToBackStack("betriebstagebuch").commitAllowingStateLoss();
                            break;
                        // SD_READ_ERRORS or SD_READ_CHANGES left over from fehlerspeicher end up
                        // here and stop the loop.
                        default:
                            dialog.dismiss();
                            finish_loop = true;
                            handler.removeCallbacksAndMessages(this);
                    }
                }
                if (run_counter >= 600) {
                    dialog.dismiss();
                    finish_loop = true;
                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                    handler.removeCallbacksAndMessages(this);
                }
                run_counter++;
                if (!finish_loop) {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    public void kontakt() {
        dialog.show();
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, kontakt.newInstance(), "kontakt").addToBackStack("kontakt").commit();
    }

    //interface callback
    public interface Interface {
        /**
         * Takes a lipu_enum ordinal, as every call in this file passes.
         */
        void bleSendCmd(int cmd_index);

        void update(Fragment fragment);

        void changeHeadline(String headline);

        /**
         * Keys passed in this file: errors, changes, commissioning, maintenance and cleaning.
         */
        void bleClearBuffer(String key);

        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);

        void disconnect();
    }

    /**
     * Must be called before the view is created; onViewCreated and every menu action use callback
     * without a null check.
     */
    public void setCallback(Interface callback) {
        this.callback = callback;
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

        // Cancels the dialog and drops all pending posts, so no delayed step calls getActivity(),
        // getResources() or the callback after the view is gone.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }
}
