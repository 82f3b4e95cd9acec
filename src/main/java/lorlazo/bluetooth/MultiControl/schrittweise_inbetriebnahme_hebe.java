/*
 * Shows a nine-item checklist and, once every box is ticked, runs a two-step command exchange
 * through the host's Bluetooth callback. Pressing save calls hebe_inbetrieb_speichern, which shows
 * a spinner and sends RESET_UART_BT. It then reads the shared ACK and NACK flags from Globals on
 * delayed Handler runnables and sends SD_BT_APPEND_COMMISIONING_HA only after the reset was
 * acknowledged. A toast reports the outcome. setCallback has to run before the view is created,
 * and onDestroyView cancels the spinner and every pending check.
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
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.NA40.setup_values;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

import static lorlazo.bluetooth.MultiControl.Globals.get_cmd_val;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.MESSAGE_ACK;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.MESSAGE_NACK;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.RESET_UART_BT;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_APPEND_COMMISIONING_HA;

public class schrittweise_inbetriebnahme_hebe extends Fragment 
{
    /**
     * Modal spinner built in onCreateView from the view's context; it stays up for the whole
     * exchange and is cancelled in onDestroyView so it does not outlive the view.
     */
    private AlertDialog dialog;

    /**
     * All nine must be checked before anything is sent; they are bound in onCreateView and only
     * read when save is pressed.
     */
    AppCompatCheckBox check_1, check_2, check_3, check_4, check_5, check_6, check_7, check_8, check_9;
    Button btn_speichern;

    /**
     * Uses the looper of the thread that constructs the fragment, so the delayed checks run on
     * that thread; onDestroyView clears it with a null token, which drops every queued runnable.
     */
    private final Handler handler = new Handler();
    /**
     * Taken from the activity's ViewModelStore, so fragments in the same activity share one
     * instance; the factory is used only when none exists yet.
     */
    MainViewModel mViewModel;
    /**
     * Set by the host through setCallback and used for every Bluetooth send; it must be non-null
     * by onViewCreated, which calls it at once.
     */
    Interface callback;

    public static schrittweise_inbetriebnahme_hebe newInstance()
    {
        return new schrittweise_inbetriebnahme_hebe();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_multicontrol_schrittweise_inbetriebnahme_hebe, container, false);

        // Buttons
        btn_speichern = view.findViewById(R.id.btn_hebe_inbetrieb_speichern);

        // Views
        check_1 = view.findViewById(R.id.hebe_check_1);
        check_2 = view.findViewById(R.id.hebe_check_2);
        check_3 = view.findViewById(R.id.hebe_check_3);
        check_4 = view.findViewById(R.id.hebe_check_4);
        check_5 = view.findViewById(R.id.hebe_check_5);
        check_6 = view.findViewById(R.id.hebe_check_6);
        check_7 = view.findViewById(R.id.hebe_check_7);
        check_8 = view.findViewById(R.id.hebe_check_8);
        check_9 = view.findViewById(R.id.hebe_check_9);

        // Progressbar Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        // A bare ProgressBar as the dialog body gives an indeterminate spinner with no text or
        // buttons.
        builder.setView(new ProgressBar(view.getContext()));
        this.dialog = builder.create();

        // ClickListener
        View.OnClickListener clickListener = view1 ->
        {
            // Identity check against btn_speichern, so any other view given this listener does
            // nothing.
            if(view1 == btn_speichern)
                hebe_inbetrieb_speichern();
        };

        btn_speichern.setOnClickListener(clickListener);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        // Runs after onCreateView, so the host's headline and toolbar are updated once the layout
        // exists; going by the parameter names, home and back are shown and the check icon is
        // hidden.
        this.callback.changeHeadline("");
        this.callback.changeButtons(true, true, false);
    }

    public void hebe_inbetrieb_speichern()
    {
        // Short-circuit AND: the first unchecked box ends the test. Then no spinner appears,
        // nothing is sent, and only the check_all toast is shown.
        if(check_1.isChecked() && check_2.isChecked() && check_3.isChecked() && check_4.isChecked() && check_5.isChecked() && check_6.isChecked() && check_7.isChecked() && check_8.isChecked() && check_9.isChecked())
        {
            // Progressbar Dialog
            dialog.show();

            // Send RESET_UART_BT request
            this.callback.bleSendCmd(RESET_UART_BT.ordinal());

            // Handler
            handler.postDelayed(new Runnable()
            {
                // A single read of the Globals flags 500 ms after the reset was sent; there is no
                // reply listener, so only the flag values at that moment count.
                @Override
                public void run()
                {
                    // If ACK
                    if(get_cmd_val(MESSAGE_ACK.ordinal()) == 1)
                    {
                        // Send SD_BT_APPEND_COMMISIONING_HA request
                        callback.bleSendCmd(SD_BT_APPEND_COMMISIONING_HA.ordinal());
                        // Timing example: a tap at 0 ms sends the reset, the first check runs at
                        // 500 ms, and on ACK this check runs 2000 ms later, at about 2500 ms.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Every branch dismisses the dialog, so a started save ends with
                                // exactly one toast unless the screen is left first.
                                if(get_cmd_val(MESSAGE_ACK.ordinal()) == 1)
                                {
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                                }
                                else if(get_cmd_val(MESSAGE_NACK.ordinal()) == 1)
                                {
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    dialog.dismiss();
                                    Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, 2000);
                    }
                    else if(get_cmd_val(MESSAGE_NACK.ordinal()) == 1)
                    {
                        // Reached only when ACK is not 1, since ACK is tested first; after a NACK
                        // to the reset the append command is never sent.
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                    }
                    else // ACK & NACK = 0
                    {
                        // Neither flag reads 1 at 500 ms; this is reported as noAnswer and the
                        // exchange stops without the append command.
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.noAnswer), Toast.LENGTH_SHORT).show();
                    }
                }
            }, 500);
        }
        else
        {
            Toast.makeText(getContext(), getResources().getString(R.string.check_all), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run before onViewCreated, which calls the callback straight away.
     */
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
        // Removes the spinner if an exchange was still running when the view went away.
        this.dialog.cancel();
        // The null token removes every pending runnable, so no check can send the append command
        // or show a toast once the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Host contract, declared separately in each of these fragments; this class calls only
     * bleSendCmd, changeHeadline and changeButtons.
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
