/*
 * Shows four phone-number fields of the NA40 setup screen, filled from the activity-wide
 * MainViewModel, and on save checks them into a setup_values object that goes to the host through
 * the callback. onCreateView inflates and binds the views and builds a progress dialog.
 * onViewCreated sets the headline and buttons, fills the fields, hides the four email field/label
 * pairs and observes the view model's fetch flag. When that flag turns true it is reset, fetchData
 * checks the input, and either writeData or cancelDialog is called on the callback. setCallback
 * must run before the view is created, because onViewCreated uses callback at once.
 */
package lorlazo.bluetooth.NA40;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

public class NA40_TelnrEmail_Fragment extends Fragment
{
    /**
     * Host supplied through setCallback; onViewCreated calls it with no null check, so it has to
     * be set before the view exists.
     */
    Interface callback;
    /**
     * Built in onCreateView and cancelled in onDestroyView, so it lives exactly as long as the
     * view.
     */
    private AlertDialog dialog;
    EditText et_tel1, et_tel2, et_tel3, et_tel4;
    EditText et_email1, et_email2, et_email3, et_email4;
    TextView tv_email1, tv_email2, tv_email3, tv_email4;

    /**
     * Gathers the checked phone numbers and is handed whole to writeData; a new instance per
     * onCreateView, so input from an earlier view is not carried over.
     */
    private setup_values temporaryValues;

    public static NA40_TelnrEmail_Fragment newInstance()
    {
        return new NA40_TelnrEmail_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_na40_telnremail, container, false);
        temporaryValues = new setup_values();
        et_tel1 = rootView.findViewById(R.id.setup_et_telnr_1);
        et_tel2 = rootView.findViewById(R.id.setup_et_telnr_2);
        et_tel3 = rootView.findViewById(R.id.setup_et_telnr_3);
        et_tel4 = rootView.findViewById(R.id.setup_et_telnr_4);
        et_email1 = rootView.findViewById(R.id.setup_et_email_1);
        et_email2 = rootView.findViewById(R.id.setup_et_email_2);
        et_email3 = rootView.findViewById(R.id.setup_et_email_3);
        et_email4 = rootView.findViewById(R.id.setup_et_email_4);
        tv_email1 = rootView.findViewById(R.id.setup_tv_email_1);
        tv_email2 = rootView.findViewById(R.id.setup_tv_email_2);
        tv_email3 = rootView.findViewById(R.id.setup_tv_email_3);
        tv_email4 = rootView.findViewById(R.id.setup_tv_email_4);
        //Create Popup Displayed While Loading
        AlertDialog.Builder builder = new AlertDialog.Builder(rootView.getContext());
        ProgressBar progressBar = new ProgressBar(rootView.getContext());
        builder.setView(progressBar);
        dialog = builder.create();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        //Fragment has been created and prepared to go -> All Member-Variables are initialised
        MainViewModel mainViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        //Set Headline TextField
        // The settings list position must be a valid index into settings_string_array, otherwise
        // the lookup throws.
        callback.changeHeadline((String) getResources().getTextArray(R.array.settings_string_array)[mainViewModel.getSettingsListPosition()]);
        //Show "Save" and "Cancel"-Buttons
        callback.changeButtons(true, true, true);
        //Change Input-Types of EditText-Fields so e.g. Phone-Numbers can only be numbers
        et_tel1.setInputType(InputType.TYPE_CLASS_PHONE);
        et_tel2.setInputType(InputType.TYPE_CLASS_PHONE);
        et_tel3.setInputType(InputType.TYPE_CLASS_PHONE);
        et_tel4.setInputType(InputType.TYPE_CLASS_PHONE);
        // Needs at least four entries in the phone list and the email list, since slots 0 to 3 are
        // read directly.
        et_tel1.setText(mainViewModel.getNA40Values().getPhoneNumbers().get(0));
        et_tel2.setText(mainViewModel.getNA40Values().getPhoneNumbers().get(1));
        et_tel3.setText(mainViewModel.getNA40Values().getPhoneNumbers().get(2));
        et_tel4.setText(mainViewModel.getNA40Values().getPhoneNumbers().get(3));
        et_email1.setText(mainViewModel.getNA40Values().getEmailAdresses().get(0));
        et_email2.setText(mainViewModel.getNA40Values().getEmailAdresses().get(1));
        et_email3.setText(mainViewModel.getNA40Values().getEmailAdresses().get(2));
        et_email4.setText(mainViewModel.getNA40Values().getEmailAdresses().get(3));
        // The email fields are filled but hidden, and fetchData reads none of them, so edits to
        // emails are not possible from this screen.
        et_email1.setVisibility(View.GONE);
        et_email2.setVisibility(View.GONE);
        et_email3.setVisibility(View.GONE);
        et_email4.setVisibility(View.GONE);
        tv_email1.setVisibility(View.GONE);
        tv_email2.setVisibility(View.GONE);
        tv_email3.setVisibility(View.GONE);
        tv_email4.setVisibility(View.GONE);

        //Listener, der auf die Änderung des "Save"-Buttons wartet, und die onSave-Funktionalitätd des Fragments ausführt
        mainViewModel.getDoFetchData().observe(getViewLifecycleOwner(), b ->
        {
            // LiveData may deliver null, and a new observer receives the current value again;
            // setting the flag back to false before saving stops one save request from being
            // handled twice.
            if (b != null && b)
            {
                mainViewModel.setDoFetchData(false);
                // If any field fails, nothing is written and the callback's cancelDialog runs
                // instead, while the error marks stay on the bad fields.
                if (fetchData())
                    callback.writeData(temporaryValues);
                else
                    callback.cancelDialog();
            }
        });
    }

    /**
     * Checks every field even after a failure, so each bad field gets its own error mark; an empty
     * field stores "", 1 to 19 digits store the text, anything else leaves that slot unchanged and
     * makes the result false. E.g. "+4312" fails on the plus sign, and a 20-digit number fails on
     * length.
     */
    private boolean fetchData()
    {
        boolean noErrorsFound = true;
        //Überprüfen, ob alles korrekt ist
        if (!et_tel1.getText().toString().isEmpty())
        {
            // matches tests the whole string; the phone keyboard still allows characters such as
            // '+', so this check is what limits input to digits.
            if (et_tel1.getText().toString().matches("\\d{1,19}"))
                temporaryValues.setPhoneNumber(0, et_tel1.getText().toString());
            else
            {
                et_tel1.setError(getResources().getString(R.string.PhoneNr_Error));
                noErrorsFound = false;
            }
        }
        else
            temporaryValues.setPhoneNumber(0, "");

        if (!et_tel2.getText().toString().isEmpty())
        {
            if (et_tel2.getText().toString().matches("\\d{1,19}"))
                temporaryValues.setPhoneNumber(1, et_tel2.getText().toString());
            else
            {
                et_tel2.setError(getResources().getString(R.string.PhoneNr_Error));
                noErrorsFound = false;
            }
        }
        else
            temporaryValues.setPhoneNumber(1, "");

        if (!et_tel3.getText().toString().isEmpty())
        {
            if (et_tel3.getText().toString().matches("\\d{1,19}"))
                temporaryValues.setPhoneNumber(2, et_tel3.getText().toString());
            else
            {
                et_tel3.setError(getResources().getString(R.string.PhoneNr_Error));
                noErrorsFound = false;
            }
        }
        else
            temporaryValues.setPhoneNumber(2, "");

        if (!et_tel4.getText().toString().isEmpty())
        {
            if (et_tel4.getText().toString().matches("\\d{1,19}"))
                temporaryValues.setPhoneNumber(3, et_tel4.getText().toString());
            else
            {
                et_tel4.setError(getResources().getString(R.string.PhoneNr_Error));
                noErrorsFound = false;
            }
        }
        else
            temporaryValues.setPhoneNumber(3, "");

        return noErrorsFound;
    }

    /**
     * Sets the host that receives headline, button, save and cancel calls.
     */
    public void setCallback(NA40_TelnrEmail_Fragment.Interface callback)
    {
        this.callback = callback;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // dialog is always set in onCreateView, which runs before this.
        dialog.cancel();
    }

    /**
     * The host contract; this fragment calls changeHeadline, changeButtons, writeData and
     * cancelDialog.
     */
    public interface Interface
    {
        void update(Fragment newFragment);

        void changeHeadline(String newHeadline);

        void changeButtons(Boolean save_enabled, Boolean cancel_enabled, Boolean save_visible);

        void hideKeyboard(Context context, View view);

        void writeData(setup_values values);

        void cancelDialog();
    }
}
