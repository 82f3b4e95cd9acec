/*
 * Shows a two-item maintenance checklist and sends commands through the host's Bluetooth callback.
 * A normal tap on save with both boxes ticked shows a spinner and sends RESET_UART_BT. It reads
 * the shared ACK and NACK flags in Globals 500 ms later and, on ACK, sends
 * SD_BT_APPEND_MAINTENANCE_FA and checks again after 2000 ms before closing the spinner with a
 * toast. A long press on the same button instead sends RESET_WARTUNG_FA directly, with no
 * checklist, spinner or reset step. onDestroyView cancels the spinner and every queued check.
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
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.RESET_WARTUNG_FA;
import static lorlazo.bluetooth.MultiControl.Globals.lipu_enum.SD_BT_APPEND_MAINTENANCE_FA;

public class wartung_fett extends Fragment 
{
    /**
     * Indeterminate spinner shown only during the save exchange; the long-press path never shows
     * it.
     */
    private AlertDialog dialog;

    /**
     * Both must be ticked for save; check_1 and check_2 are bound to the layout ids
     * fett_wartung_check_2 and fett_wartung_check_3.
     */
    AppCompatCheckBox check_1, check_2;
    Button btn_speichern;

    /**
     * Runs both the save checks and the long-press check; its queue is emptied in onDestroyView.
     */
    private final Handler handler = new Handler();
    MainViewModel mViewModel;
    /**
     * Supplied by the host via setCallback; every command on this screen goes through bleSendCmd
     * on it.
     */
    Interface callback;

    public static wartung_fett newInstance()
    {
        return new wartung_fett();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_multicontrol_wartung_fett, container, false);

        // Buttons
        btn_speichern = view.findViewById(R.id.btn_fett_wartung_speicher);

        // Views
        check_1 = view.findViewById(R.id.fett_wartung_check_2);
        check_2 = view.findViewById(R.id.fett_wartung_check_3);

        // Progressbar Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setView(new ProgressBar(view.getContext()));
        // Built once per view from the view's context, so a recreated view gets a new dialog.
        this.dialog = builder.create();

        // ClickListener
        View.OnClickListener clickListener = view1 ->
        {
            if(view1 == btn_speichern)
                fett_wartung_speichern();
        };

        btn_speichern.setOnClickListener(clickListener);

        // A long press skips the checklist and the RESET_UART_BT step; returning true consumes the
        // press, so the click listener does not also start a save.
        btn_speichern.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                // Send RESET_WARTUNG_FA request
                callback.bleSendCmd(RESET_WARTUNG_FA.ordinal());

                // Handler
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // One read 500 ms after the send with two outcomes: any value but 1,
                        // including no reply yet, is shown as failure. No dialog was opened, so
                        // there is nothing to dismiss.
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
        this.callback.changeHeadline("");
        this.callback.changeButtons(true, true, false);
    }

    public void fett_wartung_speichern()
    {
        // Both boxes are required; with either unticked, only the check_all toast appears and
        // nothing is sent.
        if(check_1.isChecked() && check_2.isChecked())
        {
            // Progressbar Dialog
            dialog.show();

            // Send RESET_UART_BT request
            this.callback.bleSendCmd(RESET_UART_BT.ordinal());

            // Handler
            handler.postDelayed(new Runnable()
            {
                // First poll, 500 ms after RESET_UART_BT; the flags are read as they stand at that
                // moment, not awaited.
                @Override
                public void run()
                {
                    // If ACK
                    if(get_cmd_val(MESSAGE_ACK.ordinal()) == 1)
                    {
                        // Send SD_BT_APPEND_MAINTENANCE_FA request
                        callback.bleSendCmd(SD_BT_APPEND_MAINTENANCE_FA.ordinal());
                        // The append gets a longer window: 2000 ms, so the final check lands about
                        // 2500 ms after the tap.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // ACK is tested before NACK, so if both read 1 the save counts as
                                // a success.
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
                        // A NACK to the reset ends the exchange here, and the append command is
                        // never sent.
                        dialog.dismiss();
                        Toast.makeText(getContext(), getResources().getString(R.string.failure), Toast.LENGTH_SHORT).show();
                    }
                    else // ACK & NACK = 0
                    {
                        // Neither flag is 1 after 500 ms: the spinner closes with noAnswer and
                        // nothing more goes out.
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
     * Must be called before the view is created, since onViewCreated calls the callback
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
        // Removes the spinner if a save was still in progress.
        this.dialog.cancel();
        // A null token clears both save checks and any pending long-press check, so none of them
        // toasts or sends after the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Host contract; this screen calls bleSendCmd, changeHeadline and changeButtons from it.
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
