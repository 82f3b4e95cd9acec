/*
 * Shows the NA40 date and time held in MainViewModel and, when the host sets the view model's
 * fetch flag, sends the phone's clock to the device and waits for the acknowledgement frame before
 * closing the host's dialog and calling update. Two LiveData observers share the waitForAck flag:
 * the fetch observer sets it after sending, and the received-message observer clears it on the
 * matching reply. setCallback must be called before the view is created, because onViewCreated
 * uses the callback at once.
 */
package lorlazo.bluetooth.NA40;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lorlazo.bluetooth.MainViewModel;
import lorlazo.bluetooth.R;
import lorlazo.bluetooth.ViewModelFactory;

/**
 * Shows the NA40 date and time that timeRUN read into MainViewModel.setDateTime. Saving (the
 * check icon) sends the phone's current date and time in the form the device reported it and
 * returns to the settings list on the device's [357,1].
 */
public class NA40_Time_Fragment extends Fragment
{
    Interface callback;
    TextView tv_datetime;
    // true from sending the new time until its acknowledgement arrived
    private boolean waitForAck = false;

    public static NA40_Time_Fragment newInstance()
    {
        return new NA40_Time_Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_na40_time, container, false);
        tv_datetime = rootView.findViewById(R.id.tv_time_datetime);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to the activity, so the fetch flag and the received messages
        // are the same ones the host and other fragments use.
        MainViewModel mainViewModel = new ViewModelProvider(getActivity(), new ViewModelFactory(new setup_values())).get(MainViewModel.class);
        callback.changeHeadline((String) getResources().getTextArray(R.array.settings_string_array)[mainViewModel.getSettingsListPosition()]);
        //Show "Save" and "Cancel"-Buttons
        callback.changeButtons(true, true, true);
        tv_datetime.setText(mainViewModel.getDateTime());

        mainViewModel.getDoFetchData().observe(getViewLifecycleOwner(), b ->
        {
            if (b != null && b)
            {
                // The flag is cleared before sending because LiveData redelivers its last value to
                // a new observer; without this, a rebuilt view would send the time a second time.
                mainViewModel.setDoFetchData(false);
                // Two-digit year, month and day separated by slashes, then a comma and 24-hour
                // time; Locale.US keeps the digits ASCII.
                String now = new SimpleDateFormat("yy/MM/dd,HH:mm:ss", Locale.US).format(new Date());
                // Clearing the last message first keeps an acknowledgement that arrived earlier
                // from ending the wait before the new frame is answered.
                mainViewModel.setReceivedMsg("");
                waitForAck = true;
                callback.send_ble_msg("[" + index.MODEL_ID_DATETIME + "," + now + "]");
            }
        });
        mainViewModel.getReceivedMsg().observe(getViewLifecycleOwner(), msg ->
        {
            if (waitForAck && msg != null && msg.contains("[" + index.MODEL_ID_ACK_SEND + ",1]"))
            {
                waitForAck = false;
                callback.cancelDialog();
                callback.update(this);
            }
        });
    }

    public void setCallback(NA40_Time_Fragment.Interface callback)
    {
        this.callback = callback;
    }

    /**
     * Host callbacks.
     */
    public interface Interface
    {
        void update(Fragment newFragment);

        void changeHeadline(String newHeadline);

        void changeButtons(Boolean save_enabled, Boolean cancel_enabled, Boolean save_visible);

        void send_ble_msg(String message);

        void showDialog();

        void cancelDialog();
    }
}
