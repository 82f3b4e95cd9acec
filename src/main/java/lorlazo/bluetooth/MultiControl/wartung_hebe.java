/*
 * Shows a nine-item maintenance checklist and reports a save to the device through the host's
 * Bluetooth callback. With every box ticked, a tap on save shows a spinner and sends
 * RESET_UART_BT. After 500 ms it reads the ACK and NACK flags in Globals, sends
 * SD_BT_APPEND_MAINTENANCE_HA only on ACK, and reads the flags again 2000 ms later. A long press
 * sends RESET_WARTUNG_HA on its own and toasts success or failure after 500 ms. setCallback has to
 * run first, and onDestroyView drops the spinner and any queued checks.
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
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.RESET_WARTUNG_HA;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_APPEND_MAINTENANCE_HA;

public class wartung_hebe extends Fragment
{
    /**
     * Spinner that covers only the save exchange; dismissed in each outcome branch and cancelled
     * in onDestroyView.
     */
    private AlertDialog dialog;

    /**
     * The save is sent only if all nine are ticked; each is bound to the layout id with the
     * matching number.
     */
    AppCompatCheckBox check_1, check_2, check_3, check_4, check_5, check_6, check_7, check_8, check_9;
    Button btn_speichern;

    /**
     * Shares one queue between the save and long-press checks, so clearing it in onDestroyView
     * stops both.
     */
    private final Handler handler = new Handler();
    /**
     * Activity-scoped instance, the same one other fragments of this activity receive.
     */
    MainViewModel mViewModel;
    /**
     * Host link for all sends; must be set before onViewCreated runs, which calls it right away.
     */
    Interface callback;

    public static wartung_hebe newInstance()
    {
        return new wartung_hebe();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_multicontrol_wartung_hebe, container, false);

        // Buttons
        btn_speichern = view.findViewById(R.id.btn_hebe_wartung_speicher);

        // Views
        check_1 = view.findViewById(R.id.hebe_wartung_check_1);
        check_2 = view.findViewById(R.id.hebe_wartung_check_2);
        check_3 = view.findViewById(R.id.hebe_wartung_check_3);
        check_4 = view.findViewById(R.id.hebe_wartung_check_4);
        check_5 = view.findViewById(R.id.hebe_wartung_check_5);
        check_6 = view.findViewById(R.id.hebe_wartung_check_6);
        check_7 = view.findViewById(R.id.hebe_wartung_check_7);
        check_8 = view.findViewById(R.id.hebe_wartung_check_8);
        check_9 = view.findViewById(R.id.hebe_wartung_check_9);

        // Progressbar Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(new ProgressBar(view.getContext()));
        // The dialog is tied to this view's context and created anew each time the view is built.
        this.dialog = builder.create();

        // ClickListener
        View.OnClickListener clickListener = view1 ->
        {
            // Only the save button routes to the save; the comparison is by reference.
            if(view1 == btn_speichern)
                hebe_wartung_speichern();
        };

        btn_speichern.setOnClickListener(clickListener);

        // Independent of the checkboxes and the RESET_UART_BT step; returning true marks the long
        // press as handled, so no click follows it.
        btn_speichern.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Send RESET_WARTUNG_HA request
                callback.bleSendCmd(RESET_WARTUNG_HA.ordinal());

                // Handler
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Polled once 500 ms after sending: ACK equal to 1 shows success, and
                        // every other value, including no reply yet, shows failure.
                        if(get_cmd_val(MESSAGE_ACK.ordinal()) == 1)
                        {
                            Toast.makeText(getContext(), getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 500);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        this.mViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        // Going by the parameter names, shows the home and back buttons and hides the check icon
        // in the host's toolbar.
        this.callback.changeHeadline("");
        this.callback.changeButtons(true, true, false);
    }

    public void hebe_wartung_speichern()
    {
        // Evaluated left to right and stops at the first unticked box; in that case only the
        // check_all toast appears.
        if(check_1.isChecked() && check_2.isChecked() && check_3.isChecked() && check_4.isChecked() && check_5.isChecked() && check_6.isChecked() && check_7.isChecked() && check_8.isChecked() && check_9.isChecked())
        {
            // Progressbar Dialog
            dialog.show();

            // Send RESET_UART_BT request
            this.callback.bleSendCmd(RESET_UART_BT.ordinal());

            // Handler
            handler.postDelayed(new Runnable()
            {
                // Reads the shared flags 500 ms after RESET_UART_BT was sent; only the values
                // present at that instant decide the branch.
                @Override
                public void run()
                {
                    // If ACK
                    if(get_cmd_val(MESSAGE_ACK.ordinal()) == 1)
                    {
                        // Send SD_BT_APPEND_MAINTENANCE_HA request
                        callback.bleSendCmd(SD_BT_APPEND_MAINTENANCE_HA.ordinal());
                        // Example timeline: tap at 0 ms, reset check at 500 ms, append sent then,
                        // final check at about 2500 ms.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Because ACK is checked first, both flags reading 1 is treated as
                                // success.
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
                        // The reset was refused, so the append command is skipped and the spinner
                        // closes with the failure toast.
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                    }
                    else // ACK & NACK = 0
                    {
                        // No flag set within 500 ms: reported as noAnswer, and the append command
                        // is never sent.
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
     * The host must call this before the view is created; onViewCreated uses the callback
     * immediately.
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
        // Closes the spinner if the view goes away mid-exchange.
        this.dialog.cancel();
        // Removes every queued runnable, so no later check toasts or sends
        // SD_BT_APPEND_MAINTENANCE_HA after the view is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Host contract; from it this class uses bleSendCmd, changeHeadline and changeButtons.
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
