/*
 * Holds state shared across the app's screens, mostly as LiveData so observers learn of each
 * change, plus a few plain fields that are only read on demand. The constructor gives every
 * LiveData except mDevice and rssi a starting value, so observers that attach early receive false,
 * 0 or an empty string. mDevice and rssi start with no value. The setters use setValue, so they
 * must run on the main thread, and each call notifies active observers at once. Some getters
 * return the MutableLiveData itself, while others expose only read-only LiveData.
 */
package lorlazo.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import lorlazo.bluetooth.NA40.setup_values;

public class MainViewModel extends ViewModel {

    /**
     * Has no initial value, so observers receive nothing until the first device is set.
     * MainFragment reads this together with rssi to build one list row.
     */
    private MutableLiveData<BluetoothDevice> mDevice = new MutableLiveData<>();
    /**
     * Also starts empty, so reading its value before any setRssi gives null.
     */
    private MutableLiveData<Integer> rssi = new MutableLiveData<>();
    /**
     * A plain flag rather than LiveData, so nothing is notified when it changes and readers must
     * poll it.
     */
    private boolean mScanning = false;
    /**
     * This and the LiveData fields below are created in the constructor, each with a default
     * value.
     */
    private MutableLiveData<Boolean> mConnecting;
    private MutableLiveData<Boolean> writeComplete;
    private MutableLiveData<String> send;
    private MutableLiveData<Integer> iotstate;
    private MutableLiveData<String> gsmSignal;
    private MutableLiveData<String> akku;
    private MutableLiveData<String> net;
    private MutableLiveData<String> mA420;
    private MutableLiveData<Integer> inOut;
    private MutableLiveData<Boolean> prefEditable;
    private MutableLiveData<Boolean> prefSetOldValue;
    private MutableLiveData<Boolean> dismissProgress;
    private MutableLiveData<String> ProgressMessage;
    private MutableLiveData<Integer> ServiceModeNr;
    private MutableLiveData<Boolean> selectFloat;
    private MutableLiveData<String> receivedMsg;
    private MutableLiveData<String> deviceID;
    private MutableLiveData<Boolean> PrefNewValue;
    private MutableLiveData<Integer> BitField_1;
    private MutableLiveData<Integer> BitField_2;
    private MutableLiveData<Boolean> doFetchData;
    private MutableLiveData<String> fromWhere;
    /**
     * Plain fields that are never observed: a list index starting at 0, the setup_values object
     * handed in at construction, and a date-time string that starts empty.
     */
    private int settingsListPosition;
    private setup_values NA40setupValues;
    private String dateTime;
    private MutableLiveData<Integer> SMS_ErrorCode;


    // BluetoothDevice --------------------------------------
    public LiveData<BluetoothDevice> getDevice() {
        return mDevice;
    }
    public void setDevice( BluetoothDevice device )  {
        // setValue throws when called off the main thread, so a caller on a background thread
        // cannot use this setter directly.
        mDevice.setValue(device);
    }
    // --------------------------------------------------------

    // RSSI ------------------------------------------------
    public LiveData<Integer> getRssi() { return rssi; }
    public void setRssi( Integer i ) { rssi.setValue(i); }
    // ----------------------------------------------

    // Scanning ----------------------------------------------------------
    public boolean getmScanning() {
        // Changes only through setmScanning, and no observer is told when it does.
        return mScanning;
    }
    public void setmScanning( boolean scanning ) {
        mScanning = scanning;
    }
    // ----------------------------------------------

    // Connecting ----------------------------------------------
    public LiveData<Boolean> getmConnecting() { return mConnecting; }
    /**
     * Setting false is what makes MainFragment close its connecting dialog.
     */
    public void setmConnecting( Boolean connecting ) { mConnecting.setValue(connecting); }
    // ----------------------------------------------

    // Write complete ----------------------------------------------
    public LiveData<Boolean> getWriteComplete() { return writeComplete; }
    public void setmWriteComplete( Boolean complete ) { writeComplete.setValue(complete); }
    // ----------------------------------------------

    // send string ----------------------------------------------
    public MutableLiveData<String> getSend() {
        return send;
    }
    public void setSend( String data ) {
        send.setValue(data);
    }
    // ---------------------------------------------------

    // settingsListPosition ----------------------------------------------
    public int getSettingsListPosition() {
        return settingsListPosition;
    }
    /**
     * Kept as a plain int, so screens that need it read it when they are created rather than
     * observing it.
     */
    public void setSettingsListPosition(int listPosition) {this.settingsListPosition = listPosition; }
    // ---------------------------------------------------

    // NA40setupValues ----------------------------------------------
    public setup_values getNA40Values() {
        return NA40setupValues;
    }
    /**
     * Replaces the object passed in by the factory, and later getNA40Values calls return the new
     * one.
     */
    public void setNA40setupValues(setup_values setupValues) {this.NA40setupValues = setupValues; }
    // ---------------------------------------------------

    // IOT status ----------------------------------------
    public MutableLiveData<Integer> getIOTstate() {
        return iotstate;
    }
    public void setIOTstate( Integer state ) {
        // The boxed parameter may be null, and setValue stores it as given, so observers of this
        // and the other Integer fields must cope with null.
        iotstate.setValue(state);
    }
    // ----------------------------------------------

    // GSM Signal strength ----------------------------------------
    public MutableLiveData<String> getGSMSignal() {
        return gsmSignal;
    }
    public void setGSMSignal( String data ) {
        gsmSignal.setValue(data);
    }
    // ----------------------------------------------

    // Akku ----------------------------------------
    public MutableLiveData<String> getAkku() {
        return akku;
    }
    public void setAkku( String data ) {
        akku.setValue(data);
    }
    // ----------------------------------------------

    // Net ----------------------------------------
    public MutableLiveData<String> getNet() {
        return net;
    }
    public void setNet( String data ) {
        net.setValue(data);
    }
    // ----------------------------------------------

    // Ax420 state ----------------------------------------
    public MutableLiveData<String> get420() { return mA420; }
    public void set420( String data ) { mA420.setValue(data); }
    // ----------------------------------------------

    // Inputs/Outputs ----------------------------------------
    public MutableLiveData<Integer> getInOut() {
        return inOut;
    }
    public void setInOut( Integer io ) {
        inOut.setValue(io);
    }
    // ----------------------------------------------

    // Prefs EditTexts enable ----------------------------------------
    public LiveData<Boolean> getPrefEditable() {
        return prefEditable;
    }
    public void setPrefEditable( Boolean enable ) {
        prefEditable.setValue(enable);
    }
    // ---------------------------------------------------------------

    // restore old setted value ----------------------------------------
    public LiveData<Boolean> getPrefSetOldValue() {
        return prefSetOldValue;
    }
    public void setPrefSetOldValue( Boolean action ) {
        prefSetOldValue.setValue(action);
    }
    // ---------------------------------------------------------------

    // cancel() any progressDialog  ---------------------------
    public LiveData<Boolean> getDismissProgress() {
        return dismissProgress;
    }
    public void setDismissProgress( Boolean dismiss ) {
        // MainFragment cancels its dialog on any value, so the Boolean carried here does not
        // change that effect.
        dismissProgress.setValue(dismiss);
    }
    // ----------------------------------------------

    // updated progressDialog Message ----------------------------
    public MutableLiveData<String> getProgressMessage() {
        return ProgressMessage;
    }
    public void setProgressMessage( String message ) {
        // Observers see every message in turn. A new value replaces the old one, and only the
        // latest is kept for observers that attach later.
        ProgressMessage.setValue(message);
    }
    // --------------------------------------------------

    // ServiceModeNr  ----------------------------------------
    public MutableLiveData<Integer> getServiceModeNr() {
        return ServiceModeNr;
    }
    public void setServiceModeNr( Integer value ) {
        ServiceModeNr.setValue(value);
    }
    // -------------------------------------------------------

    // select float  ----------------------------------------
    public LiveData<Boolean> getFloat() {
        return selectFloat;
    }
    public void setFloat( Boolean selector ) { selectFloat.setValue(selector); }
    // -------------------------------------------------------

    // received msg  ----------------------------------------
    public MutableLiveData<String> getReceivedMsg() { return receivedMsg; }
    public void setReceivedMsg( String data ) { receivedMsg.setValue(data); }
    // -------------------------------------------------------

    // device-ID string  ----------------------------------------
    public MutableLiveData<String> getDeviceID() {
        return deviceID;
    }
    /**
     * Unlike the other setters, this one keeps a value that later observers still receive, so a
     * stale ID stays visible until it is replaced.
     */
    public void setDeviceID( String inputID ) { deviceID.setValue(inputID); }
    // -----------------------------------------------------

    // PrefNewValue boolean  ----------------------------------------
    public LiveData<Boolean> getPrefNewValue() {
        return PrefNewValue;
    }
    public void setPrefNewValue( Boolean newValue ) { PrefNewValue.setValue(newValue); }
    // -----------------------------------------------------------------

    // BitField 1 coding  ----------------------------------------
    public MutableLiveData<Integer> getBitField_1() {
        return BitField_1;
    }
    public void setBitField_1( Integer newValue ) { BitField_1.setValue(newValue); }
    // -----------------------------------------------------------------


    // trigger loading data (in a fragment)
    public LiveData<Boolean> getDoFetchData() {
        return doFetchData;
    }
    /**
     * LiveData notifies on every setValue, even when the value repeats, so setting true twice
     * triggers observers twice.
     */
    public void setDoFetchData( Boolean value ) { doFetchData.setValue(value); }

    // fetch data from which fragment
    public MutableLiveData<String> getfromWhere() {
        return fromWhere;
    }
    /**
     * Holds a plain string that observers compare, and it starts empty until a caller names a
     * source.
     */
    public void setfromWhere( String value ) { fromWhere.setValue(value); }


    // BitField 2 coding  ----------------------------------------
    public MutableLiveData<Integer> getBitField_2() {
        return BitField_2;
    }
    public void setBitField_2( Integer newValue ) { BitField_2.setValue(newValue); }
    // -----------------------------------------------------------------


    public String getDateTime() {
        return dateTime;
    }
    public void setDateTime( String dateTimeString ) {
        // A plain field, so storing a new string informs no one, and null is accepted as given.
        this.dateTime = dateTimeString;
    }

    // SMS error code ----------------------------------------
    public MutableLiveData<Integer> getSMS_ErrorCode() {
        return SMS_ErrorCode;
    }
    public void setSMS_ErrorCode( Integer errorCode ) {
        // Starts at 0 and, like the other Integer holders, returns the mutable object, so callers
        // may write to it directly.
        SMS_ErrorCode.setValue(errorCode);
    }
    // ---------------------------------------------------




    public MainViewModel( setup_values dataSource ) {
        mConnecting = new MutableLiveData<>(false);
        writeComplete = new MutableLiveData<>(false);
        send = new MutableLiveData<>("");
        settingsListPosition = 0;
        NA40setupValues = dataSource;
        iotstate = new MutableLiveData<>(0);
        gsmSignal = new MutableLiveData<>("");
        akku = new MutableLiveData<>("");
        net = new MutableLiveData<>("");
        mA420 = new MutableLiveData<>("");
        inOut = new MutableLiveData<>(0);
        prefEditable = new MutableLiveData<>(false);
        prefSetOldValue = new MutableLiveData<>(false);
        dismissProgress = new MutableLiveData<>(false);
        ProgressMessage = new MutableLiveData<>("");
        ServiceModeNr = new MutableLiveData<>(0);
        selectFloat = new MutableLiveData<>(false);
        receivedMsg = new MutableLiveData<>("");
        deviceID = new MutableLiveData<>("");
        PrefNewValue = new MutableLiveData<>(false);
        BitField_1 = new MutableLiveData<>(0);
        doFetchData = new MutableLiveData<>(false);
        fromWhere = new MutableLiveData<>("");
        BitField_2 = new MutableLiveData<>(0);
        dateTime = "";
        SMS_ErrorCode = new MutableLiveData<>(0);

    }

    /**
     * Nothing is released here. The LiveData fields and their observers are dropped along with the
     * view model.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

    }
}
