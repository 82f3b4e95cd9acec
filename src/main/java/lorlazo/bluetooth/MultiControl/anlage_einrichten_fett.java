/*
 * Shows the controller's FETT_* settings as twelve numeric fields and one spinner, and commits
 * each edit when its field loses focus: the value is range-checked, sent with callback.bleSendPref
 * and then stored with Globals.set_pref_val. The three level fields also check each other's
 * current values, and setHints rebuilds their range hints. Settings can be saved as "[id=value]"
 * lines to text files under the Globals.folder directory in external storage, and loaded back.
 * They can also be pushed to the controller one by one, where each step waits for the MESSAGE_ACK
 * flag before moving on. The host must pass its Interface through setCallback before the view is
 * created.
 */
package lorlazo.bluetooth.MultiControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

/**
 * Fragment holding the field references, one focus buffer shared by all fields, file-dialog state
 * and the counters of the timed send sequence. Its layout and listeners are built in onCreateView,
 * and the shared ViewModel is fetched in onViewCreated.
 */
public class anlage_einrichten_fett extends Fragment {
    /**
     * Smallest gap kept between neighbouring levels. For example, if the FETT_ABSENKNIVEAU value
     * is 20, the normal level must be at least 23 and the empty-measurement level at most 17.
     */
    private static final int HYSTERESE = 3;
    /**
     * Runs the 500 ms ticks of daten_steuerung_senden. onDestroyView clears it so no tick outlives
     * the view.
     */
    private final Handler handler = new Handler();
    EditText et_vorreinigung;
    EditText et_nachreinigung;
    EditText et_normalpegel;
    EditText et_absenkniveau;
    EditText et_leermessung;
    EditText et_hochwasser;
    EditText et_nachlauf;
    EditText et_nachfullung;
    EditText et_befullung;
    EditText et_entleerung;
    EditText et_max_P1;
    EditText et_max_P2;
    Spinner sp_inspection;
    ConstraintLayout cl;
    Button btn_save;
    Button btn_load;
    Button btn_send;

    // Input value
    String valueBuffer = "";

    // Dateifunktionen
    StringBuilder datastring = new StringBuilder();
    /**
     * Snapshot of the directory listing shown in a file dialog, so that the index of the clicked
     * item maps straight to a file name.
     */
    String[] mFilelist;
    /**
     * Name of the list entry picked last, read or written in the directory held by dir.
     */
    String mChosenFile;
    /**
     * Base name typed in the save dialog; ".txt" is appended when the file is created.
     */
    String filename = "";
    /**
     * Both file methods set this again from external storage plus Globals.folder before they use
     * it.
     */
    File dir = null;

    // Daten senden
    private AlertDialog dialog;
    /**
     * Index into send_array of the item currently being sent. It is also shown as the progress
     * dialog's message.
     */
    int send_id = 0;
    /**
     * Number of 500 ms ticks since the send started. When it reaches twice the length of
     * send_array (28 for the 14 entries here), the sequence stops and reports failure.
     */
    int send_counter = 0;

    /**
     * Order in which daten_steuerung_senden transmits. Entry 0 goes out as a command with
     * bleSendCmd. Every later entry is sent with bleSendPref, using the value found for that id in
     * Globals.lipu_pref_array.
     */
    int[] send_array = {
            Globals.lipu_enum.RESET_UART_BT.ordinal(),
            Globals.lipu_enum.FETT_VORREINIGUNG.ordinal(),
            Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal(),
            Globals.lipu_enum.FETT_NORMALPEGEL.ordinal(),
            Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal(),
            Globals.lipu_enum.FETT_LEERMESSUNG.ordinal(),
            Globals.lipu_enum.FETT_HIGHWATER.ordinal(),
            Globals.lipu_enum.FETT_STOP_DELAY.ordinal(),
            Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal(),
            Globals.lipu_enum.FETT_BEFUELLUNG.ordinal(),
            Globals.lipu_enum.FETT_ENTLEERUNG.ordinal(),
            Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal(),
            Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal(),
            Globals.lipu_enum.FETT_INSPECTION.ordinal()
    };

    /**
     * Host-supplied sink for BLE traffic, navigation and keyboard control. It is used without a
     * null check, so setCallback must come first.
     */
    Interface callback;
    /**
     * Activity-scoped ViewModel shared with the host. It supplies the connected device whose name
     * pre-fills the save dialog.
     */
    MainViewModel mViewModel;

    /**
     * Operations the hosting activity provides. The fragment sends nothing over BLE itself and
     * only calls bleSendPref and bleSendCmd with ids from Globals.lipu_enum.
     */
    public interface Interface {
        void multicontrol_home();
        void update(Fragment fragment);
        void bleSendPref(int id, int val);
        void bleSendCmd(int id);
        void disconnect();
        void changeHeadline(String text);
        void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
        void showKeyboard(Context context, View view);
        void hideKeyboard(Context context, View view);
    }

    /**
     * Plain factory. The caller still has to call setCallback before the fragment is shown.
     */
    public static anlage_einrichten_fett newInstance() {
        return new anlage_einrichten_fett();
    }

    /**
     * Inflates the layout, binds the views and wires the three buttons to one listener. It then
     * fills the fields from Globals and sets their hints, so the screen shows the stored values
     * before any user input.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_multicontrol_anlage_einrichten_fett, container, false);


        et_vorreinigung = view.findViewById(R.id.vorreinigung_edit);
        et_nachreinigung = view.findViewById(R.id.nachreinigung_edit);
        et_normalpegel = view.findViewById(R.id.normalpegel_edit);
        et_absenkniveau = view.findViewById(R.id.absenkniveau_edit);
        et_leermessung = view.findViewById(R.id.leermessung_edit);
        et_hochwasser = view.findViewById(R.id.fett_hochwasser_edit);
        et_nachlauf = view.findViewById(R.id.fett_nachlauf_edit);
        et_nachfullung = view.findViewById(R.id.nachfullung_edit);
        et_befullung = view.findViewById(R.id.befullung_edit);
        et_entleerung = view.findViewById(R.id.entleerung_edit);
        et_max_P1 = view.findViewById(R.id.fett_maxP1_edit);
        et_max_P2 = view.findViewById(R.id.fett_maxP2_edit);
        sp_inspection = view.findViewById(R.id.fett_inspektion_spinner);
        cl = view.findViewById(R.id.fett_ansteuern_constrain_scroll);
        btn_save = view.findViewById(R.id.btn_fett_daten_smarphone_sichern);
        btn_load = view.findViewById(R.id.btn_fett_daten_smartphone_laden);
        btn_send = view.findViewById(R.id.btn_fett_daten_senden);

        // Progress dialog kept for the send sequence. It is created once here and shown or
        // dismissed by daten_steuerung_senden and cancelled in onDestroyView.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(new ProgressBar(view.getContext()));
        dialog = builder.create();

        // Tells the buttons apart by reference, because all three share this single listener.
        View.OnClickListener listener = v -> {
            if (v == btn_save) {
                daten_phone_sichern();
            } else if (v == btn_load) {
                daten_phone_laden();
            } else if (v == btn_send) {
                daten_steuerung_senden();
            }
        };

        btn_save.setOnClickListener(listener);
        btn_load.setOnClickListener(listener);
        btn_send.setOnClickListener(listener);

        // loadlayout has to run before setHints because it puts the stored values into the fields,
        // and some hints depend on those stored values.
        loadlayout();
        setHints();

        return view;
    }

    /**
     * Called after onCreateView returns, so callback must already be set when the view is
     * attached, otherwise the header update below cannot run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Passing the activity as the owner returns the same MainViewModel instance the activity
        // and other fragments use, rather than a new one for this fragment.
        mViewModel = new ViewModelProvider(getActivity(),
                new ViewModelFactory(
                        new setup_values())
        ).get(MainViewModel.class);

        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }

    /**
     * Puts each stored value into its field and attaches one input filter, a focus listener and an
     * editor-action listener per field. It is called again after a file load. Each setter replaces
     * the previous filter or listener, so calling it twice does not stack handlers.
     */
    void loadlayout() {
        // Shows the value stored for FETT_VORREINIGUNG. Reading it back through Globals means a
        // reload after a file load shows the new data.
        et_vorreinigung.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal())));
        // Numeric input filter with argument 2. The same filter class is used with 2 or 3 on the
        // other plain number fields.
        et_vorreinigung.setFilters(new InputFilter[]{new InputFilter_Numbers(2)});
        // Commit-on-blur pattern used by every numeric field below. Gaining focus stores the text
        // and empties the field. Losing focus either sends and stores the new value or puts the
        // old text back.
        et_vorreinigung.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {

                String edit_string = et_vorreinigung.getText().toString();

                // Clearing the field lets the user type a fresh number, while the previous text
                // stays in valueBuffer as the fallback.
                if(hasFocus) {
                    valueBuffer = edit_string;
                    et_vorreinigung.setText("");
                    callback.showKeyboard(getContext(), view);
                }

                // On losing focus, text equal to the buffered value means nothing changed, so
                // nothing is sent. For example, if "12" was shown and "12" was typed again, no BLE
                // message goes out.
                if (!hasFocus) {
                    if (!valueBuffer.equals(edit_string)) {
                        // An empty field means the user typed nothing, so the old text is restored
                        // instead of parsing it.
                        if (!edit_string.equals("")) {
                            int val = Integer.parseInt(edit_string);
                            // Accepts only values within the min and max stored for this id. For
                            // example, with min 1 and max 30, typing 45 restores the previous text
                            // and nothing is sent.
                            if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal())) &&
                                 (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal()))) {
                                // The value is sent first and then written to Globals, so the
                                // local copy always holds the last value handed to the controller.
                                callback.bleSendPref(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal(), val);
                                Globals.set_pref_val(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal(), val);
                            } else {
                                et_vorreinigung.setText(valueBuffer);
                            }
                        } else {
                            et_vorreinigung.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        // The keyboard's Done action moves focus to the layout. That focus loss triggers the
        // commit in the listener above, and the keyboard is then hidden.
        et_vorreinigung.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    et_vorreinigung.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }

                // Returning false lets the platform's default Done handling run as well.
                return false;
            }
        });

                // Same commit-on-blur handling for FETT_NACHREINIGUNG, with only the stored
                // min/max range check.
                et_nachreinigung.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal())));
                et_nachreinigung.setFilters(new InputFilter[]{new InputFilter_Numbers(2)});
                et_nachreinigung.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_nachreinigung.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_nachreinigung.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal())) &&
                                            (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal(), val);
                                    } else {
                                        et_nachreinigung.setText(valueBuffer);
                                    }
                                } else {
                                    et_nachreinigung.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_nachreinigung.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_nachreinigung.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Normal level field, numeric filter with 3. Its range also depends on other live
                // values, so a change here can narrow the range of the lowering-level field.
                et_normalpegel.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_NORMALPEGEL.ordinal())));
                et_normalpegel.setFilters(new InputFilter[]{new InputFilter_Numbers(3)});
                et_normalpegel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_normalpegel.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_normalpegel.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    // Besides min and max, the value must not exceed the current
                                    // ALL_SEN420mA value and must be at least the lowering level
                                    // plus HYSTERESE. For example, with the lowering level at 20
                                    // and ALL_SEN420mA at 100, only 23 to 100 is accepted.
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_NORMALPEGEL.ordinal())) &&
                                          (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_NORMALPEGEL.ordinal())) &&
                                          (val <= Globals.get_pref_val(Globals.lipu_enum.ALL_SEN420mA.ordinal())) &&
                                          (val >= Globals.get_pref_val(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal()) + HYSTERESE)
                                    ) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_NORMALPEGEL.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_NORMALPEGEL.ordinal(), val);
                                        // Rebuilding the hints after a successful commit keeps the
                                        // shown ranges of the other level fields in step with this
                                        // new value.
                                        setHints();
                                    } else {
                                        et_normalpegel.setText(valueBuffer);
                                    }
                                } else {
                                    et_normalpegel.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_normalpegel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_normalpegel.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Lowering-level field. It sits between the empty-measurement and normal levels,
                // each with a gap of HYSTERESE.
                et_absenkniveau.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal())));
                et_absenkniveau.setFilters(new InputFilter[]{new InputFilter_Numbers(3)});
                et_absenkniveau.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_absenkniveau.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_absenkniveau.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    // Needs empty level + 3 ≤ value ≤ normal level − 3, together
                                    // with min, max and the ALL_SEN420mA limit. For example, with
                                    // the empty level at 10 and the normal level at 50, 13 to 47
                                    // is allowed, and 48 is rejected and the old text restored.
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal())) &&
                                          (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal())) &&
                                          (val <= Globals.get_pref_val(Globals.lipu_enum.ALL_SEN420mA.ordinal())) &&
                                          (val >= Globals.get_pref_val(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal()) + HYSTERESE) &&
                                          (val <= Globals.get_pref_val(Globals.lipu_enum.FETT_NORMALPEGEL.ordinal()) - HYSTERESE)
                                    ) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal(), val);
                                        setHints();
                                    } else {
                                        et_absenkniveau.setText(valueBuffer);
                                    }
                                } else {
                                    et_absenkniveau.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_absenkniveau.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_absenkniveau.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Empty-measurement field, the lowest of the three levels. Its upper limit follows
                // the current lowering level.
                et_leermessung.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal())));
                et_leermessung.setFilters(new InputFilter[]{new InputFilter_Numbers(3)});
                et_leermessung.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_leermessung.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_leermessung.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    // Must be within min and max, at most ALL_SEN420mA, and at
                                    // least HYSTERESE below the lowering level. For example, with
                                    // the lowering level at 20, anything above 17 is refused.
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal())) &&
                                          (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal())) &&
                                          (val <= Globals.get_pref_val(Globals.lipu_enum.ALL_SEN420mA.ordinal())) &&
                                          (val <= Globals.get_pref_val(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal()) - HYSTERESE)
                                    ) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal(), val);
                                        setHints();
                                    } else {
                                        et_leermessung.setText(valueBuffer);
                                    }
                                } else {
                                    et_leermessung.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_leermessung.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_leermessung.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // FETT_HIGHWATER field. Only the fixed min/max check applies, but setHints still
                // runs after a commit.
                et_hochwasser.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_HIGHWATER.ordinal())));
                et_hochwasser.setFilters(new InputFilter[]{new InputFilter_Numbers(3)});
                et_hochwasser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_hochwasser.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_hochwasser.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_HIGHWATER.ordinal())) && (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_HIGHWATER.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_HIGHWATER.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_HIGHWATER.ordinal(), val);
                                        setHints();
                                    } else {
                                        et_hochwasser.setText(valueBuffer);
                                    }
                                } else {
                                    et_hochwasser.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_hochwasser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_hochwasser.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Field for FETT_STOP_DELAY, checked only against its min and max.
                et_nachlauf.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_STOP_DELAY.ordinal())));
                et_nachlauf.setFilters(new InputFilter[]{new InputFilter_Numbers(2)});
                et_nachlauf.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_nachlauf.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_nachlauf.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_STOP_DELAY.ordinal())) && (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_STOP_DELAY.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_STOP_DELAY.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_STOP_DELAY.ordinal(), val);
                                    } else {
                                        et_nachlauf.setText(valueBuffer);
                                    }
                                } else {
                                    et_nachlauf.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_nachlauf.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_nachlauf.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Field for FETT_NACHFUELLUNG, checked only against its min and max.
                et_nachfullung.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal())));
                et_nachfullung.setFilters(new InputFilter[]{new InputFilter_Numbers(2)});
                et_nachfullung.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_nachfullung.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_nachfullung.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal())) &&
                                         (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal(), val);
                                    } else {
                                        et_nachfullung.setText(valueBuffer);
                                    }
                                } else {
                                    et_nachfullung.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_nachfullung.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_nachfullung.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Field for FETT_ENTLEERUNG, checked only against its min and max.
                et_entleerung.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_ENTLEERUNG.ordinal())));
                et_entleerung.setFilters(new InputFilter[]{new InputFilter_Numbers(2)});
                et_entleerung.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_entleerung.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_entleerung.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_ENTLEERUNG.ordinal())) &&
                                         (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_ENTLEERUNG.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_ENTLEERUNG.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_ENTLEERUNG.ordinal(), val);
                                    } else {
                                        et_entleerung.setText(valueBuffer);
                                    }
                                } else {
                                    et_entleerung.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_entleerung.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_entleerung.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Field for FETT_BEFUELLUNG, checked only against its min and max.
                et_befullung.setText(String.valueOf(Globals.get_pref_val(Globals.lipu_enum.FETT_BEFUELLUNG.ordinal())));
                et_befullung.setFilters(new InputFilter[]{new InputFilter_Numbers(2)});
                et_befullung.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_befullung.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_befullung.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.equals("")) {
                                    int val = Integer.parseInt(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_BEFUELLUNG.ordinal())) &&
                                         (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_BEFUELLUNG.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_BEFUELLUNG.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_BEFUELLUNG.ordinal(), val);
                                    } else {
                                        et_befullung.setText(valueBuffer);
                                    }
                                } else {
                                    et_befullung.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_befullung.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_befullung.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Current fields store an int in Globals but show text. current_int2str and
                // current_str2int convert between the two, both for display and for the commit
                // check.
                et_max_P1.setText(Globals.current_int2str(Globals.get_pref_val(Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal())));
                // Uses the current-specific input filter instead of the numeric one, because the
                // text has its own format.
                et_max_P1.setFilters(new InputFilter[]{new InputFilter_Current()});
                et_max_P1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_max_P1.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_max_P1.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                // Commits only when at least three characters were typed. Shorter
                                // input, like empty input, brings the previous text back.
                                if (!edit_string.isEmpty() && (edit_string.length() >= 3)) {
                                    // The range check below compares the converted int, not the
                                    // typed text, against the min/max stored for
                                    // FETT_MAX_CURRENT_HD.
                                    int val = Globals.current_str2int(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal())) &&
                                         (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal(), val);
                                    } else {
                                        et_max_P1.setText(valueBuffer);
                                    }
                                } else {
                                    et_max_P1.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_max_P1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_max_P1.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // Same handling for FETT_MAX_CURRENT_ES: the same conversion, filter and
                // three-character minimum as the field above.
                et_max_P2.setText(Globals.current_int2str(Globals.get_pref_val(Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal())));
                et_max_P2.setFilters(new InputFilter[]{new InputFilter_Current()});
                et_max_P2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {

                        String edit_string = et_max_P2.getText().toString();

                        if(hasFocus) {
                            valueBuffer = edit_string;
                            et_max_P2.setText("");
                            callback.showKeyboard(getContext(), view);
                        }

                        if (!hasFocus) {
                            if (!valueBuffer.equals(edit_string)) {
                                if (!edit_string.isEmpty() && (edit_string.length() >= 3)) {
                                    int val = Globals.current_str2int(edit_string);
                                    if  ((val >= Globals.get_pref_min(Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal())) &&
                                         (val <= Globals.get_pref_max(Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal()))) {
                                        callback.bleSendPref(Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal(), val);
                                        Globals.set_pref_val(Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal(), val);
                                    } else {
                                        et_max_P2.setText(valueBuffer);
                                    }
                                } else {
                                    et_max_P2.setText(valueBuffer);
                                }
                            }
                        }
                    }
                });
                et_max_P2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            et_max_P2.clearFocus();
                            cl.requestFocus();
                            callback.hideKeyboard(getContext(), getView());
                        }

                        return false;
                    }
                });

                // The stored FETT_INSPECTION value is used directly as the spinner position, so
                // stored values and list entries must share the same order.
                sp_inspection.setSelection(Globals.get_pref_val(Globals.lipu_enum.FETT_INSPECTION.ordinal()));
                sp_inspection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        int index = Globals.lipu_enum.FETT_INSPECTION.ordinal();

                        // Sends only if the position differs from the stored value. The callback
                        // fired by the initial setSelection therefore sends nothing, because it
                        // reports the stored position.
                        if (Globals.get_pref_val(index) != position) {
                            callback.bleSendPref(index, position);
                            Globals.set_pref_val(index, position);
                            // A real change also sends the RESET_WARTUNG_FA command after the new
                            // value has been sent and stored.
                            callback.bleSendCmd(Globals.lipu_enum.RESET_WARTUNG_FA.ordinal());
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
    }

    /**
     * Writes a "min-max" hint into each field. Fixed ranges come from get_pref_min and
     * get_pref_max, while the three level fields use the current values of their neighbours, so
     * this method runs again after each level commit.
     */
    @SuppressLint("SetTextI18n")
    void setHints() {
        String vorreinigung_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal()) + "-" + Globals.get_pref_max(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal());
        et_vorreinigung.setHint(vorreinigung_hint);

        String nachreinigung_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal()) + "-" + Globals.get_pref_max(Globals.lipu_enum.FETT_NACHREINIGUNG.ordinal());
        et_nachreinigung.setHint(nachreinigung_hint);

        // The int sum is computed before the string is joined. With the lowering level at 20 and
        // ALL_SEN420mA at 100, the hint reads "23-100", not "203-100".
        String normalpegel_hint = Globals.get_pref_val(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal()) + HYSTERESE + "-" + Globals.get_pref_val(Globals.lipu_enum.ALL_SEN420mA.ordinal());
        et_normalpegel.setHint(normalpegel_hint);

        // The left sum is also evaluated as ints, and the parentheses keep the subtraction
        // numeric. Levels of 10 and 50 give "13-47".
        String absenkniveau_hint =  Globals.get_pref_val(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal()) + HYSTERESE + "-" + (Globals.get_pref_val(Globals.lipu_enum.FETT_NORMALPEGEL.ordinal()) - HYSTERESE);
        et_absenkniveau.setHint(absenkniveau_hint);

        // The lower bound is the fixed minimum, and the upper bound follows the current lowering
        // level minus HYSTERESE.
        String leermessung_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_LEERMESSUNG.ordinal()) + "-" + (Globals.get_pref_val(Globals.lipu_enum.FETT_ABSENKNIVEAU.ordinal()) - HYSTERESE);
        et_leermessung.setHint(leermessung_hint);

        String hochwasser_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_HIGHWATER.ordinal()) + "-" + Globals.get_pref_max(Globals.lipu_enum.FETT_HIGHWATER.ordinal());
        et_hochwasser.setHint(hochwasser_hint);

        String stop_delay_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_STOP_DELAY.ordinal()) + "-" + Globals.get_pref_max(Globals.lipu_enum.FETT_STOP_DELAY.ordinal());
        et_nachlauf.setHint(stop_delay_hint);

        String fullung_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal()) + "-" + Globals.get_pref_max(Globals.lipu_enum.FETT_NACHFUELLUNG.ordinal());
        et_nachfullung.setHint(fullung_hint);

        String bfullen_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_BEFUELLUNG.ordinal()) + "-" + Globals.get_pref_max(Globals.lipu_enum.FETT_BEFUELLUNG.ordinal());
        et_befullung.setHint(bfullen_hint);

        String entleeren_hint = Globals.get_pref_min(Globals.lipu_enum.FETT_ENTLEERUNG.ordinal()) + "-" + Globals.get_pref_max(Globals.lipu_enum.FETT_ENTLEERUNG.ordinal());
        et_entleerung.setHint(entleeren_hint);

        // Current hints go through current_int2str so they are shown in the same text form as the
        // field values.
        int min_hd =  Globals.get_pref_min(Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal());
        int max_hd =  Globals.get_pref_max(Globals.lipu_enum.FETT_MAX_CURRENT_HD.ordinal());
        String str_hint_1 = Globals.current_int2str(min_hd) + "-" + Globals.current_int2str(max_hd);
        et_max_P1.setHint(str_hint_1);

        int min_es =  Globals.get_pref_min(Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal());
        int max_es =  Globals.get_pref_max(Globals.lipu_enum.FETT_MAX_CURRENT_ES.ordinal());
        String str_hint_2 = Globals.current_int2str(min_es) + "-" + Globals.current_int2str(max_es);
        et_max_P2.setHint(str_hint_2);
    }

    /**
     * Shows the files in the settings directory and loads the one that is tapped. If the directory
     * does not exist, no dialog appears and nothing happens.
     */
    public void daten_phone_laden() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            // Rebuilt on every call from external storage plus Globals.folder, the same path
            // daten_phone_sichern writes to.
            dir = new File(Environment.getExternalStorageDirectory() +  Globals.folder);
            if(dir.exists() ) {
                builder.setTitle(this.getResources().getString(R.string.LOAD));
                // Keeps the listing in mFilelist so the click handler can map the tapped index to
                // a file name.
                mFilelist = dir.list();
                builder.setItems(mFilelist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int file) {
                        mChosenFile = mFilelist[file];
                        try {
                            //Open the file for reading.
                            File fileEvent = new File(dir.getAbsolutePath(), mChosenFile);
                            StringBuilder text = new StringBuilder();
                            try (BufferedReader br = new BufferedReader(new FileReader(fileEvent))) {
                                String line;

                                // readLine strips line endings, so the "[id=value]" entries are
                                // joined into one unbroken string before parsing.
                                while ((line = br.readLine()) != null) {
                                    text.append(line);
                                }
                            }
                            Log.d(MainActivity.LOGTAG, "loadbutton: Read File\n" + text);

                            // Passes the file text and the id range FETT_VORREINIGUNG to
                            // FETT_INSPECTION to Globals.string2value. This method itself sends
                            // nothing over BLE; the values reach the controller only through
                            // daten_steuerung_senden or later edits.
                            Globals.string2value(Globals.lipu_enum.FETT_VORREINIGUNG.ordinal(), Globals.lipu_enum.FETT_INSPECTION.ordinal(), text.toString());
                            Toast.makeText(getContext(), getResources().getString(R.string.LOADfinish), Toast.LENGTH_SHORT).show();
                            // Refreshes every field from Globals so the screen shows the loaded
                            // values. Any read or parse error skips this and is only logged.
                            loadlayout();
                        } catch (Exception e) {
                            Log.e(MainActivity.LOGError, "LoadButton FileList: " + e.toString());
                        }
                        // The list dialog is closed whether the load succeeded or failed.
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                // Cancel button. It only closes the dialog, so nothing is read.
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.negativButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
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
     * Builds one snapshot of the current settings and offers two ways to write it: tap an existing
     * file to overwrite it, or type a name and press Save to create "<name>.txt".
     */
    public void daten_phone_sichern() {

        try {
            final EditText input;
            final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            dir = new File(Environment.getExternalStorageDirectory() + Globals.folder);
            // Creates the directory if it is missing. A failed mkdir is only logged, and the later
            // file write then fails into the catch block.
            if  (!dir.exists()) {
                if (!dir.mkdir()) {
                    Log.d(MainActivity.LOGTAG, "savebutton: directory was not created");
                }
            }

            builder.setTitle(this.getResources().getString(R.string.SAVE));
            input = new EditText(this.getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setSingleLine(true);

            // Pre-fills the file name with the connected device's name from the shared ViewModel,
            // which assumes a device is set.
            input.setText(mViewModel.getDevice().getValue().getName());
            input.setTextColor(Color.BLACK);

            // Each save writes a fresh snapshot of the current values
            datastring.setLength(0);
            // Collects every pref whose id lies in the ALL_INTERVALL_ALARM to ALL_LANGUAGE range
            // or the HEBE_BLP_START to FETT_INSPECTION range. This is wider than the FETT-only
            // range the load step parses.
            for (LipuPref pref : Globals.lipu_pref_array) {
                if( ((pref.id >= Globals.lipu_enum.ALL_INTERVALL_ALARM.ordinal()) && (pref.id <= Globals.lipu_enum.ALL_LANGUAGE.ordinal())) ||
                    ((pref.id >= Globals.lipu_enum.HEBE_BLP_START.ordinal()) && (pref.id <= Globals.lipu_enum.FETT_INSPECTION.ordinal()))) {
                    // Each entry becomes one line. For example, id 5 with value 12 is written as
                    // "[5=12]\r\n".
                    datastring.append("[").append(pref.id).append("=").append(pref.value).append("]").append("\r\n");
                }
            }

            // The directory listing is taken when the dialog opens. Tapping an entry overwrites
            // that file with the snapshot built above.
            builder.setItems(mFilelist = dir.list(), new DialogInterface.OnClickListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onClick(DialogInterface dialog, int file) {
                    mChosenFile = mFilelist[file];
                    try {
                        File fileEvent = new File(dir.getAbsolutePath(), mChosenFile);
                        // Opening with append set to false truncates the file, so old entries
                        // never mix with the new snapshot.
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileEvent, false))) {
                            if (datastring != null) {
                                bw.write(datastring.toString());
                            }
                        }

                        Log.d(MainActivity.LOGTAG, "Save Button: FileList:  Wrote to file");
                        Toast.makeText(getContext(), getResources().getString(R.string.SAVEfinish), Toast.LENGTH_SHORT).show();
                        // Asks the media scanner to index the written file so it becomes visible
                        // to other apps and over USB. The callback only logs the result.
                        MediaScannerConnection.scanFile(
                                getContext(),
                                new String[]{fileEvent.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.d(MainActivity.LOGTAG, "file " + path + " was scanned successfully: " + uri);
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(MainActivity.LOGError, "Save Button: FileList: " + e.toString());
                    }
                    dialog.cancel();
                    dialog.dismiss();
                }
            });

            // Adding the name field as the dialog's view puts it next to the file list, so one
            // dialog offers both save paths.
            AlertDialog alert = builder.create();
            alert.setView(input);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getResources().getString(R.string.SAVE), new DialogInterface.OnClickListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        // The typed text is used unchanged as the file name, and ".txt" is always
                        // appended.
                        filename = input.getText().toString();
                        File fileEvent = new File(dir.getAbsolutePath(), filename + ".txt");
                        try (BufferedWriter bw = new BufferedWriter(new FileWriter(fileEvent, false))) {
                            if (datastring != null) {
                                bw.write(datastring.toString());
                            }
                        }

                        Log.d(MainActivity.LOGTAG, "DialogInterface.BUTTON_POSITIVE: Wrote to file");
                        Toast.makeText(getContext(), getResources().getString(R.string.SAVEfinish), Toast.LENGTH_SHORT).show();
                        MediaScannerConnection.scanFile(
                                getContext(),
                                new String[]{fileEvent.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.d(MainActivity.LOGTAG, "file " + path + " was scanned successfully: " + uri);
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(MainActivity.LOGError, "Save Button: BUTTON_POSITIVE: " + e.toString());
                    }

                    dialog.cancel();
                    dialog.dismiss();
                }
            });

            // Cancel closes the dialog without writing.
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.negativButton), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception e) {
            // Any failure while building the dialog is printed with the line number of the first
            // stack frame instead of being logged.
            System.out.print(e.toString() + "\r\nLine Number:" + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * Pushes all values in send_array to the controller, one per 500 ms tick. Each step waits for
     * MESSAGE_ACK to read 1 and resends the current item otherwise. The sequence ends with a
     * success toast after the last entry, or with a failure toast after 28 ticks.
     */
    @SuppressLint("SetTextI18n")
    public void daten_steuerung_senden() {

        // Resets both counters before the first tick, so a repeated press restarts from the reset
        // command.
        dialog.show();
        send_id = 0;
        send_counter = 0;
        dialog.setMessage(String.valueOf(send_id));

        // The reset command is sent once right away. The ticks below repeat it until the first
        // acknowledgement arrives.
        callback.bleSendCmd(Globals.lipu_enum.RESET_UART_BT.ordinal());

        // The first tick runs 500 ms later. Each later tick is posted only from inside the
        // branches below, so the chain stops as soon as a branch does not repost.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                send_counter++;
                // An acknowledgement moves to the next entry. For example, after the reset is
                // acknowledged, send_id becomes 1 and FETT_VORREINIGUNG is sent with its current
                // value.
                if (Globals.get_cmd_val(Globals.lipu_enum.MESSAGE_ACK.ordinal()) == 1) {
                    send_id++;
                    // The next tick is posted only when an entry in Globals.lipu_pref_array
                    // matches the id. Every id in send_array therefore needs a pref entry for the
                    // sequence to go on.
                    if (send_id < send_array.length) {
                        dialog.setMessage(String.valueOf(send_id));
                        for (LipuPref pref: Globals.lipu_pref_array) {
                            if (pref.id == send_array[send_id]) {
                                callback.bleSendPref(pref.id, pref.value);
                                handler.postDelayed(this, 500);
                            }
                        }
                    } else {
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Without an acknowledgement, the same item is sent again: entry 0 as a
                    // command, any other entry as a pref with its stored value.
                    if (send_id == 0) {
                        callback.bleSendCmd(send_array[send_id]);
                        handler.postDelayed(this, 500);
                    } else {
                        for (LipuPref pref: Globals.lipu_pref_array) {
                            if (pref.id == send_array[send_id]) {
                                callback.bleSendPref(send_array[send_id], pref.value);
                                handler.postDelayed(this, 500);
                            }
                        }
                    }
                }

                // Timeout check after each tick. With 14 entries the limit is 28 ticks, about 14
                // seconds. Reaching it dismisses the dialog, removes pending ticks and shows the
                // failure toast.
                if (send_counter >= (send_array.length * 2)) {
                    dialog.dismiss();
                    handler.removeCallbacks(this);
                    Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500);
    }

    /**
     * Must be called by the host before the fragment's view is created, because onViewCreated and
     * every listener use callback.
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

    /**
     * Cancels the progress dialog and removes every pending handler tick, so a running send
     * sequence stops once the fragment's view is gone.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }
}
