/*
 * Shows the controller's general settings (interval alarm, rotation field alarm, acoustic alarm,
 * light automatic, 4-20 mA sensor value, service mode and language) and keeps each control tied to
 * a preference in Globals. Each user change is first pushed to the device through the callback's
 * bleSendPref and then stored with Globals.set_pref_val. Settings can be saved as text to a folder
 * on external storage, loaded back through Globals.string2value and redrawn with loadlayout. They
 * can also be sent to the controller one by one in a Handler-driven loop that waits for an
 * acknowledgement and retries. setCallback must be called before the view is created, because
 * onViewCreated and every listener use callback without a null check.
 */
package lorlazo.bluetooth.MultiControl;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import lorlazo.bluetooth.MainActivity;
import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class anlage_einrichten_gesamt extends Fragment {
    /**
     * Created on the thread that builds the fragment, so its posted Runnables run on that thread's
     * looper; it drives the send loop, and onDestroyView clears it.
     */
    private final Handler handler = new Handler();
    MainViewModel mViewModel;
    Interface callback;
    ConstraintLayout cl;
    /**
     * Progress dialog built once per view in onCreateView; during a transfer its message shows the
     * index of the step being sent.
     */
    private AlertDialog dialog;
    /**
     * Text that et_sen420 held when it gained focus; it is used to spot a real change and to
     * restore the field after invalid or empty input.
     */
    String valueBuffer = "";
    SwitchCompat sc_intervall;
    SwitchCompat sc_drehfeld;
    SwitchCompat sc_acustic;
    SwitchCompat sc_light;
    EditText et_sen420;
    SwitchCompat sc_service;
    Spinner sp_language;
    Button btn_save;
    Button btn_load;
    Button btn_send;

    //Variables for File Managment
    StringBuilder datastring = new StringBuilder();
    /**
     * Name typed in the save dialog; ".txt" is added when the file is written.
     */
    String filename = "";
    /**
     * Reassigned on every load or save, and read later by that dialog's click listeners.
     */
    File dir = null;
    /**
     * Name of the list entry picked in the load or save dialog.
     */
    String mChosenFile;
    /**
     * Result of dir.list(); its indices match the dialog items, so the tapped position selects the
     * file name.
     */
    String[] mFilelist;

    //Variables for data transfer
    int send_id = 0;
    /**
     * Counts every timer tick, whether or not it was acknowledged; it is compared with twice the
     * array length to stop a transfer that never finishes.
     */
    int send_counter = 0;
    /**
     * Transfer order with eight entries: the first is a command sent with bleSendCmd, and the
     * other seven are preference ids whose stored values are sent with bleSendPref.
     */
    int[] send_array = {
            Globals.lipu_enum.RESET_UART_BT.ordinal(),
            Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal(),
            Globals.lipu_enum.ALL_ROTFIELD_ALARM.ordinal(),
            Globals.lipu_enum.ALL_ACUSTIC_ALARM.ordinal(),
            Globals.lipu_enum.ALL_LIGHT_AUTOMATIC.ordinal(),
            Globals.lipu_enum.ALL_SEN420mA.ordinal(),
            Globals.lipu_enum.ALL_SERVICE_MODE.ordinal(),
            Globals.lipu_enum.ALL_LANGUAGE.ordinal(),
    };

    public static anlage_einrichten_gesamt newInstance() {
        return new anlage_einrichten_gesamt();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_multicontrol_anlage_einrichten_gesamt, container, false);
        sc_intervall = rootView.findViewById(R.id.intervall_switch);
        sc_drehfeld = rootView.findViewById(R.id.drehfeld_switch);
        sc_acustic = rootView.findViewById(R.id.acustic_switch);
        sc_light = rootView.findViewById(R.id.light_automatic_switch);
        et_sen420 = rootView.findViewById(R.id.sen420_edit);
        sc_service = rootView.findViewById(R.id.service_switch);
        sp_language = rootView.findViewById(R.id.sprachen_spinner);
        cl = rootView.findViewById(R.id.gesamt_constrain_scroll);
        btn_save = rootView.findViewById(R.id.btn_gesamt_daten_smarphone_sichern);
        btn_load = rootView.findViewById(R.id.btn_gesamt_daten_smartphone_laden);
        btn_send = rootView.findViewById(R.id.btn_gesamt_daten_senden);

        // The dialog holds only a spinning progress bar and is reused for every transfer started
        // from this view.
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        ProgressBar progressBar = new ProgressBar(rootView.getContext());
        builder.setView(progressBar);
        dialog = builder.create();


        // One listener serves all three buttons and tells them apart by comparing view identity.
        View.OnClickListener oc = view -> {
            if (view == btn_save) {
                daten_phone_sichern();
            } else if (view == btn_load) {
                daten_phone_laden();
            } else if (view == btn_send) {
                daten_steuerung_senden();
            }
        };
        btn_save.setOnClickListener(oc);
        btn_load.setOnClickListener(oc);
        btn_send.setOnClickListener(oc);

        // Runs after all views are found, so loadlayout can set states and listeners; callback is
        // only read later, inside the listeners.
        loadlayout();
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the same MainViewModel instance is shared with other
        // fragments; the save dialog reads the connected device's name from it.
        mViewModel = new ViewModelProvider(getActivity(),
                new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        callback.changeHeadline("");
        // Per the interface's parameter names: home and back buttons visible, check icon hidden.
        callback.changeButtons(true, true, false);
    }

    /**
     * Sets each control from its stored value and then attaches its listener. Any nonzero stored
     * value counts as on. It runs again after a file is loaded; the new setOn...Listener calls
     * replace the previous listeners. Programmatic setChecked happens before the listener is
     * attached and does not send anything.
     */
    void loadlayout() {
        if ((Globals.get_pref_val(Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal()) != 0)) {
            sc_intervall.setChecked(true);
        } else {
            sc_intervall.setChecked(false);
        }

        sc_intervall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A switch toggles before onClick is delivered, so isChecked already shows the new
                // state; the value is sent to the device first and then stored locally.
                if (sc_intervall.isChecked()) {  // if the switch is checked
                    callback.bleSendPref(Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal(), 1);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal(), 1);
                } else {
                    callback.bleSendPref(Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal(), 0);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal(), 0);
                }
            }
        });

        if ((Globals.get_pref_val(Globals.lipu_enum.ALL_ROTFIELD_ALARM.ordinal()) != 0)) {
            sc_drehfeld.setChecked(true);
        } else {
            sc_drehfeld.setChecked(false);
        }

        sc_drehfeld.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sc_drehfeld.isChecked()) {  // if the switch is checked
                    callback.bleSendPref(Globals.lipu_enum.ALL_ROTFIELD_ALARM.ordinal(), 1);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_ROTFIELD_ALARM.ordinal(), 1);
                } else {
                    callback.bleSendPref(Globals.lipu_enum.ALL_ROTFIELD_ALARM.ordinal(), 0);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_ROTFIELD_ALARM.ordinal(), 0);
                }
            }
        });

        if ((Globals.get_pref_val(Globals.lipu_enum.ALL_ACUSTIC_ALARM.ordinal()) != 0)) {
            sc_acustic.setChecked(true);
        } else {
            sc_acustic.setChecked(false);
        }

        sc_acustic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sc_acustic.isChecked()) {  // if the switch is checked
                    callback.bleSendPref(Globals.lipu_enum.ALL_ACUSTIC_ALARM.ordinal(), 1);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_ACUSTIC_ALARM.ordinal(), 1);
                } else {
                    callback.bleSendPref(Globals.lipu_enum.ALL_ACUSTIC_ALARM.ordinal(), 0);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_ACUSTIC_ALARM.ordinal(), 0);
                }
            }
        });

        if ((Globals.get_pref_val(Globals.lipu_enum.ALL_LIGHT_AUTOMATIC.ordinal()) != 0)) {
            sc_light.setChecked(true);
        } else {
            sc_light.setChecked(false);
        }

        sc_light.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sc_light.isChecked()) {  // if the switch is checked
                    callback.bleSendPref(Globals.lipu_enum.ALL_LIGHT_AUTOMATIC.ordinal(), 1);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_LIGHT_AUTOMATIC.ordinal(), 1);
                } else {
                    callback.bleSendPref(Globals.lipu_enum.ALL_LIGHT_AUTOMATIC.ordinal(), 0);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_LIGHT_AUTOMATIC.ordinal(), 0);
                }
            }
        });


        // The field shows the stored sensor value as decimal text.
        et_sen420.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.ALL_SEN420mA.ordinal())));
        et_sen420.setFilters(new InputFilter[]{new InputFilter_Numbers(3)});
        // Range bounds from the preference table; they set the hint now and are checked again when
        // the field loses focus.
        int min = Globals.get_pref_min(Globals.lipu_enum.ALL_SEN420mA.ordinal());
        int max = Globals.get_pref_max(Globals.lipu_enum.ALL_SEN420mA.ordinal());
        et_sen420.setHint(min + "-" + max);

        et_sen420.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    final String edit_string = et_sen420.getText().toString();
                    // On gaining focus the old text is kept in valueBuffer and the field is
                    // cleared, so the user types a fresh value.
                    if (hasFocus) {
                        valueBuffer = edit_string;
                        et_sen420.setText("");
                        callback.showKeyboard(getContext(), v);
                    }
                    // Acts only when focus is lost and the text differs from the buffered one.
                    // Example: stored 12, so focus gives buffer "12" and an empty field. Typing 30
                    // inside the range sends and stores 30. Typing nothing gives "" != "12", so
                    // "12" is restored. Retyping 12 matches the buffer, so nothing is sent.
                    if (!hasFocus && !valueBuffer.equals(edit_string)) {
                        if (!edit_string.equals("")) {
                            // A parse failure lands in the catch below and is only logged.
                            int new_value = Integer.parseInt(edit_string);
                            if (new_value >= Globals.get_pref_min(Globals.lipu_enum.ALL_SEN420mA.ordinal()) && new_value <= Globals.get_pref_max(Globals.lipu_enum.ALL_SEN420mA.ordinal())) {
                                callback.bleSendPref(Globals.lipu_enum.ALL_SEN420mA.ordinal(), new_value);
                                Globals.set_pref_val(Globals.lipu_enum.ALL_SEN420mA.ordinal(), new_value);
                            } else {
                                // Out-of-range input is discarded by putting the previous text
                                // back; nothing is sent.
                                et_sen420.setText(valueBuffer);
                            }
                        } else {
                            et_sen420.setText(valueBuffer);
                        }
                    }
                } catch (Exception e) {
                    Log.e(MainActivity.LOGError, "et_sen420 focus_listener: " + e.toString());
                }
            }
        });


        // The Done key clears the field's focus, which runs the focus listener's commit path.
        // Focus moves to the scroll layout and the keyboard is hidden. Returning false lets the
        // default editor action handling continue.
        et_sen420.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                et_sen420.clearFocus();
                cl.requestFocus();
                callback.hideKeyboard(getContext(), getView());
            }
            return false;
        });


        if ((Globals.get_pref_val(Globals.lipu_enum.ALL_SERVICE_MODE.ordinal()) != 0)) {
            sc_service.setChecked(true);
        } else {
            sc_service.setChecked(false);
        }

        sc_service.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sc_service.isChecked()) {  // if the switch is checked
                    callback.bleSendPref(Globals.lipu_enum.ALL_SERVICE_MODE.ordinal(), 1);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_SERVICE_MODE.ordinal(), 1);
                } else {
                    callback.bleSendPref(Globals.lipu_enum.ALL_SERVICE_MODE.ordinal(), 0);
                    Globals.set_pref_val(Globals.lipu_enum.ALL_SERVICE_MODE.ordinal(), 0);
                }
            }
        });


        // The stored language value is used directly as the spinner position.
        sp_language.setSelection(Globals.get_pref_val(Globals.lipu_enum.ALL_LANGUAGE.ordinal()));
        sp_language.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int pref_id = Globals.lipu_enum.ALL_LANGUAGE.ordinal();
                // The spinner also reports a selection made by setSelection or at layout;
                // comparing with the stored value stops that from being sent to the device again.
                if (Globals.get_pref_val(pref_id) != position) {
                    callback.bleSendPref(pref_id, position);
                    Globals.set_pref_val(pref_id, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Does nothing when the folder does not exist. Otherwise it lists the folder's files, and a
     * tap reads the chosen file, applies its values to Globals and redraws the controls. Errors
     * are logged, and the picker closes either way.
     */
    public void daten_phone_laden() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            dir = new File(Environment.getExternalStorageDirectory() + Globals.folder);

            if (dir.exists()) {
                builder.setTitle(getResources().getString(R.string.LOAD));
                mFilelist = dir.list();
                builder.setItems(mFilelist, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mChosenFile = mFilelist[item];
                        try {
                            File aFile = new File(dir.getAbsolutePath(), mChosenFile);
                            StringBuilder text = new StringBuilder();
                            try (BufferedReader br = new BufferedReader(new FileReader(aFile))) {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // readLine strips line endings, so the "[id=value]" entries
                                    // are joined into one string with no separators before
                                    // parsing.
                                    text.append(line);
                                }
                            }
                            Log.d(MainActivity.LOGTAG, "loadbutton: Read File\n" + text);
                            // Parses the text with the ALL_INTERVALL_ALARM to ALL_LANGUAGE ids as
                            // the range bounds.
                            Globals.string2value(
                                    Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal(),
                                    Globals.lipu_enum.ALL_LANGUAGE.ordinal(),
                                    text.toString());
                            Toast.makeText(getContext(), getResources().getString(R.string.LOADfinish), Toast.LENGTH_SHORT).show();
                            // Redraws the controls from the values that were just loaded.
                            loadlayout();
                        } catch (Exception e) {
                            Log.e(MainActivity.LOGError, "LoadButton FileList: " + e.toString());
                        }
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.negativButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        } catch (Exception e) {
            Log.e(MainActivity.LOGError, "LoadButton: " + e.toString());
        }
    }

    /**
     * Builds the text of the preferences, then opens one dialog. Tapping a listed file overwrites
     * it, while the Save button writes to a new file named from the edit field; the field is
     * filled in with the connected device's name.
     */
    public void daten_phone_sichern() {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            dir = new File(Environment.getExternalStorageDirectory() + Globals.folder);
            if (!dir.exists()) {
                // mkdir creates only the last folder level; a failure is just logged, and the
                // later write fails inside its own try.
                if (!dir.mkdir()) {
                    Log.d(MainActivity.LOGTAG, "savebutton: directory was not created");
                }
            }
            builder.setTitle(getResources().getString(R.string.SAVE));
            final EditText input = new EditText(getContext());
            input.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setSingleLine(true);

            // The chain throws if the device LiveData holds no value; the outer catch handles it.
            input.setText(mViewModel.getDevice().getValue().getName());
            input.setTextColor(Color.BLACK);
            // start from an empty buffer so repeated saves don't duplicate entries
            datastring.setLength(0);
            for (LipuPref p : Globals.lipu_pref_array) {
                // Two id ranges are written: the general settings and the HEBE_BLP_START to
                // FETT_INSPECTION block. For example, id 12 with value 3 becomes "[12=3]\r\n".
                if ((p.id >= Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal() && p.id <= Globals.lipu_enum.ALL_LANGUAGE.ordinal()) ||
                        (p.id >= Globals.lipu_enum.HEBE_BLP_START.ordinal() && p.id <= Globals.lipu_enum.FETT_INSPECTION.ordinal())) {
                    datastring.append("[").append(p.id).append("=").append(p.value).append("]");
                    datastring.append("\r\n");
                }
            }

            // The listing is taken before the dialog opens, so files created afterwards do not
            // appear until the next save.
            builder.setItems(mFilelist = dir.list(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mChosenFile = mFilelist[item];
                    try {
                        File outFile = new File(dir.getAbsolutePath(), mChosenFile);
                        // Opening with append false replaces any earlier content of the chosen
                        // file.
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile, false))) {
                            if (datastring != null) {
                                bw.write(datastring.toString());
                            }
                        }
                        Log.d(MainActivity.LOGTAG, "Save Button: FileList:  Wrote to file");
                        Toast.makeText(getContext(), getResources().getString(R.string.SAVEfinish), Toast.LENGTH_SHORT).show();
                        // Registers the written file with the media scanner so other apps and USB
                        // hosts can see it; the lambda only logs the result.
                        MediaScannerConnection.scanFile(getContext(),
                                new String[]{outFile.getAbsolutePath()},
                                null,
                                (path, uri) -> Log.d(MainActivity.LOGTAG, "file " + path + " was scanned successfully: " + uri)
                        );
                    } catch (Exception e) {
                        Log.e(MainActivity.LOGError, "Save Button: FileList: " + e.toString());
                    }
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.setView(input);

            alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.SAVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        filename = input.getText().toString();
                        // ".txt" is always appended to the typed name, while files picked from the
                        // list keep their full existing name.
                        File outFile = new File(dir.getAbsolutePath(), filename + ".txt");
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(outFile, false))) {
                            if (datastring != null)
                                bw.write(datastring.toString());
                        }
                        Log.d(MainActivity.LOGTAG, "DialogInterface.BUTTON_POSITIVE: Wrote to file");
                        Toast.makeText(getContext(), getResources().getString(R.string.SAVEfinish), Toast.LENGTH_SHORT).show();
                        MediaScannerConnection.scanFile(getContext(), new String[]{outFile.getAbsolutePath()}, null,
                                (path, uri) -> Log.d(MainActivity.LOGTAG, "file " + path + " was scanned successfully: " + uri));
                    } catch (Exception e) {
                        Log.e(MainActivity.LOGError, "Save Button: BUTTON_POSITIVE: " + e.toString());
                    }
                    dialog.cancel();
                    dialog.dismiss();
                }
            });

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.negativButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception e) {
            // Setup errors are printed to standard output together with the line number of the top
            // stack frame.
            System.out.print(e.toString() + "\r\nLine Number:" + e.getStackTrace()[0].getLineNumber());
        }
    }


    /**
     * Shows the progress dialog, sends the reset command and then checks every 500 ms. When the
     * MESSAGE_ACK value is 1, it moves to the next entry and sends its stored value. Otherwise it
     * resends the current entry. After the last entry is acknowledged it reports success and stops
     * rescheduling.
     */
    public void daten_steuerung_senden() {
        dialog.show();
        send_id = 0;
        send_counter = 0;
        dialog.setMessage(String.valueOf(0));
        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send_counter++;
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    // The advance comes first, so the acknowledgement of step n triggers sending
                    // step n+1; the eighth acknowledgement makes send_id 8, which ends the
                    // transfer.
                    send_id++;
                    if (send_id < send_array.length) {
                        dialog.setMessage(String.valueOf(send_id));
                        for (LipuPref p : Globals.lipu_pref_array) {
                            // The next tick is scheduled only when an entry with this id exists in
                            // lipu_pref_array.
                            if (p.id == send_array[send_id]) {
                                callback.bleSendPref(p.id, p.value);
                                handler.postDelayed(this, 500);
                            }
                        }
                    } else {  //transfer was succressfull
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                    }
                } else {  //retry
                    // Step 0 is the reset command, so its retry uses bleSendCmd instead of a
                    // preference write.
                    if (send_id == 0) {
                        callback.bleSendCmd(send_array[send_id]);
                        handler.postDelayed(this, 500);
                    } else {
                        for (LipuPref p : Globals.lipu_pref_array) {
                            if (p.id == send_array[send_id]) {
                                callback.bleSendPref(send_array[send_id], p.value);
                                handler.postDelayed(this, 500);
                            }
                        }
                    }
                }
                // The limit is 8 * 2 = 16 ticks, about eight seconds. It is checked after this
                // tick has rescheduled itself, so removeCallbacks cancels that pending run.
                if (send_counter >= send_array.length * 2) {  //transfer was never successfull
                    dialog.dismiss();
                    handler.removeCallbacks(this);
                    Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500);
    }


    /**
     * Must be called before the view is created; see onViewCreated and the listeners.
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
        // Closes the progress dialog and drops pending send ticks so that the loop never touches a
        // view that no longer exists.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Implemented by the host. This fragment calls changeHeadline, changeButtons, bleSendCmd,
     * bleSendPref, showKeyboard and hideKeyboard.
     */
    public interface Interface {
        void disconnect();
        void bleSendCmd(int cmd);
        void bleSendPref(int pref, int value);
        void update(Fragment f);
        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
        void changeHeadline(String s);
        void showKeyboard(Context context, View v);
        void hideKeyboard(Context context, View v);
        void multicontrol_home();
    }
}
