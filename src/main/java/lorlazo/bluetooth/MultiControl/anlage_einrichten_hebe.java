/*
 * A settings screen, hosted as a Fragment, for a pump controller. Each edit field, switch and
 * spinner is filled from get_pref_val and checked against get_pref_min/get_pref_max, the sensor
 * value ALL_SEN420mA and the neighbouring levels. Accepted values are sent through the callback's
 * bleSendPref and then stored with set_pref_val. Three buttons save the stored prefs to a text
 * file under external storage, load such a file back, or send the whole send_array sequence to the
 * controller, one entry per acknowledgement. The host must call setCallback before the view is
 * created, because onViewCreated and every listener use the callback.
 */
package lorlazo.bluetooth.MultiControl;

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

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

import static lorlazo.bluetooth.MainActivity.LOGError;
import static lorlazo.bluetooth.MainActivity.LOGTAG;
import static lorlazo.bluetooth.MultiControl.Globals.*;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.*;

/**
 * The fields below hold view references, dialog state and send progress for a single view
 * instance; onCreateView and loadlayout fill them, and onDestroyView stops the pending send loop.
 */
public class anlage_einrichten_hebe extends Fragment
{
    /**
     * Set only through setCallback; all sending, keyboard handling and headline changes go through
     * it, so onViewCreated fails if the host has not set it.
     */
    Interface callback;
    /**
     * Assigned in onViewCreated; daten_phone_sichern reads the device name from it, so saving only
     * works once the view has been created.
     */
    MainViewModel mViewModel;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the send loop's runnables run on that thread and can touch the dialog.
     */
    private final Handler handler = new Handler();
    /**
     * The scroll layout that takes focus after the IME Done action, so the edited field really
     * loses focus and its validation runs.
     */
    ConstraintLayout cl;
    EditText et_grundlast_ein, et_grundlast_aus, et_spitzenlast_ein, et_spitzenlast_aus, et_hochwasser,
            et_laufzeitwechsel, et_laufzeitmax, et_nachlauf, et_max_P1, et_max_P2;
    /**
     * Minimum gap kept between linked start and stop levels; for example, with HEBE_BLP_STOP at
     * 20, HEBE_BLP_START must be at least 23.
     */
    static final int HYSTERESE = 3;
    /**
     * Shared by every edit field: it holds the text a field had when it gained focus, and it is
     * written back if the new entry is rejected or left empty. Only one field has focus at a time,
     * so one buffer is enough.
     */
    String valueBuffer = "";
    SwitchCompat sc_einschaltung, sc_pumpenwechsel;
    Spinner sp_inspection;
    Button btn_save, btn_load, btn_send;
    /**
     * Rebuilt by each call of daten_phone_sichern and written out by whichever save action the
     * user picks in that dialog.
     */
    StringBuilder datastring = new StringBuilder();
    /**
     * Progress dialog that shows a ProgressBar; daten_steuerung_senden shows it and uses its
     * message as a step counter.
     */
    private AlertDialog dialog;
    String filename ="", mChosenFile;
    /**
     * Holds the file names shown in the last load or save list; the clicked item index is used
     * directly as an index into this array.
     */
    String[] mFilelist;
    /**
     * Directory used by the most recent load or save dialog; the dialog click handlers read it
     * later, so they depend on it not changing while the dialog is open.
     */
    File dir = null;
    public static anlage_einrichten_hebe newInstance()
    {
        return new anlage_einrichten_hebe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflates the layout and keeps a reference to each control, so loadlayout and setHints
        // can work on the fields without looking them up again.
        View view = inflater.inflate(R.layout.fragment_multicontrol_anlage_einrichten_hebe, container, false);
        et_grundlast_ein = view.findViewById(R.id.grundlast_ein_edit);
        et_grundlast_aus = view.findViewById(R.id.grundlast_aus_edit);
        et_spitzenlast_ein = view.findViewById(R.id.spitzenlast_ein_edit);
        et_spitzenlast_aus = view.findViewById(R.id.spitzenlast_aus_edit);
        et_hochwasser = view.findViewById(R.id.hebe_hochwasser_edit);
        et_laufzeitwechsel = view.findViewById(R.id.laufzeitwechsel_edit);
        et_laufzeitmax = view.findViewById(R.id.laufzeitmax_edit);
        et_nachlauf = view.findViewById(R.id.hebe_nachlauf_edit);
        et_max_P1 = view.findViewById(R.id.hebe_maxP1_edit);
        et_max_P2 = view.findViewById(R.id.hebe_maxP2_edit);
        sp_inspection = view.findViewById(R.id.hebe_inspektion_spinner);
        sc_einschaltung = view.findViewById(R.id.einschaltung_switch);
        sc_pumpenwechsel = view.findViewById(R.id.pumpenwechsel_switch);
        cl = view.findViewById(R.id.hebe_ansteuern_constrain_scroll);
        btn_save = view.findViewById(R.id.btn_hebe_daten_smarphone_sichern);
        btn_load = view.findViewById(R.id.btn_hebe_daten_smartphone_laden);
        btn_send = view.findViewById(R.id.btn_hebe_daten_senden);
        // The progress dialog is built once per view; daten_steuerung_senden only shows and
        // dismisses it, and onDestroyView cancels it.
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(new ProgressBar(view.getContext()));
        dialog = builder.create();

        // One listener serves all three buttons and picks the action by comparing the clicked
        // view's identity with each button field.
        View.OnClickListener bl = clicked ->
        {
            if(clicked == btn_save)
            {
                daten_phone_sichern();
            }
            else if(clicked == btn_load)
            {
                daten_phone_laden();
            }
            else if(clicked == btn_send)
            {
                daten_steuerung_senden();
            }
        };
        btn_save.setOnClickListener(bl);
        btn_load.setOnClickListener(bl);
        btn_send.setOnClickListener(bl);
        // loadlayout fills the texts and attaches the listeners; setHints then writes each field's
        // allowed range, computed from the same stored values.
        loadlayout();
        setHints();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The provider is scoped to the activity, so this fragment gets the same MainViewModel
        // instance as anything else using that scope. The factory is only used if no instance
        // exists yet.
        mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        callback.changeHeadline("");
        callback.changeButtons(true, true, false);
    }

    /**
     * Every numeric field follows one pattern. Gaining focus saves the text in valueBuffer and
     * clears the field. Losing focus with changed, non-empty text sends the value through
     * bleSendPref, stores it with set_pref_val and, for most fields, refreshes the hints;
     * otherwise the old text comes back. Typing the same value again matches valueBuffer, so
     * nothing is sent. Calling this again, as after a file load, resets the texts and replaces the
     * listeners.
     */
    void loadlayout()
    {
        et_grundlast_ein.setText(String.valueOf(get_pref_val(HEBE_BLP_START.ordinal())));
        et_grundlast_ein.setFilters(new InputFilter[] {new InputFilter_Numbers(3)});
        et_grundlast_ein.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try
                {
                    // Everything here is wrapped in a try, so any exception, such as a
                    // NumberFormatException from parseInt, is logged instead of being thrown out
                    // of the focus callback.
                    String edit_string = String.valueOf(et_grundlast_ein.getText());
                    if (hasFocus)
                    {
                        valueBuffer = edit_string;
                        et_grundlast_ein.setText("");
                        callback.showKeyboard(getContext(), v);
                    }
                    if(!hasFocus)
                    {
                        // If the user leaves the cleared field without typing, edit_string is
                        // empty and differs from valueBuffer, so the empty branch below puts the
                        // old value back.
                        if(!valueBuffer.equals(edit_string))
                        {
                            if (!edit_string.equals(""))
                            {
                                int val = Integer.parseInt(edit_string);
                                // The start level must lie within the pref range, must not exceed
                                // the ALL_SEN420mA value, and must be at least HYSTERESE above
                                // HEBE_BLP_STOP. For example, with a stop of 20 and a sensor value
                                // of 100, only 23 to 100 is accepted, further limited by min and
                                // max.
                                if (val >= get_pref_min(HEBE_BLP_START.ordinal()) && val <= get_pref_max(HEBE_BLP_START.ordinal()) &&
                                        val <= get_pref_val(ALL_SEN420mA.ordinal()) && (val >= get_pref_val(HEBE_BLP_STOP.ordinal()) + HYSTERESE))
                                {
                                    // The value is sent first, then stored, then setHints runs.
                                    // The hint for the stop field depends on this start value, so
                                    // it must be refreshed after the store.
                                    callback.bleSendPref(HEBE_BLP_START.ordinal(), val);
                                    set_pref_val(HEBE_BLP_START.ordinal(), val);
                                    setHints();
                                }
                                else
                                {
                                    et_grundlast_ein.setText(valueBuffer);
                                }
                            }
                            else
                            {
                                et_grundlast_ein.setText(valueBuffer);
                            }
                        }
                    }
                }
                catch (Exception e){ Log.e(LOGError, "et_grundlast_ein focus_listener: " + e.toString());}
            }
        });
        et_grundlast_ein.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    // Clearing focus triggers the focus listener with hasFocus false, which
                    // performs the validation. Requesting focus on cl keeps focus from moving on
                    // to another edit field, and returning false leaves the action unconsumed.
                    et_grundlast_ein.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });
        et_grundlast_aus.setText(String.valueOf(get_pref_val(HEBE_BLP_STOP.ordinal())));
        et_grundlast_aus.setFilters(new InputFilter[] {new InputFilter_Numbers(3)});
        et_grundlast_aus.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_grundlast_aus.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_grundlast_aus.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals(""))
                        {
                            int val = Integer.parseInt(edit_string);
                            // The stop level must be at most HEBE_BLP_START minus HYSTERESE; for
                            // example, a start of 50 allows a stop of up to 47, within the pref
                            // range and sensor value.
                            if (val >= get_pref_min(HEBE_BLP_STOP.ordinal()) && val <= get_pref_max(HEBE_BLP_STOP.ordinal()) &&
                                    val <= get_pref_val(ALL_SEN420mA.ordinal()) && (val <= get_pref_val(HEBE_BLP_START.ordinal()) - HYSTERESE))
                            {
                                callback.bleSendPref(HEBE_BLP_STOP.ordinal(), val);
                                set_pref_val(HEBE_BLP_STOP.ordinal(), val);
                                setHints();
                            }
                            else
                            {
                                et_grundlast_aus.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_grundlast_aus.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_grundlast_aus.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_grundlast_aus.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });
        et_spitzenlast_ein.setText(String.valueOf(get_pref_val(HEBE_PLP_START.ordinal())));
        et_spitzenlast_ein.setFilters(new InputFilter[] {new InputFilter_Numbers(3)});
        et_spitzenlast_ein.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                String edit_string = String.valueOf(et_spitzenlast_ein.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_spitzenlast_ein.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals(""))
                        {
                            int val = Integer.parseInt(edit_string);
                            // This start level is checked only against its own range and the
                            // sensor value; the hysteresis links are enforced on the stop field
                            // instead.
                            if (val >= get_pref_min(HEBE_PLP_START.ordinal()) && val <= get_pref_max(HEBE_PLP_START.ordinal()) &&
                                    val <= get_pref_val(ALL_SEN420mA.ordinal()))
                            {
                                // HEBE_PLP_STOP may go up to this start minus HYSTERESE at most. A
                                // start below HYSTERESE, such as 2, leaves no valid stop value, so
                                // the stop field is made unfocusable.
                                // setFocusableInTouchMode(true) makes it focusable again.
                                if(val < HYSTERESE) et_spitzenlast_aus.setFocusable(false);
                                else et_spitzenlast_aus.setFocusableInTouchMode(true);
                                callback.bleSendPref(HEBE_PLP_START.ordinal(), val);
                                set_pref_val(HEBE_PLP_START.ordinal(), val);
                                setHints();
                            }
                            else
                            {
                                et_spitzenlast_ein.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_spitzenlast_ein.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_spitzenlast_ein.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_spitzenlast_ein.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });
        // Applies the same lock when the layout is filled, so a stored HEBE_PLP_START below
        // HYSTERESE keeps the stop field unfocusable from the start.
        if(get_pref_val(HEBE_PLP_START.ordinal()) < HYSTERESE) et_spitzenlast_aus.setFocusable(false);
        et_spitzenlast_aus.setText(String.valueOf(get_pref_val(HEBE_PLP_STOP.ordinal())));
        et_spitzenlast_aus.setFilters(new InputFilter[] {new InputFilter_Numbers(3)});
        et_spitzenlast_aus.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_spitzenlast_aus.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_spitzenlast_aus.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals(""))
                        {
                            int val = Integer.parseInt(edit_string);
                            // The peak stop level must lie between HEBE_BLP_STOP plus HYSTERESE
                            // and HEBE_PLP_START minus HYSTERESE. For example, a base stop of 10
                            // and a peak start of 40 allow 13 to 37.
                            if (val >= get_pref_min(HEBE_PLP_STOP.ordinal()) && val <= get_pref_max(HEBE_PLP_STOP.ordinal()) &&
                                    val <= get_pref_val(ALL_SEN420mA.ordinal()) && (val >= get_pref_val(HEBE_BLP_STOP.ordinal()) + HYSTERESE) &&
                                    (val <= get_pref_val(HEBE_PLP_START.ordinal()) - HYSTERESE))
                            {
                                callback.bleSendPref(HEBE_PLP_STOP.ordinal(), val);
                                set_pref_val(HEBE_PLP_STOP.ordinal(), val);
                                setHints();
                            }
                            else
                            {
                                et_spitzenlast_aus.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_spitzenlast_aus.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_spitzenlast_aus.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_spitzenlast_aus.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });
        et_hochwasser.setText(String.valueOf(get_pref_val(HEBE_HIGHWATER.ordinal())));
        et_hochwasser.setFilters(new InputFilter[] {new InputFilter_Numbers(3)});
        et_hochwasser.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_hochwasser.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_hochwasser.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals(""))
                        {
                            int val = Integer.parseInt(edit_string);
                            // The high-water level has no hysteresis link; only its pref range and
                            // the ALL_SEN420mA value bound it.
                            if (val >= get_pref_min(HEBE_HIGHWATER.ordinal()) && val <= get_pref_max(HEBE_HIGHWATER.ordinal()) &&
                                    val <= get_pref_val(ALL_SEN420mA.ordinal()))
                            {
                                callback.bleSendPref(HEBE_HIGHWATER.ordinal(), val);
                                set_pref_val(HEBE_HIGHWATER.ordinal(), val);
                                setHints();
                            }
                            else
                            {
                                et_hochwasser.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_hochwasser.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_hochwasser.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_hochwasser.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });

        et_laufzeitwechsel.setText(String.valueOf(get_pref_val(HEBE_RUNTIME_CHANGE.ordinal())));
        et_laufzeitwechsel.setFilters(new InputFilter[] {new InputFilter_Numbers(2)});
        et_laufzeitwechsel.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_laufzeitwechsel.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_laufzeitwechsel.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals(""))
                        {
                            int val = Integer.parseInt(edit_string);
                            // Bounded by the stored HEBE_RUNTIME_MAX when it is positive, as shown
                            // in the hint, as well as by the pref's own range.
                            if (val >= get_pref_min(HEBE_RUNTIME_CHANGE.ordinal()) && val <= get_pref_max(HEBE_RUNTIME_CHANGE.ordinal()) &&
                                    (get_pref_val(HEBE_RUNTIME_MAX.ordinal()) <= 0 || val <= get_pref_val(HEBE_RUNTIME_MAX.ordinal())))
                            {
                                callback.bleSendPref(HEBE_RUNTIME_CHANGE.ordinal(), val);
                                set_pref_val(HEBE_RUNTIME_CHANGE.ordinal(), val);
                                setHints();
                            }
                            else
                            {
                                et_laufzeitwechsel.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_laufzeitwechsel.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_laufzeitwechsel.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_laufzeitwechsel.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });
        et_laufzeitmax.setText(String.valueOf(get_pref_val(HEBE_RUNTIME_MAX.ordinal())));
        et_laufzeitmax.setFilters(new InputFilter[] {new InputFilter_Numbers(2)});
        et_laufzeitmax.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_laufzeitmax.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_laufzeitmax.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals(""))
                        {
                            int val = Integer.parseInt(edit_string);
                            // Changing the maximum runtime calls setHints, because the
                            // runtime-change hint uses this value as its upper bound when it is
                            // positive.
                            if (val >= get_pref_min(HEBE_RUNTIME_MAX.ordinal()) && val <= get_pref_max(HEBE_RUNTIME_MAX.ordinal()))
                            {
                                callback.bleSendPref(HEBE_RUNTIME_MAX.ordinal(), val);
                                set_pref_val(HEBE_RUNTIME_MAX.ordinal(), val);
                                setHints();
                            }
                            else
                            {
                                et_laufzeitmax.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_laufzeitmax.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_laufzeitmax.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_laufzeitmax.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });

        et_nachlauf.setText(String.valueOf(get_pref_val(HEBE_STOP_DELAY.ordinal())));
        et_nachlauf.setFilters(new InputFilter[] {new InputFilter_Numbers(2)});
        et_nachlauf.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_nachlauf.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_nachlauf.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals(""))
                        {
                            int val = Integer.parseInt(edit_string);
                            // setHints is not called here or for the two current fields, because
                            // no hint depends on these values.
                            if (val >= get_pref_min(HEBE_STOP_DELAY.ordinal()) && val <= get_pref_max(HEBE_STOP_DELAY.ordinal()))
                            {
                                callback.bleSendPref(HEBE_STOP_DELAY.ordinal(), val);
                                set_pref_val(HEBE_STOP_DELAY.ordinal(), val);
                            }
                            else
                            {
                                et_nachlauf.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_nachlauf.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_nachlauf.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_nachlauf.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });

        // Current values are shown and parsed through Globals.current_int2str and current_str2int,
        // so the text in the field is not the raw stored integer.
        et_max_P1.setText(Globals.current_int2str(get_pref_val(HEBE_MAX_CURRENT_P1.ordinal())));
        et_max_P1.setFilters(new InputFilter[] {new InputFilter_Current()});
        et_max_P1.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_max_P1.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_max_P1.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        // Entries shorter than three characters are treated like an empty entry,
                        // so the previous text is restored and nothing is sent.
                        if (!edit_string.equals("") && (edit_string.length() >= 3))
                        {
                            int val = Globals.current_str2int(edit_string);
                            if (val >= get_pref_min(HEBE_MAX_CURRENT_P1.ordinal()) && val <= get_pref_max(HEBE_MAX_CURRENT_P1.ordinal()))
                            {
                                callback.bleSendPref(HEBE_MAX_CURRENT_P1.ordinal(), val);
                                set_pref_val(HEBE_MAX_CURRENT_P1.ordinal(), val);
                            }
                            else
                            {
                                et_max_P1.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_max_P1.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_max_P1.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_max_P1.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });
        et_max_P2.setText(Globals.current_int2str(get_pref_val(HEBE_MAX_CURRENT_P2.ordinal())));
        et_max_P2.setFilters(new InputFilter[] {new InputFilter_Current()});
        et_max_P2.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                String edit_string = String.valueOf(et_max_P2.getText());
                if (hasFocus)
                {
                    valueBuffer = edit_string;
                    et_max_P2.setText("");
                    callback.showKeyboard(getContext(), v);
                }
                if(!hasFocus)
                {
                    if(!valueBuffer.equals(edit_string))
                    {
                        if (!edit_string.equals("") && (edit_string.length() >= 3))
                        {
                            int val = Globals.current_str2int(edit_string);
                            if (val >= get_pref_min(HEBE_MAX_CURRENT_P2.ordinal()) && val <= get_pref_max(HEBE_MAX_CURRENT_P2.ordinal()))
                            {
                                callback.bleSendPref(HEBE_MAX_CURRENT_P2.ordinal(), val);
                                set_pref_val(HEBE_MAX_CURRENT_P2.ordinal(), val);
                            }
                            else
                            {
                                et_max_P2.setText(valueBuffer);
                            }
                        }
                        else
                        {
                            et_max_P2.setText(valueBuffer);
                        }
                    }
                }
            }
        });
        et_max_P2.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    et_max_P2.clearFocus();
                    cl.requestFocus();
                    callback.hideKeyboard(getContext(), getView());
                }
                return false;
            }
        });
        // The stored HEBE_INSPECTION value is used directly as the spinner position, so the
        // spinner entries must stay in the same order as the values the controller expects.
        sp_inspection.setSelection(get_pref_val(HEBE_INSPECTION.ordinal()));
        sp_inspection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                int idx = HEBE_INSPECTION.ordinal();
                // Selecting a position, including the call that setSelection can trigger while the
                // layout is filled, sends only when the position differs from the stored value. A
                // real change sends the pref, stores it, and then sends the RESET_WARTUNG_HA
                // command.
                if(get_pref_val(idx) != position)
                {
                    callback.bleSendPref(idx, position);
                    set_pref_val(idx, position);
                    callback.bleSendCmd(RESET_WARTUNG_HA.ordinal());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Any non-zero stored value shows the switch as on; a user toggle always writes back
        // exactly 1 or 0.
        if(get_pref_val(HEBE_PUMP_KICK.ordinal()) != 0)
        {
            sc_einschaltung.setChecked(true);
        }
        else
        {
            sc_einschaltung.setChecked(false);
        }
        // An OnClickListener is used instead of a checked-change listener, so the setChecked calls
        // during loadlayout send nothing; only user taps reach the controller.
        sc_einschaltung.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(sc_einschaltung.isChecked())
                {
                    callback.bleSendPref(HEBE_PUMP_KICK.ordinal(), 1);
                    set_pref_val(HEBE_PUMP_KICK.ordinal(), 1);
                }
                else
                {
                    callback.bleSendPref(HEBE_PUMP_KICK.ordinal(), 0);
                    set_pref_val(HEBE_PUMP_KICK.ordinal(), 0);
                }
            }
        });
        if(get_pref_val(HEBE_PUMP_CHANGE.ordinal()) != 0)
        {
            sc_pumpenwechsel.setChecked(true);
        }
        else
        {
            sc_pumpenwechsel.setChecked(false);
        }
        sc_pumpenwechsel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(sc_pumpenwechsel.isChecked())
                {
                    callback.bleSendPref(HEBE_PUMP_CHANGE.ordinal(), 1);
                    set_pref_val(HEBE_PUMP_CHANGE.ordinal(), 1);
                }
                else
                {
                    callback.bleSendPref(HEBE_PUMP_CHANGE.ordinal(), 0);
                    set_pref_val(HEBE_PUMP_CHANGE.ordinal(), 0);
                }
            }
        });
    }
    /**
     * Writes "low-high" range hints into each field. Several bounds come from other stored values
     * instead of fixed limits: for example, a HEBE_BLP_STOP of 20 with a sensor value of 100 gives
     * the start field "23-100".
     */
    void setHints()
    {
        String hint = (get_pref_val(HEBE_BLP_STOP.ordinal()) + HYSTERESE) + "-" + get_pref_val(ALL_SEN420mA.ordinal());
        et_grundlast_ein.setHint(hint);
        // The lower bound is the pref minimum and the upper bound is HEBE_BLP_START minus
        // HYSTERESE; a start of 50 therefore gives an upper bound of 47.
        hint = get_pref_min(HEBE_BLP_STOP.ordinal()) + "-" + (get_pref_val(HEBE_BLP_START.ordinal()) - HYSTERESE);
        et_grundlast_aus.setHint(hint);
        hint = get_pref_min(HEBE_PLP_START.ordinal()) + "-" + get_pref_val(ALL_SEN420mA.ordinal());
        et_spitzenlast_ein.setHint(hint);
        // The peak stop range matches the check in its focus listener: from HEBE_BLP_STOP plus
        // HYSTERESE up to HEBE_PLP_START minus HYSTERESE.
        int low = get_pref_val(HEBE_BLP_STOP.ordinal()) + HYSTERESE;
        int high = get_pref_val(HEBE_PLP_START.ordinal()) - HYSTERESE;
        // With HEBE_PLP_START below HYSTERESE the range would go negative, so "0-0" is shown
        // instead. For example, a start of 2 gives high = -1 and the hint "0-0".
        if(high < 0) low = high = 0;
        hint = low + "-" + high;
        et_spitzenlast_aus.setHint(hint);
        hint = get_pref_min(HEBE_HIGHWATER.ordinal()) + "-" + get_pref_val(ALL_SEN420mA.ordinal());
        et_hochwasser.setHint(hint);
        // For example, a HEBE_RUNTIME_MAX of 30 shows an upper bound of 30, while 0 falls back to
        // the pref's own get_pref_max.
        hint = get_pref_min(HEBE_RUNTIME_CHANGE.ordinal()) + "-" + (get_pref_val(HEBE_RUNTIME_MAX.ordinal()) > 0 ? get_pref_val(HEBE_RUNTIME_MAX.ordinal()) : get_pref_max(HEBE_RUNTIME_CHANGE.ordinal()));
        et_laufzeitwechsel.setHint(hint);
        hint = get_pref_min(HEBE_RUNTIME_MAX.ordinal()) + "-" + get_pref_max(HEBE_RUNTIME_MAX.ordinal());
        et_laufzeitmax.setHint(hint);
        hint = get_pref_min(HEBE_STOP_DELAY.ordinal()) + "-" + get_pref_max(HEBE_STOP_DELAY.ordinal());
        et_nachlauf.setHint(hint);
        // Current bounds go through current_int2str so the hint uses the same text format as the
        // field contents.
        hint = Globals.current_int2str(get_pref_min(HEBE_MAX_CURRENT_P1.ordinal())) + "-" +
                Globals.current_int2str(get_pref_max(HEBE_MAX_CURRENT_P1.ordinal()));
        et_max_P1.setHint(hint);
        hint = Globals.current_int2str(get_pref_min(HEBE_MAX_CURRENT_P2.ordinal())) + "-" +
                Globals.current_int2str(get_pref_max(HEBE_MAX_CURRENT_P2.ordinal()));
        et_max_P2.setHint(hint);
    }

    /**
     * Lists the files in the save directory and, on a pick, reads the whole file and hands the
     * text to Globals.string2value for the ids from HEBE_BLP_START through HEBE_PUMP_CHANGE. It
     * then calls loadlayout to refresh the fields. If the directory does not exist, no dialog
     * appears. This method sends nothing over the callback; daten_steuerung_senden does that.
     */
    public void daten_phone_laden()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            dir = new File(Environment.getExternalStorageDirectory() + folder);
            if(dir.exists()) {
                builder.setTitle(getResources().getString(R.string.LOAD));
                // The list is kept in mFilelist, so the item index passed to the click handler
                // maps straight back to a file name.
                mFilelist = dir.list();
                builder.setItems(mFilelist, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        mChosenFile = mFilelist[item];
                        try {
                            File file = new File(dir.getAbsolutePath(), mChosenFile);
                            StringBuilder text = new StringBuilder();
                            FileReader fr = new FileReader(file);
                            try (BufferedReader br = new BufferedReader(fr)) {
                                String line;
                                while ((line = br.readLine()) != null) {
                                    // Lines are joined with no separator. The save format wraps
                                    // each entry in brackets, so entries stay apart after the line
                                    // breaks are dropped.
                                    text.append(line);
                                }
                            }
                            Log.d(LOGTAG, "loadbutton: Read File\n" + text);
                            Globals.string2value(HEBE_BLP_START.ordinal(), HEBE_PUMP_CHANGE.ordinal(), text.toString());
                            Toast.makeText(getContext(), getResources().getString(R.string.LOADfinish), Toast.LENGTH_SHORT).show();
                            loadlayout();
                        }
                        catch (Exception e) {Log.e(LOGError, "LoadButton FileList: " + e.toString());}
                        // The list dialog is closed after the load attempt whether it worked or
                        // not; failures are only logged.
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                // The negative button only closes the dialog; nothing is read or changed.
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.negativButton), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
                alert.show();
            }
        }
        catch (Exception e) {Log.e(LOGError, "LoadButton: " + e.toString());}
    }

    /**
     * Creates the save directory if needed, builds datastring from the stored prefs, then shows a
     * dialog. The user can pick an existing file to overwrite, or type a name and press the
     * positive button to write a new ".txt" file. Both paths write the same datastring that was
     * built before the dialog opened.
     */
    public void daten_phone_sichern() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            dir = new File(Environment.getExternalStorageDirectory() + folder);
            // mkdir creates only the last directory level; if that fails it is logged, and the
            // later write fails and is logged as well.
            if (!dir.exists()) {
                if(!dir.mkdir())
                {
                    Log.d(LOGTAG, "savebutton: directory was not created");
                }
            }
            builder.setTitle(getResources().getString(R.string.SAVE));
            final EditText input = new EditText(getContext());
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            input.setImeOptions(EditorInfo.IME_ACTION_DONE);
            input.setSingleLine(true);
            // Prefills the file name with the connected device's name from mViewModel, which must
            // have been set by onViewCreated.
            input.setText(mViewModel.getDevice().getValue().getName());
            input.setTextColor(Color.BLACK);
            // start from an empty buffer so repeated saves don't duplicate the data
            datastring.setLength(0);
            for (int i = 0; i < lipu_pref_array.length; i++) {
                // Ids are compared as enum ordinals, so the declaration order of lipu_enum decides
                // which prefs fall inside the two saved ranges: ALL_INTERVALL_ALARM to
                // ALL_LANGUAGE, and HEBE_BLP_START to FETT_INSPECTION.
                if (((lipu_pref_array[i].id >= ALL_INTERVALL_ALARM.ordinal()) && (lipu_pref_array[i].id <= ALL_LANGUAGE.ordinal())) ||
                        (lipu_pref_array[i].id >= HEBE_BLP_START.ordinal() && lipu_pref_array[i].id <= FETT_INSPECTION.ordinal()))
                {
                    // Each saved entry has the form "[id=value]" followed by CRLF; for example, id
                    // 5 with value 30 becomes "[5=30]" on its own line.
                    datastring.append("[");
                    datastring.append(lipu_pref_array[i].id);
                    datastring.append("=");
                    datastring.append(lipu_pref_array[i].value);
                    datastring.append("]");
                    datastring.append("\r\n");
                }
            }
            // Picking a listed file overwrites it completely with datastring, because the
            // FileWriter is opened with append set to false.
            builder.setItems(mFilelist = dir.list(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    mChosenFile = mFilelist[item];
                    try {
                        File file = new File(dir.getAbsolutePath(), mChosenFile);
                        FileWriter fw = new FileWriter(file, false);//true:append file content; false: rewrite file content;
                        try (BufferedWriter bw = new BufferedWriter(fw)) {
                            if(datastring != null) {
                                bw.write(datastring.toString());
                            }
                        }
                        Log.d(LOGTAG, "Save Button: FileList:  Wrote to file");
                        Toast.makeText(getContext(), getResources().getString(R.string.SAVEfinish), Toast.LENGTH_SHORT).show();
                        // Asking the media scanner to index the written file makes it visible to
                        // other apps that use the media store; the callback only logs the result.
                        MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d(LOGTAG, "file " + path + " was scanned successfully: " + uri);
                            }
                        });
                    } catch (Exception e) {Log.e(LOGError, "Save Button: FileList: " + e.toString());}
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.setView(input);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.SAVE), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try {
                        filename = input.getText().toString();
                        // A typed name always gets ".txt" appended, while a file picked from the
                        // list keeps its existing name unchanged.
                        File file = new File(dir.getAbsolutePath(), filename + ".txt");
                        FileWriter fw = new FileWriter(file, false);//true:append file content; false: rewrite file content;
                        try (BufferedWriter bw = new BufferedWriter(fw)) {
                            if(datastring != null) {
                                bw.write(datastring.toString());
                            }
                        }
                        Log.d(LOGTAG, "DialogInterface.BUTTON_POSITIVE: Wrote to file");
                        Toast.makeText(getContext(), getResources().getString(R.string.SAVEfinish), Toast.LENGTH_SHORT).show();
                        MediaScannerConnection.scanFile(getContext(), new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d(LOGTAG, "file " + path + " was scanned successfully: " + uri);
                            }
                        });
                    } catch (Exception e) {Log.e(LOGError, "Save Button: BUTTON_POSITIVE: " + e.toString());}
                    dialog.cancel();
                    dialog.dismiss();
                }
            });
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.negativButton), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel closes the dialog without writing anything; datastring is simply
                    // rebuilt the next time the dialog opens.
                    dialog.cancel();
                }
            });
            alert.show();
        } catch (Exception e) {
            // Errors in building the dialog are printed to standard output along with the line
            // number of the first stack frame, not sent to the Android log.
            System.out.print(e.toString() + "\r\nLine Number:" + e.getStackTrace()[0].getLineNumber());
        }
    }

    /**
     * send_id is the current index into send_array; send_counter counts every timer tick of the
     * current send run, whether acknowledged or not, and is used for the timeout.
     */
    int send_id = 0, send_counter = 0;
    /**
     * Defines the transmission order. Index 0 is a command sent with bleSendCmd, and the other
     * thirteen entries are pref ids sent with their stored values.
     */
    int[] send_array = {RESET_UART_BT.ordinal(), HEBE_BLP_START.ordinal(), HEBE_BLP_STOP.ordinal(), HEBE_PLP_START.ordinal(),
    HEBE_PLP_STOP.ordinal(), HEBE_HIGHWATER.ordinal(), HEBE_STOP_DELAY.ordinal(), HEBE_RUNTIME_CHANGE.ordinal(), HEBE_RUNTIME_MAX.ordinal(),
    HEBE_MAX_CURRENT_P1.ordinal(), HEBE_MAX_CURRENT_P2.ordinal(), HEBE_INSPECTION.ordinal(), HEBE_PUMP_KICK.ordinal(), HEBE_PUMP_CHANGE.ordinal()};
    /**
     * Shows the progress dialog, sends the first command, and starts a 500 ms timer. On each tick,
     * a MESSAGE_ACK value of 1 moves on and sends the next entry; any other value resends the
     * current one. After the last acknowledgement the dialog closes with a success toast, and
     * after 28 ticks in total it gives up with a failure toast.
     */
    public void daten_steuerung_senden()
    {
        dialog.show();
        send_id = 0;
        send_counter = 0;
        dialog.setMessage(String.valueOf(send_id));
        callback.bleSendCmd(send_array[send_id]);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                send_counter++;
                // Whether a tick counts as acknowledged depends only on get_cmd_val(MESSAGE_ACK)
                // reading 1 at that moment.
                if(get_cmd_val(MESSAGE_ACK.ordinal()) == 1)
                {
                    send_id++;
                    if(send_id < send_array.length)
                    {
                        // The dialog message shows the index of the entry being sent, running from
                        // 1 up to 13.
                        dialog.setMessage(String.valueOf(send_id));
                        for (int i = 0; i < lipu_pref_array.length; i++)
                        {
                            if(lipu_pref_array[i].id == send_array[send_id])
                            {
                                callback.bleSendPref(lipu_pref_array[i].id, lipu_pref_array[i].value);
                                // The next tick is posted only from inside this matching loop, so
                                // if no lipu_pref_array entry has the current id, no further tick
                                // is scheduled.
                                handler.postDelayed(this, 500L);
                            }
                        }
                    }
                    else
                    {
                        // Reached once the acknowledgement for the last entry moves send_id to 14,
                        // the length of send_array; no further tick is posted.
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // Without an acknowledgement, index 0 is resent as a command and any later
                    // index is resent as a pref with its stored value, each scheduling another
                    // check 500 ms later.
                    if(send_id == 0)
                    {
                        callback.bleSendCmd(send_array[send_id]);
                        handler.postDelayed(this, 500L);
                    }
                    else
                    {
                        for (int i = 0; i < lipu_pref_array.length; i++)
                        {
                            if(lipu_pref_array[i].id == send_array[send_id])
                            {
                                callback.bleSendPref(send_array[send_id], lipu_pref_array[i].value);
                                handler.postDelayed(this, 500L);
                            }
                        }
                    }
                }
                // With 14 entries the limit is 28 ticks, about 14 seconds. The check runs after a
                // retry may already have been posted, so removeCallbacks(this) cancels that
                // pending tick before the failure toast is shown.
                if(send_counter >= send_array.length * 2)
                {
                    dialog.dismiss();
                    handler.removeCallbacks(this);
                    Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                }
            }
        }, 500L);
    }

    /**
     * Must be called before the view is created, since onViewCreated calls changeHeadline and
     * changeButtons on it straight away.
     */
    public void setCallback(Interface callback) {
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
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the progress dialog and removes every pending runnable, so the send loop cannot
        // touch the dialog or context after the view is gone.
        dialog.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Implemented by the host. The bleSendPref and bleSendCmd ids are lipu_enum ordinals, and
     * showKeyboard and hideKeyboard are called from the field focus and editor-action listeners.
     */
    public interface Interface
    {
        public void changeButtons(Boolean isHomeVisible, Boolean isBackVisible, Boolean isCheckIcon);
        public void changeHeadline(String headline);
        public void disconnect();
        public void update(Fragment fragment);
        public void multicontrol_home();
        public void bleSendPref(int id, int value);
        public void bleSendCmd(int id);
        public void showKeyboard(Context context, View v);
        public void hideKeyboard(Context context, View v);
    }
}
