/*
 * Holds one device configuration as a single Parcelable object, so it can be passed whole between
 * Android components. The no-argument constructor fills every list to a fixed size. The setters
 * then replace entries at an index instead of adding new ones. The nested navigation, input and
 * output types are Parcelable too, so the outer object can write them with writeTypedList and read
 * them back with readTypedList. writeToParcel and the Parcel constructor handle the same sixteen
 * fields in the same order, and both must change together.
 */
package lorlazo.bluetooth.NA40;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class setup_values implements Parcelable {

    public static final String MODEM_SIM7000X = "SIM7000X";
    public static final String MODEM_A7600X = "A7600X";

    public static final String PARCABLE_KEY = "setupValues";
    public static final int REQUEST_SETUP = 1;
    public static final int REQUEST_SETTING = 2;

    /**
     * Seventeen consecutive positions from 0 to 16. LIST_DI_0 to LIST_DI_5 take 5 to 10 and
     * LIST_DO_0 to LIST_DO_2 take 13 to 15, so inserting an entry means renumbering every constant
     * after it.
     */
    public static final int LIST_STATUS = 0;
    public static final int LIST_GENERAL = 1;
    public static final int LIST_TELNREMAIL = 2;
    public static final int LIST_KeepAlive = 3;
    public static final int LIST_SSM = 4;
    public static final int LIST_DI_0 = 5;
    public static final int LIST_DI_1 = 6;
    public static final int LIST_DI_2 = 7;
    public static final int LIST_DI_3 = 8;
    public static final int LIST_DI_4 = 9;
    public static final int LIST_DI_5 = 10;
    public static final int LIST_SEN_MIN = 11;
    public static final int LIST_SEN_MAX = 12;
    public static final int LIST_DO_0 = 13;
    public static final int LIST_DO_1 = 14;
    public static final int LIST_DO_2 = 15;
    public static final int LIST_TIME = 16;

    /**
     * These are bounds into the navigations list. SIZE is its length (indices 0 to 14) and MAX
     * equals its last index. reset_navigation hides the range from INPUT_START up to, but not
     * including, MAX.
     */
    public static final int NAVIGATION_INPUT_START = 3;
    public static final int NAVIGATION_ANALOG_IN_START = 9;
    public static final int NAVIGATION_OUTPUT_START = 11;
    public static final int NAVIGATION_MAX = 14;
    public static final int NAVIGATION_SIZE = 15;

    /**
     * Position in the navigation table. setNavigations_index only accepts values from 0 to
     * NAVIGATION_SIZE.
     */
    private int navigations_index;
    private ArrayList<navigation> navigations = new ArrayList<>();
    private String name;
    private String pin;
    private String puk;
    private String status;
    private String unit;
    private int reference_20ma;
    private int bitfield_1;
    private ArrayList<String> phone_nrs = new ArrayList<>();
    private ArrayList<String> mail_adrs = new ArrayList<>();
    private ArrayList<input> inputs = new ArrayList<>();
    private ArrayList<output> outputs = new ArrayList<>();
    private long time;
    private String build;
    private String modem;

    /**
     * Pattern of one or more listed characters, an '@', one or more listed characters, a literal
     * dot, then one or more listed characters. Because the dot is also in the class, a domain such
     * as "a.b.c" still fits.
     */
    public static final String EMAIL_VALIDATION = "[A-Za-z0-9.!#$%&'*+-/=?^_`{|}~]{1,}@[A-Za-z0-9.!#$%&'*+-/=?^_`{|}~]{1,}\\.[A-Za-z0-9.!#$%&'*+-/=?^_`{|}~]{1,}";
    /**
     * Names of 1 to 9 characters from letters, digits, space and the listed symbols. The _B6
     * variant is identical except that it allows up to 20.
     */
    public static final String NAMEREGEX = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,9}";
    public static final String NAMEREGEX_B6 = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,20}";
    /**
     * Between 1 and 19 digits, with no '+', spaces or separators.
     */
    public static final String PHONEREGEX = "\\d{1,19}";
    /**
     * Same character class as NAMEREGEX, but with a length of 1 to 18, or up to 20 for the _B6
     * variant.
     */
    public static final String CHARCTERSET = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,18}";
    public static final String CHARCTERSET_B6 = "[a-zA-Z0-9!#$%&()\\-@_{}. ]{1,20}";

    /**
     * Builds a blank configuration whose list sizes are the ones the index-based setters rely on.
     */
    public setup_values( )
    {
        navigations_index = 0;
        // Every entry starts shown and unacknowledged. reset_navigation differs here, because it
        // hides the middle entries.
        for( int i = 0; i < NAVIGATION_SIZE; i++ ) {
            navigations.add( new navigation( true, false ) );
        }

        name = "";
        pin = "";
        puk = "";
        status = "";
        unit = "";
        reference_20ma = 0;
        bitfield_1 = 0;

        // Four slots each, so setPhoneNumber and setEmailAdress accept indices 0 to 3. Any other
        // index makes ArrayList.set throw IndexOutOfBoundsException.
        for( int i = 0; i < 4; i++ ) {
            phone_nrs.add( "" );
            mail_adrs.add( "" );
        }
        // Ten input records, so setInput accepts indices 0 to 9.
        for( int i = 0; i < 10; i++ ) {
            inputs.add( new input( 0, 0, 0, 0, 0, 0, 0, "" ));
        }
        // Three output records, so setOutput accepts indices 0 to 2.
        for( int i = 0; i < 3; i++ ) {
            outputs.add( new output( 0, "", "", 0 ));
        }

        time = 0;

        build = "";
        modem = "";
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. Reordering or skipping one read
     * shifts every later value onto the wrong field.
     */
    protected setup_values( Parcel in )
    {
        navigations_index = in.readInt();
        // The lists were created empty at their declarations and are filled here, so their sizes
        // come from the parcel rather than from the defaults in the no-argument constructor.
        in.readTypedList( navigations, navigation.CREATOR );
        name = in.readString();
        pin = in.readString();
        puk = in.readString();
        status = in.readString();
        unit = in.readString();
        reference_20ma = in.readInt();
        bitfield_1 = in.readInt();
        in.readStringList( phone_nrs );
        in.readStringList( mail_adrs );
        in.readTypedList( inputs, input.CREATOR );
        in.readTypedList( outputs, output.CREATOR );
        time = in.readLong();
        build = in.readString();
        modem = in.readString();
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // The order here defines the parcel layout the Parcel constructor expects. Add any new
        // field to both methods at the same position.
        dest.writeInt( navigations_index );
        dest.writeTypedList( navigations );
        dest.writeString( name );
        dest.writeString( pin );
        dest.writeString( puk );
        dest.writeString( status );
        dest.writeString( unit );
        dest.writeInt( reference_20ma );
        dest.writeInt( bitfield_1 );
        dest.writeStringList( phone_nrs );
        dest.writeStringList( mail_adrs );
        dest.writeTypedList( inputs );
        dest.writeTypedList( outputs );
        dest.writeLong( time );
        dest.writeString( build );
        dest.writeString( modem );
    }

    @Override
    public int describeContents()
    {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    /**
     * Android looks up this static field to rebuild a setup_values from a parcel. It delegates to
     * the protected Parcel constructor.
     */
    public static final Creator< setup_values> CREATOR = new Creator< setup_values>() {
        @Override
        public setup_values createFromParcel( Parcel in ) {
            return new setup_values( in );
        }

        @Override
        public setup_values[] newArray( int size ) {
            return new setup_values[size];
        }
    };

    public int getNavigations_index()
    {
        return navigations_index;
    }

    /**
     * Returns the field itself rather than a copy, so callers that change the list change this
     * object.
     */
    public ArrayList< navigation > getNavigations()
    {
        return navigations;
    }

    public String getName()
    {
        return name;
    }

    public String getPIN()
    {
        return pin;
    }

    public String getPUK()
    {
        return puk;
    }

    public String getStatus()
    {
        return status;
    }

    public String getUnit()
    {
        return unit;
    }

    public int getReference_20ma()
    {
        return reference_20ma;
    }

    public int getBitfield_1()
    {
        return bitfield_1;
    }

    public ArrayList< String > getPhoneNumbers()
    {
        return phone_nrs;
    }

    public ArrayList<String> getEmailAdresses()
    {
        return mail_adrs;
    }

    public ArrayList< input > getInputs()
    {
        return inputs;
    }

    public ArrayList< output > getOutputs()
    {
        return outputs;
    }

    public long getTime()
    {
        return time;
    }

    public String getBuild()
    {
        return build;
    }

    public String getModem()
    {
        return modem;
    }

    public void setNavigations_index( int navigations_index )
    {
        // An index below 0 or above NAVIGATION_SIZE is dropped silently, and the previous index
        // stays in place.
        if( navigations_index < 0 || navigations_index > NAVIGATION_SIZE )
            return;
        this.navigations_index = navigations_index;
    }

    public void setNavigation( int index, boolean show, boolean ack )
    {
        // Swaps in a new navigation object, so a reference obtained earlier through getNavigations
        // still shows the old flags.
        navigations.set( index, new navigation( show, ack ));
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setPin( String pin )
    {
        this.pin = pin;
    }

    public void setPuk( String puk )
    {
        this.puk = puk;
    }

    public void setStatus( String status )
    {
        this.status = status;
    }

    public void setUnit( String unit )
    {
        this.unit = unit;
    }

    public void setReference_20ma( int reference )
    {
        this.reference_20ma = reference;
    }

    public void setBitfield_1( int bitfield )
    {
        this.bitfield_1 = bitfield;
    }

    public void setPhoneNumber( int which, String number )
    {
        // Overwrites one of the pre-filled slots and never adds one. The index must already exist
        // in the list.
        phone_nrs.set( which, number );
    }

    public void setEmailAdress( int which, String address )
    {
        mail_adrs.set( which, address );
    }

    public void setInput( int which, int triggervalue, int repeat, int delay, int triggerTime, int hysterese, int alarmAck, int phonemail, String message )
    {
        // Builds a fresh input from the loose values, in the same argument order as the input
        // constructor.
        inputs.set( which, new input( triggervalue, repeat, delay, triggerTime, hysterese, alarmAck, phonemail, message ));
    }

    public void setInput( int which, input value )
    {
        // Stores the given reference as-is, so later changes to value through its setters show up
        // here.
        inputs.set( which, value );
    }

    public void setOutput( int which, int assignedDI, String turnOn, String turnOff, int isInverted )
    {
        outputs.set( which, new output( assignedDI, turnOn, turnOff, isInverted ));
    }

    public void setOutput( int which, output value )
    {
        outputs.set( which, value );
    }

    public void setTime( long time )
    {
        this.time = time;
    }

    public void setBuild( String build ) {
        this.build = build;
    }

    public void setModem( String modem ) {
        this.modem = modem;
    }

    /**
     * Returns the index to 0 and rebuilds every navigation entry with ack cleared.
     */
    public void reset_navigation()
    {
        navigations_index = 0;
        for( int i = 0; i < NAVIGATION_SIZE; i++ )
        {
            // With INPUT_START 3 and MAX 14, indices 3 to 13 are hidden, while 0, 1, 2 and 14 stay
            // shown.
            if( i >= NAVIGATION_INPUT_START && i < NAVIGATION_MAX )
                navigations.set( i, new navigation( false, false ));
            else
                navigations.set( i, new navigation( true, false ));
        }
    }

    /**
     * A pair of show/ack flags for one navigation entry. It is replaced as a whole by
     * setNavigation and reset_navigation.
     */
    public static class navigation implements Parcelable {
        /**
         * No getters exist, so only code in this package reads these flags directly.
         */
        boolean show, ack;

        public navigation( boolean show, boolean ack )
        {
            this.show = show;
            this.ack = ack;
        }

        protected navigation( Parcel in )
        {
            // Any nonzero byte counts as true, which matches the 1/0 bytes writeToParcel emits.
            show = in.readByte() != 0;
            ack = in.readByte() != 0;
        }

        public static final Creator< navigation > CREATOR = new Creator< navigation >() {
            @Override
            public navigation createFromParcel( Parcel in ) {
                return new navigation( in );
            }

            @Override
            public navigation[] newArray( int size ) {
                return new navigation[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel( Parcel dest, int flags ) {
            // Each boolean is written as one byte, because the reading constructor reads two bytes
            // in this order.
            dest.writeByte( (byte)( show ? 1 : 0 ));
            dest.writeByte( (byte)( ack ? 1 : 0 ));
        }
    }

    /**
     * One output record: an assigned digital-input number, the turn-on and turn-off message
     * strings, and an inversion flag stored as an int.
     */
    public static class output implements Parcelable {

        int assignedDI;
        String turnOn;
        String turnOff;
        int isInverted;

        public output( int assignedDI, String turnOn, String turnOff, int isInverted )
        {
            this.assignedDI = assignedDI;
            this.turnOn = turnOn;
            this.turnOff = turnOff;
            this.isInverted = isInverted;
        }

        public int getAssignedDI()
        {
            return assignedDI;
        }

        public String getTurnOnMsg()
        {
            return turnOn;
        }

        public String getTurnOffMsg()
        {
            return turnOff;
        }

        public int getIsInverted()
        {
            return isInverted;
        }

        public void setAssignedDI( int assignedDI )
        {
            this.assignedDI = assignedDI;
        }

        public void setTurnOnMsg( String turnOn )
        {
            this.turnOn = turnOn;
        }

        public void setTurnOffMsg( String turnOff )
        {
            this.turnOff = turnOff;
        }

        public void setIsInverted( int isInverted )
        {
            this.isInverted = isInverted;
        }

        /**
         * The field order must match writeToParcel below; the outer class reads whole lists of
         * these through CREATOR.
         */
        protected output( Parcel in )
        {
            assignedDI = in.readInt();
            turnOn = in.readString();
            turnOff = in.readString();
            isInverted = in.readInt();
        }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeInt( assignedDI );
            dest.writeString( turnOn );
            dest.writeString( turnOff );
            dest.writeInt( isInverted );
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Used by readTypedList in the outer Parcel constructor to rebuild each output.
         */
        public static final Creator< output > CREATOR = new Creator< output >() {
            @Override
            public output createFromParcel( Parcel in )
            {
                return new output( in );
            }

            @Override
            public output[] newArray( int size )
            {
                return new output[size];
            }
        };

    }

    /**
     * One input record of seven int settings and a message string. The outer class keeps ten of
     * them by default.
     */
    public static class input implements Parcelable {

        int triggervalue;
        int repeat;
        int delay;
        int triggerTime;
        int hysterese;
        int alarmAck;
        int phonemail;
        String message;

        public input( int triggervalue, int repeat, int delay, int triggerTime, int hysterese, int alarmAck, int phonemail, String message )
        {
            this.triggervalue = triggervalue;
            this.repeat = repeat;
            this.delay = delay;
            this.triggerTime = triggerTime;
            this.hysterese = hysterese;
            this.alarmAck = alarmAck;
            this.phonemail = phonemail;
            this.message = message;
        }

        public int getTriggervalue()
        {
            return triggervalue;
        }

        public int getRepeat()
        {
            return repeat;
        }

        public int getDelay()
        {
            return delay;
        }

        public int getTriggerTime()
        {
            return triggerTime;
        }

        public int getHysterese()
        {
            return hysterese;
        }

        public int getAlarmAck()
        {
            return alarmAck;
        }

        public int getPhonemail()
        {
            return phonemail;
        }

        public String getMessage()
        {
            return message;
        }

        public void setTriggervalue( int triggervalue )
        {
            this.triggervalue = triggervalue;
        }

        public void setRepeat( int repeat )
        {
            this.repeat = repeat;
        }

        public void setDelay( int delay )
        {
            this.delay = delay;
        }

        public void setTriggerTime( int triggerTime )
        {
            this.triggerTime = triggerTime;
        }

        public void setHysterese( int hysterese )
        {
            this.hysterese = hysterese;
        }

        public void setAlarmAck( int alarmAck )
        {
            this.alarmAck = alarmAck;
        }

        public void setPhonemail( int phonemail )
        {
            this.phonemail = phonemail;
        }

        public void setMessage( String message )
        {
            this.message = message;
        }

        /**
         * The seven ints are read first and the message last, mirroring writeToParcel. A mismatch
         * would corrupt this record and every record after it in the list.
         */
        protected input( Parcel in )
        {
            triggervalue = in.readInt();
            repeat = in.readInt();
            delay = in.readInt();
            triggerTime = in.readInt();
            hysterese = in.readInt();
            alarmAck = in.readInt();
            phonemail = in.readInt();
            message = in.readString();
        }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeInt( triggervalue );
            dest.writeInt( repeat );
            dest.writeInt( delay );
            dest.writeInt( triggerTime );
            dest.writeInt( hysterese );
            dest.writeInt( alarmAck );
            dest.writeInt( phonemail );
            dest.writeString( message );
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Used by readTypedList in the outer Parcel constructor to rebuild each input.
         */
        public static final Creator< input > CREATOR = new Creator< input >() {
            @Override
            public input createFromParcel( Parcel in ) {
                return new input( in );
            }

            @Override
            public input[] newArray( int size ) {
                return new input[ size ];
            }
        };
    }
}
