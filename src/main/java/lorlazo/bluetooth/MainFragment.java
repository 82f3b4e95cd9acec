/*
 * Shows a list of nearby Bluetooth devices, lets the user start and stop a scan that ends on its
 * own after ten seconds, and starts a connection when a row is tapped. Scan control, connection
 * and header or button changes go out through the Interface callback, while found devices,
 * connection state and dialog dismissal come back through the activity-scoped MainViewModel.
 * mFilteredDevices and the adapter are filled together, so a list position indexes the matching
 * device. A progress dialog is shown while connecting and closed when the view model reports that
 * connecting ended or asks for dismissal.
 */
package lorlazo.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;

public class MainFragment extends Fragment {
    private MainViewModel mViewModel;
    private Button btn_scan;
    private ArrayAdapter<String> adapter;
    private ArrayList<BluetoothDevice> mFilteredDevices;
    /**
     * Runs the ten-second scan timeout on the main thread. The stop button, a row tap and onPause
     * all clear its pending messages, so an old timeout cannot cut a later scan short.
     */
    private final Handler scanHandler = new Handler();
    private AlertDialog dialog;

    private ProgressBar progressScan;


    public static MainFragment newInstance() {
        return new MainFragment();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_main, container, false);

        // Button Scan --------------------------------------------
        btn_scan = v.findViewById(R.id.button_scan);
        btn_scan.setOnClickListener( v1 -> {
            // This class never writes the scanning flag, so the toggle and its label depend on
            // that flag being updated when a scan starts or stops.
            if (mViewModel.getmScanning()) {     // Stop scan
                btn_scan.setText(getResources().getString(R.string.Scan));
                progressScan.setVisibility(View.GONE);
                callback.stopScan();
                scanHandler.removeCallbacksAndMessages(null);
            } else {                            // Start scan
                btn_scan.setText(getResources().getString(R.string.Scanning));
                mFilteredDevices.clear();
                adapter.clear();
                progressScan.setVisibility(View.VISIBLE);
                callback.startScan();
                // Stops scanning after 10 seconds
                scanHandler.removeCallbacksAndMessages(null);
                // The flag is checked again when the timeout fires, so a scan already stopped some
                // other way is not stopped twice.
                scanHandler.postDelayed(() -> {
                    if (mViewModel.getmScanning()) {
                    btn_scan.setText(getResources().getString(R.string.Scan));
                    progressScan.setVisibility(View.GONE);
                    callback.stopScan();
                }}, 10000);
            }

        });
        // -------------------------------------------------------


        // list of available devices -----------------------------
        mFilteredDevices = new ArrayList<>();
        adapter = new ArrayAdapter<>(v.getContext(), android.R.layout.simple_list_item_1);
        ListView list = v.findViewById(R.id.main_list_devices);
        list.setAdapter( adapter );
        list.setOnItemClickListener( (parent, view, position, id) -> {    // user have to choose a device when available
            if (mViewModel.getmScanning()) {
                btn_scan.setText(getResources().getString(R.string.Scan));
                callback.stopScan();
                progressScan.setVisibility(View.GONE);
                scanHandler.removeCallbacksAndMessages(null);
            }
            // Storing the choice also reaches the device observer below, which skips it because
            // the device is already in mFilteredDevices, so the list does not grow on a tap.
            mViewModel.setDevice( mFilteredDevices.get(position) );
            dialog.show();
            callback.connect( mFilteredDevices.get(position) );
        });
        // --------------------------------------------------------

        // ProgressBar
        progressScan = v.findViewById(R.id.main_progressBar);

        // Build dialog -----------
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setView( new ProgressBar(v.getContext()));
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return v;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scoped to the activity, so the LiveData seen here is shared with whatever else in that
        // activity uses the same view model. The click listeners rely on this being set before any
        // tap.
        mViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        callback.changeHeadline(getResources().getString(R.string.header_mainmenu));
        callback.changeButtons( false, false, false);
        // Reports this fragment to the callback by looking it up through its own container id.
        callback.changeFragment(getActivity().getSupportFragmentManager().findFragmentById( getId()));

        // MutableLiveData Device --------------
        mViewModel.getDevice().observe( getViewLifecycleOwner(), device -> {
            // Unnamed and already listed devices are skipped. A device with an empty name is
            // neither kept nor shown, so row positions match mFilteredDevices.
            if (device.getName() != null && !mFilteredDevices.contains(device)) {
                if (!device.getName().isEmpty()) {
                        mFilteredDevices.add(device);
                        // The row takes the RSSI value held at this moment, so the signal must be
                        // set before the device for the row to show that device's strength. With
                        // no RSSI set yet, the row shows "null".
                        adapter.add("\r\n" + device.getName() + "\r\nSignal: "
                                + String.valueOf(mViewModel.getRssi().getValue()) + "dBm\r\n");
                }
            }
        } );

        // MutableLiveData Connecting --------------
        mViewModel.getmConnecting().observe( getViewLifecycleOwner(), aBoolean -> {
            // LiveData hands over its current value, which starts as false, when observing begins.
            // This cancel therefore also runs once on a fresh view, when the dialog is not
            // showing.
            if (!aBoolean) dialog.cancel();
        });

        // dismiss progress dialogue
        mViewModel.getDismissProgress().observe( getViewLifecycleOwner(), aBoolean -> {
            // Any value closes the dialog, so setting false dismisses it just as true does.
            dialog.cancel();
        });


        // Button back pressed -------
        OnBackPressedCallback callbackBack = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                getActivity().finish(); // Close App
            }
        };
        // Tied to the view lifecycle, so the callback goes away with the view. A back press closes
        // the whole activity.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callbackBack);

    }



    /**
     * Must be set through setCallback before onViewCreated, which calls it straight away.
     */
    Interface callback;
    public interface Interface {
        void startScan();
        void stopScan();
        void connect(BluetoothDevice device);
        void changeHeadline(String headline);
        void changeButtons(Boolean scanning, Boolean connecting, Boolean back);
        void changeFragment(Fragment fragment);
    }
    public void setCallback(Interface callback) {
        this.callback = callback;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the pending timeout. The activity stops a running scan when it pauses, so the
        // button and progress bar return to their idle state here.
        scanHandler.removeCallbacksAndMessages(null);
        btn_scan.setText(getResources().getString(R.string.Scan));
        progressScan.setVisibility(View.GONE);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes a connecting dialog that is still open, so it does not outlive the fragment's
        // view.
        dialog.cancel();

    }
}
