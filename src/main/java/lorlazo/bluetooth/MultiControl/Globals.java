package lorlazo.bluetooth.MultiControl;

import android.util.Log;

/**
 * Static tables and helpers. The pref and cmd arrays are mutable static state, so a write through
 * any setter is seen by every later reader in the process.
 */
public class Globals {
    static String folder = "/LorlaZo";

    public static final int SD_NOTHING = 0;
    public static final int SD_READ_ERRORS = 1;
    public static final int SD_READ_CHANGES = 2;
    public static final int SD_READ_COMMISSIONING = 3;
    public static final int SD_READ_MAINTENANCE = 4;
    public static final int SD_READ_CLEANING = 5;

    /**
     * Holds one of the SD_* constants above and starts at SD_NOTHING.
     */
    public static int SD_READ_MODE = SD_NOTHING;
    public static int indexAbstand = 0;

    /**
     * Alarm codes are the ordinals, so the order is part of the meaning. ALARM_ALL sits at 25, and
     * its ordinal is the max of the ALL_LAST_ERROR rows below. Adding a code before ALARM_ALL
     * raises that limit, and reordering changes which number means which alarm.
     */
    public enum alarm_enum {
        ALARM_ID_NO,	// 0
        ALARM_ID_NOTSTOP,
        ALARM_ID_PHASE,
        ALARM_ID_WSK_1,
        ALARM_ID_WSK_2,
        ALARM_ID_WSK_HD,
        ALARM_ID_WSK_ES,
        ALARM_ID_UNDERCUR_1,	// 7
        ALARM_ID_UNDERCUR_2,
        ALARM_ID_UNDERCUR_HD,
        ALARM_ID_UNDERCUR_ES,
        ALARM_ID_OVERCUR_1,
        ALARM_ID_OVERCUR_2,
        ALARM_ID_OVERCUR_HD,	// 13
        ALARM_ID_OVERCUR_ES,
        ALARM_ID_TIME_1,		// 15
        ALARM_ID_TIME_2,		// 16
        ALARM_ID_TIME_CHANGE,	// 17
        ALARM_ID_HIGHWATER_HA,
        ALARM_ID_HIGHWATER_FA,
        ALARM_ID_SENSOR_FAULT_HA,
        ALARM_ID_SENSOR_FAULT_FA,
        ALARM_ID_DRUCKKLEMME,
        ALARM_ID_MAXPUMPEN,
        ALARM_ID_TASTFUNKTION,	// 24
        ALARM_ALL,
    }
    /**
     * Every id used in the pref and cmd tables and parsed by string2value is an ordinal of this
     * enum. Inserting, removing or moving a constant shifts the id of every constant after it, so
     * anything that stores or exchanges these ids by number must change in step.
     */
    public enum lipu_enum {
        //HAUPT
        TOTAL_RUN_TIME,   //Laufzeit HA + FA pumps --- ALL
        TOTAL_RUN_TIMEX,   //Laufzeit HA + FA pumps --- ALL
        ADMIN_SEN420_HA_4mA,   //mA of 0cm
        ADMIN_SEN420_HA_20mA,  //mA of MAXcm
        ADMIN_SEN420_FA_4mA,   //mA of 0cm
        ADMIN_SEN420_FA_20mA,  //mA of MAXcm
        ADMIN_CALIBRA,   //Offset des Sensor-Nullpunkts nachträglich anpassen
        ADMIN_CURRENT_P11_0,   // Strom Pumpe 1 der Frequenz 1 bei Wert (mA) 0
        ADMIN_CURRENT_P11_5A,  // Strom Pumpe 1 der Frequenz 1 bei Wert (mA) 5A
        ADMIN_CURRENT_P12_0,   // "Pumpe 1 Frequenz 2 bei Wert 0"
        ADMIN_CURRENT_P12_5A,  // "Pumpe 1 Frequenz 2 bei Wert 5A"
        ADMIN_CURRENT_P13_0,   // "Pumpe 1 Frequenz 3 bei Wert 0"
        ADMIN_CURRENT_P13_5A,  // "Pumpe 1 Frequenz 3 bei Wert 5A"
        ADMIN_CURRENT_P21_0,   // "Pumpe 2 Frequenz 1 bei Wert 0"
        ADMIN_CURRENT_P21_5A,  // "Pumpe 2 Frequenz 1 bei Wert 5A"
        ADMIN_CURRENT_P22_0,   // "Pumpe 2 Frequenz 2 bei Wert 0"
        ADMIN_CURRENT_P22_5A,  // "Pumpe 2 Frequenz 2 bei Wert 5A"
        ADMIN_CURRENT_P23_0,   // "Pumpe 2 Frequenz 3 bei Wert 0"
        ADMIN_CURRENT_P23_5A,  // "Pumpe 2 Frequenz 3 bei Wert 5A"
        ADMIN_CURRENT_P31_0,   // "Pumpe 3 Frequenz 1 bei Wert 0"
        ADMIN_CURRENT_P31_5A,  // "Pumpe 3 Frequenz 1 bei Wert 5A"
        ADMIN_CURRENT_P32_0,   // "Pumpe 3 Frequenz 2 bei Wert 0"
        ADMIN_CURRENT_P32_5A,  // "Pumpe 3 Frequenz 2 bei Wert 5A"
        ADMIN_CURRENT_P33_0,   // "Pumpe 3 Frequenz 3 bei Wert 0"
        ADMIN_CURRENT_P33_5A,  // "Pumpe 3 Frequenz 3 bei Wert 5A"
        ADMIN_CURRENT_P41_0,   // "Pumpe 4 Frequenz 1 bei Wert 0"
        ADMIN_CURRENT_P41_5A,  // "Pumpe 4 Frequenz 1 bei Wert 5A"
        ADMIN_CURRENT_P42_0,   // "Pumpe 4 Frequenz 2 bei Wert 0"
        ADMIN_CURRENT_P42_5A,  // "Pumpe 4 Frequenz 2 bei Wert 5A"
        ADMIN_CURRENT_P43_0,   // "Pumpe 4 Frequenz 3 bei Wert 0"
        ADMIN_CURRENT_P43_5A,  // "Pumpe 4 Frequenz 3 bei Wert 5A"
        RTC_INITIALIZE,   //RTC loeschen und neustart
        START_MENU_AHA,   //Zeige naechstes Bild im Startmenue
        START_MENU_FA,   //Zeige naechstes Bild im Startmenue
        HEBE_PUMP_STARTS_P1,   //Anzahl der Einschaltungen Pumpe 1
        HEBE_PUMP_STARTS_P1X,   //Anzahl der Einschaltungen Pumpe 1 nach Reset
        HEBE_PUMP_STARTS_P2,   //Anzahl der Einschaltungen Pumpe 2
        HEBE_PUMP_STARTS_P2X,   //Anzahl der Einschaltungen Pumpe 2 nach Reset
        HEBE_PUMP_RUNTIME_P1,   //Laufzeit Pumpe 1 insgesamt
        HEBE_PUMP_RUNTIME_P1X,   //Laufzeit Pumpe 1 nach Reset
        HEBE_PUMP_RUNTIME_P2,   //Laufzeit Pumpe 2 insgesamt
        HEBE_PUMP_RUNTIME_P2X,   //Laufzeit Pumpe 2 nach Reset
        FETT_PUMP_RUNTIME_P1,   //Laufzeit Pumpe 1 insgesamt
        FETT_PUMP_RUNTIME_P1X,   //Laufzeit Pumpe 1 nach Reset
        FETT_PUMP_RUNTIME_P2,   //Laufzeit Pumpe 2 insgesamt
        FETT_PUMP_RUNTIME_P2X,   //Laufzeit Pumpe 2 nach Reset
        FETT_MV_RUNTIME,   //Laufzeit MV insgesamt
        FETT_MV_RUNTIMEX,   //Laufzeit MV nach Reset
        ALL_LAST_ERROR_HIST,
        ALL_LAST_ERROR0,   //aktuell
        ALL_LAST_ERROR1,   //-1
        ALL_LAST_ERROR2,   //-2
        ALL_LAST_ERROR3,   //-3
        ALL_LAST_ERROR4,   //-4
        ALL_INTERVALL_ALARM,
        ALL_ROTFIELD_ALARM,
        ALL_ACUSTIC_ALARM,
        ALL_LIGHT_AUTOMATIC,
        ALL_SEN420mA,   //max 30mA
        ALL_SERVICE_MODE,   //Servicemodus 1=Aktiv 0=Deaktiv
        ALL_LANGUAGE,
        FETT_WARTUNG,   //Wartung Startwert in Std
        FETT_WARTUNGX,   //Wartung in Std. ???
        HEBE_WARTUNG,   //Wartung Startwert in Std
        HEBE_WARTUNGX,   //Wartung in Std. ???
        HEBE_BLP_START,
        HEBE_BLP_STOP,
        HEBE_PLP_START,
        HEBE_PLP_STOP,
        HEBE_HIGHWATER,
        HEBE_RUNTIME_CHANGE,
        HEBE_RUNTIME_MAX,
        HEBE_STOP_DELAY,   //in 10s
        HEBE_MAX_CURRENT_P1,
        HEBE_MAX_CURRENT_P2,
        HEBE_INSPECTION,
        HEBE_PUMP_KICK,
        HEBE_PUMP_CHANGE,
        FETT_VORREINIGUNG,   //in minuten
        FETT_NACHREINIGUNG,   //in minuten
        FETT_NORMALPEGEL,   //in 10cm
        FETT_ABSENKNIVEAU,   //in 10cm
        FETT_LEERMESSUNG,   //in 10cm
        FETT_HIGHWATER,   //in cm
        FETT_STOP_DELAY,   //in sekunden
        FETT_NACHFUELLUNG,   //in sekunden
        FETT_ENTLEERUNG,   //in sekunden
        FETT_BEFUELLUNG,   //in sekunden
        FETT_MAX_CURRENT_HD,   // in mA
        FETT_MAX_CURRENT_ES,   // in mA
        FETT_INSPECTION,   //in wochen
        FETT_STEUERUNGSWAHL,   //1-Nachfüllung einschalten 2-Füllung gesperrt 3-Füllung einschalten
        ALL_KONTRAST,
        ALL_BLUETOOTH,   //Bluetooth an / aus
        //ALLGEMEIN
        EEPROM_DONE,   //alles ist ins eeprom geschrieben
        GLOBAL_ALL,   //alle Abfragen !?
        ALL_RESET,
        ALL_SD_FILENAME,   //Byte 1 ist die Länge des Filename, dann kommt der Filename
        ALL_SD_READ,   //nur Status
        ALL_SD_WRITE,   //nur Status
        ALL_SD_LOG,
        ALL_CLOCK,
        ALL_BT_NAME,   //anderer Bluetooth Name
        ALL_BT_PIN,   //anderer Bluetooth PIN
        //IM Display
        BACK2MAIN,   //Zurück zum Hauptmenue
        I2C_MENU,   //I²C Menu
        ADMIN_BUILD,   //Zeitstempel
        ADMIN_RESET,   //Reset durchführen
        ADMIN_STANDBY_MORE,   //Kurz in Standby gehen
        ADMIN_MORSE,   //Morsecode senden
        ADMIN_DEBUG,   //DEBUG des Controllers
        ALARM_STILL_ACTIVE,   //weitersagen ob Alarm aktiv ist, weil nur alle 5 sekunden nachgesehen wird, wenn schon alarm stattgefunden hat
        //OAE IM Display
        OAE_01,   //Pumpe-Freigabe ist auf anderer Seite, ggf. zur Demo NOT, könnte man noch auf oben setzen
        OAE_02,   //Probendeckel / Muffelfeld offen.
        OAE_03,   //PUMPEN ??? WIRD ELEKTRO NOCH BERECHNEN WIE MAN DAS ABFRAGT!
        OAE_04,   //Im Fettfang ist die Wassergrenze gestiegen.
        OAE_05,   //Im Fettfang ist die Absaugdauer zu lang.
        OAE_06,   //Im Fettfang ist die Inspektionsfrist überschritten.
        OAE_07,   //Die Wartung des Fettfangs ist überfällig.
        //Elektro Message
        OA_01,   //OA_01 Sie müssen abbrechen.
        OA_02,   //Sie müssen abbrechen.
        OA_03,   //Übertragung wurde beendet und abgebrochen!
        OA_04,   //Übertragung abgebrochen!
        OA_05,   //Verstanden, ich warte.
        OA_06,   //Messung abgebrochen!
        OA_07,   //Die Messung wird ausgeführt.
        OSE_01,
        OSE_02,
        OSE_03,
        OSE_04,
        OSE_05,
        OSE_06,
        OSE_07,
        OSE_08,
        PDA_01,   //Pumpe 1 im Fehler
        PDA_02,   //Pumpe 2 im Fehler
        PDA_03,   //Pumpe 3 im Fehler
        PDA_04,   //Pumpe 4 im Fehler
        PDA_05,   //Rotierendes Feld ist fehlerhaft (PHD).
        PDA_06,   //Muffelheizung.
        PDA_07,   //Fettpumpe
        //non-continuous
        DEVICE_ID,   //Gerätename
        OLDPIN,
        DEVICE_NAME,   //Wie soll es nun heißen???
        PHD_FORCE,   //Taster Prüfen aktivieren
        PES_FORCE,   //Taster Endschalter aktivieren
        PES_FORCE_NOT,
        MGV_FORCE,
        P1_FORCE,   //Pumpe 1 aktivieren
        P2_FORCE,   //Pumpe 2 aktivieren
        PHD_AUTO,   //Taster Prüfen ausschalten
        PES_AUTO,   //Taster Endschalter ausschalten
        MGV_AUTO,
        P1_AUTO,   //Pumpe 1 ausschalten
        P2_AUTO,   //Pumpe 2 ausschalten
        PHD_OFF,   //Taster Prüfen ausschalten
        PES_OFF,   //Taster Endschalter ausschalten
        MGV_OFF,
        P1_OFF,   //Pumpe 1 ausschalten
        P2_OFF,   //Pumpe 2 ausschalten
        ALARM_CONFIRM,   //Alarm-Menue bestaetigen
        ALARM_RESET,   //Alarm-Menue löschen und Rückmeldung an Application
        ALARM_GET,   //Alarmcode an App übermitteln
        GET_CONFIG_GESAMT,
        GET_CONFIG_HA,
        GET_CONFIG_FA,
        GET_STATUS_HA,
        GET_STATUS_FA,
        GET_WARTUNG,   //Statistik abrufen
        RESET_WARTUNG_HA,   //Statistik HA ressetten
        RESET_WARTUNG_FA,   //Statistik FA ressetten
        SD_BT_WRITE_CONFIG,   //3byte anzahl, ab 4. byte werte beginnend mit niedrigster ID
        SD_BT_READ_CONFIG,   //0byte
        SD_BT_APPEND_MAINTENANCE_HA,
        SD_BT_APPEND_MAINTENANCE_FA,
        SD_BT_APPEND_COMMISIONING_HA,
        SD_BT_APPEND_COMMISIONING_FA,
        SD_BT_APPEND_CHANGES,
        SD_BT_APPEND_ERRORS,
        SD_BT_APPEND_CLEANING,
        SD_BT_READ_MAINTENANCE,
        SD_BT_READ_COMMISIONING,
        SD_BT_READ_CHANGES,
        SD_BT_READ_ERRORS,
        SD_BT_READ_CLEANING,
        RESET_UART_BT,
        DISCONNECT,
        MESSAGE_ACK,
        MESSAGE_NACK,
        STROM_HD,	//HD
        STROM_ES,	//ES
        STROM_P1,		//P1
        STROM_P2,
        LED_STATUS_P1_FEHLER,
        LED_STATUS_P1_BETR,
        LED_STATUS_P1_AUTO,
        LED_STATUS_P2_FEHLER,
        LED_STATUS_P2_BETR,
        LED_STATUS_P2_AUTO,
        LED_STATUS_HD_FEHLER,
        LED_STATUS_HD_BETR,
        LED_STATUS_HD_AUTO,
        LED_STATUS_ES_FEHLER,
        LED_STATUS_ES_BETR,
        LED_STATUS_ES_AUTO,
        LED_STATUS_MGV,
        LED_STATUS_SSM,
        FETT_WARTUNG_DAYS,
        HEBE_WARTUNG_DAYS,
        //Schließt die Liste ab
        ENUM_LAST,
    };

    /**
     * Linear search by id. An id with no row returns 0, which cannot be told apart from a stored
     * 0. TOTAL_RUN_TIME and the ADMIN_* constants have no row and always read 0.
     */
    public static int get_pref_val(int id) {
        for (LipuPref pref : lipu_pref_array) {
            if (pref.id == id) {
                return pref.value;
            }
        }
        return 0;
    }
    /**
     * Same lookup as get_pref_val, and an unknown id gives a min of 0.
     */
    public static int get_pref_min(int id) {
        for (LipuPref pref : lipu_pref_array) {
            if (pref.id == id) {
                return pref.min;
            }
        }
        return 0;
    }
    /**
     * Same lookup, and an unknown id gives a max of 0 as well.
     */
    public static int get_pref_max(int id) {
        for (LipuPref pref : lipu_pref_array) {
            if (pref.id == id) {
                return pref.max;
            }
        }
        return 0;
    }
    /**
     * Stores val without checking it against the row's min or max, and ignores an unknown id
     * without notice. The loop does not stop at the first match, so every row with that id is
     * written.
     */
    public static void set_pref_val(int id, int val) {
        for (LipuPref pref : lipu_pref_array) {
            if (pref.id == id) {
                pref.value = val;
            }
        }
    }
    /**
     * Same lookup on the command table, and an unknown id reads 0.
     */
    public static int get_cmd_val(int id) {
        for (LipuCMD cmd : lipu_cmd_array) {
            if (cmd.id == id) {
                return cmd.value;
            }
        }
        return 0;
    }

    /**
     * An unknown id is ignored, and no range is checked for commands. Every row with a matching id
     * is written.
     */
    public static void set_cmd_val(int id, int val) {
        for (LipuCMD cmd : lipu_cmd_array) {
            if (cmd.id == id) {
                cmd.value = val;
            }
        }
    }
    /**
     * Checks a typed current value in the forms 5, 12, 5., 5.5, 12. and 12.5, which allow at most
     * two integer digits and one decimal. It returns 0 to reject and 1 to accept. It returns 2
     * when the character at lastpos is neither a digit nor a dot.
     */
    public static int current_format(String inputString, int lastpos)//0 nicht ok 1=ok 2=nichtmehrvomnutzerveraendern
    {
        //mögliche formate 10. 0.5 10.5 11 55
        try{
            int length = inputString.length();
            if (length > 0) {

                // lastpos must be a valid index into inputString.
                char cX = inputString.charAt(lastpos);
                if (cX != 0x2e//=wenn NICHT mit . auhört
                        && !isNumber(cX))//UND NICHT mit Ziffer aufhört
                {
                    return 2;
                }
                if (length == 1) {
                    if (isNumber(inputString.charAt(0)) == true) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (length == 2) {
                    // . an zweiter Stelle oder zwei Ziffern
                    if ((isNumber(inputString.charAt(0))) == true
                            && (inputString.charAt(1) == 0x2e)) {
                        return 1;
                    } else if ((isNumber(inputString.charAt(0))) == true
                            && (isNumber(inputString.charAt(1))) == true) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (length == 3) {
                    if ((isNumber(inputString.charAt(0))) == true
                            && (inputString.charAt(1) == 0x2e)
                            && (isNumber(inputString.charAt(2))) == true) {
                        return 1;
                    } else if (inputString.charAt(0) == '0') {
                        return 0;
                    } else if ((isNumber(inputString.charAt(0))) == true
                            && (isNumber(inputString.charAt(1))) == true
                            && (inputString.charAt(2) == 0x2e)) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (length == 4) {
                    if ((isNumber(inputString.charAt(0))) == true
                            && (isNumber(inputString.charAt(1))) == true
                            && (inputString.charAt(2) == 0x2e)
                            && (isNumber(inputString.charAt(3))) == true) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        } catch (Exception e)
        {
            Log.e("LOGError", "et_maxP1 TextWatcher: " + e.toString());
        }
        // Empty input skips every branch and ends here.
        return 1;
    }
    /**
     * Turns a value in tenths into text with one decimal through Double.toString. 125 gives
     * "12.5", 120 gives "12.0" and 5 gives "0.5".
     */
    static String   current_int2str(int tenths)
    {
        String text = "";

        try{

            // Dividing by 10.0 keeps the fraction, while an int division by 10 would drop it.
            double doubleBuffer = tenths / 10.0;//resulting in 1. Nachkommastelle

            text = ""+doubleBuffer;

        } catch (Exception e) {
            Log.e("LOGERROR", "current_int2str: " + e.toString());
        }

        return text;
    }
    /**
     * Inverse of current_int2str, so "12.5" gives 125. The cast truncates toward zero, which cuts
     * any second decimal: "1.29" gives 12. Unparsable text or null is logged and yields 0.
     */
    static int current_str2int(String strbuffer)
    {
        int intbuffer=0;

        try{
            //hier kommen nur werte die richtig sind / sinnvoll sind
            double doublebuffer = Double.parseDouble(strbuffer)*10;
            intbuffer = (int)doublebuffer;
        }
        catch (Exception e)
        {

            Log.e("LOGERROR", "current_str2int: " + e.toString());
        }

        return intbuffer;
    }
    /**
     * Formats a duration in seconds as "Nd Nh Nmin Ns". Day, hour and minute parts that are zero
     * are left out, but seconds always appear. Example: 90061 = 86400 + 3600 + 60 + 1 gives "1d 1h
     * 1min 1s", 3605 gives "1h 5s", and 0 gives "0s".
     */
    static String   Time2LCD(int time)
    {
        String ausgabe="";
        int mod=86400;
        int t=0;
        int d=time/mod;t=time%mod;
        mod=3600;
        int h=t/mod;t=t%mod;
        mod=60;
        int m=t/mod;t=t%mod;
        int s=t;
        if(d>0) ausgabe+=d+"d ";
        if(h>0) ausgabe+=h+"h ";
        if(m>0) ausgabe+=m+"min ";
        ausgabe+=s+"s";
        return ausgabe;
    }
    /**
     * Pref rows, each keyed by a lipu_enum ordinal and found by id, so the rows need not follow
     * enum order. Only ids listed here can be read, written or loaded by string2value.
     * ALL_KONTRAST is the only row whose numbers are not zero.
     */
    public static LipuPref[] lipu_pref_array = {
            new LipuPref(lipu_enum.START_MENU_AHA.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.START_MENU_FA.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.HEBE_PUMP_STARTS_P1.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_PUMP_STARTS_P1X.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_PUMP_STARTS_P2.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_PUMP_STARTS_P2X.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_PUMP_RUNTIME_P1.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_PUMP_RUNTIME_P1X.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_PUMP_RUNTIME_P2.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_PUMP_RUNTIME_P2X.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.FETT_PUMP_RUNTIME_P1.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.FETT_PUMP_RUNTIME_P1X.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.FETT_PUMP_RUNTIME_P2.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.FETT_PUMP_RUNTIME_P2X.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.FETT_MV_RUNTIME.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.FETT_MV_RUNTIMEX.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.ALL_LAST_ERROR0.ordinal(), 0, 0,alarm_enum.ALARM_ALL.ordinal()),
            new LipuPref(lipu_enum.ALL_LAST_ERROR1.ordinal(), 0, 0,alarm_enum.ALARM_ALL.ordinal()),
            new LipuPref(lipu_enum.ALL_LAST_ERROR2.ordinal(), 0, 0,alarm_enum.ALARM_ALL.ordinal()),
            new LipuPref(lipu_enum.ALL_LAST_ERROR3.ordinal(), 0, 0,alarm_enum.ALARM_ALL.ordinal()),
            new LipuPref(lipu_enum.ALL_LAST_ERROR4.ordinal(), 0, 0,alarm_enum.ALARM_ALL.ordinal()),
            new LipuPref(lipu_enum.ALL_INTERVALL_ALARM.ordinal(), 0, 0,1),
            new LipuPref(lipu_enum.ALL_ROTFIELD_ALARM.ordinal(), 0, 0,1),
            new LipuPref(lipu_enum.ALL_ACUSTIC_ALARM.ordinal(), 0, 0,1),
            new LipuPref(lipu_enum.ALL_LIGHT_AUTOMATIC.ordinal(), 0, 0,1),
            new LipuPref(lipu_enum.ALL_SEN420mA.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.ALL_SERVICE_MODE.ordinal(), 0, 0,1),
            new LipuPref(lipu_enum.ALL_LANGUAGE.ordinal(), 0, 0,10),
            new LipuPref(lipu_enum.FETT_WARTUNG.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.FETT_WARTUNGX.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_WARTUNG.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_WARTUNGX.ordinal(), 0, 0,65535),
            new LipuPref(lipu_enum.HEBE_BLP_START.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.HEBE_BLP_STOP.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.HEBE_PLP_START.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.HEBE_PLP_STOP.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.HEBE_HIGHWATER.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.HEBE_RUNTIME_CHANGE.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.HEBE_RUNTIME_MAX.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.HEBE_STOP_DELAY.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.HEBE_MAX_CURRENT_P1.ordinal(), 0, 0,160),
            new LipuPref(lipu_enum.HEBE_MAX_CURRENT_P2.ordinal(), 0, 0,160),
            new LipuPref(lipu_enum.HEBE_INSPECTION.ordinal(), 0, 0,3),
            new LipuPref(lipu_enum.HEBE_PUMP_KICK.ordinal(), 0, 0,1),
            new LipuPref(lipu_enum.HEBE_PUMP_CHANGE.ordinal(), 0, 0,1),
            new LipuPref(lipu_enum.FETT_VORREINIGUNG.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.FETT_NACHREINIGUNG.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.FETT_NORMALPEGEL.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.FETT_ABSENKNIVEAU.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.FETT_LEERMESSUNG.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.FETT_HIGHWATER.ordinal(), 0, 0,300),
            new LipuPref(lipu_enum.FETT_STOP_DELAY.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.FETT_NACHFUELLUNG.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.FETT_ENTLEERUNG.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.FETT_BEFUELLUNG.ordinal(), 0, 0,60),
            new LipuPref(lipu_enum.FETT_MAX_CURRENT_HD.ordinal(), 0, 0,160),
            new LipuPref(lipu_enum.FETT_MAX_CURRENT_ES.ordinal(), 0, 0,160),
            new LipuPref(lipu_enum.FETT_INSPECTION.ordinal(), 0, 0,2),
            new LipuPref(lipu_enum.FETT_STEUERUNGSWAHL.ordinal(), 0, 0,3),
            new LipuPref(lipu_enum.ALL_KONTRAST.ordinal(), 26, 17,36),
            new LipuPref(lipu_enum.ALL_BLUETOOTH.ordinal(), 0, 0,1),
    };
    /**
     * Command rows keyed the same way, all starting at 0. None of these ids is in lipu_pref_array,
     * so string2value never fills them.
     */
    public static LipuCMD[] lipu_cmd_array = {
            new LipuCMD(lipu_enum.DEVICE_ID.ordinal(), 0),
            new LipuCMD(lipu_enum.OLDPIN.ordinal(), 0),
            new LipuCMD(lipu_enum.DEVICE_NAME.ordinal(), 0),
            new LipuCMD(lipu_enum.PHD_FORCE.ordinal(), 0),
            new LipuCMD(lipu_enum.PES_FORCE.ordinal(), 0),
            new LipuCMD(lipu_enum.PES_FORCE_NOT.ordinal(), 0),
            new LipuCMD(lipu_enum.MGV_FORCE.ordinal(), 0),
            new LipuCMD(lipu_enum.P1_FORCE.ordinal(), 0),
            new LipuCMD(lipu_enum.P2_FORCE.ordinal(), 0),
            new LipuCMD(lipu_enum.PHD_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.PES_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.MGV_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.P1_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.P2_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.PHD_OFF.ordinal(), 0),
            new LipuCMD(lipu_enum.PES_OFF.ordinal(), 0),
            new LipuCMD(lipu_enum.MGV_OFF.ordinal(), 0),
            new LipuCMD(lipu_enum.P1_OFF.ordinal(), 0),
            new LipuCMD(lipu_enum.P2_OFF.ordinal(), 0),
            new LipuCMD(lipu_enum.ALARM_CONFIRM.ordinal(), 0),
            new LipuCMD(lipu_enum.ALARM_RESET.ordinal(), 0),
            new LipuCMD(lipu_enum.ALARM_GET.ordinal(), 0),
            new LipuCMD(lipu_enum.GET_CONFIG_GESAMT.ordinal(), 0),
            new LipuCMD(lipu_enum.GET_CONFIG_HA.ordinal(), 0),
            new LipuCMD(lipu_enum.GET_CONFIG_FA.ordinal(), 0),
            new LipuCMD(lipu_enum.GET_STATUS_HA.ordinal(), 0),
            new LipuCMD(lipu_enum.GET_STATUS_FA.ordinal(), 0),
            new LipuCMD(lipu_enum.GET_WARTUNG.ordinal(), 0),
            new LipuCMD(lipu_enum.RESET_WARTUNG_HA.ordinal(), 0),
            new LipuCMD(lipu_enum.RESET_WARTUNG_FA.ordinal(), 0),
            new LipuCMD(lipu_enum.SD_BT_WRITE_CONFIG.ordinal(), 0),
            new LipuCMD(lipu_enum.SD_BT_READ_CONFIG.ordinal(), 0),
            new LipuCMD(lipu_enum.SD_BT_APPEND_MAINTENANCE_HA.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_APPEND_MAINTENANCE_FA.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_APPEND_COMMISIONING_HA.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_APPEND_COMMISIONING_FA.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_APPEND_CHANGES.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_APPEND_ERRORS.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_APPEND_CLEANING.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_READ_MAINTENANCE.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_READ_COMMISIONING.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_READ_CHANGES.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_READ_ERRORS.ordinal(),0),
            new LipuCMD(lipu_enum.SD_BT_READ_CLEANING.ordinal(),0),
            new LipuCMD(lipu_enum.RESET_UART_BT.ordinal(), 0),
            new LipuCMD(lipu_enum.DISCONNECT.ordinal(), 0),
            new LipuCMD(lipu_enum.MESSAGE_ACK.ordinal(), 0),
            new LipuCMD(lipu_enum.MESSAGE_NACK.ordinal(), 0),
            new LipuCMD(lipu_enum.STROM_HD.ordinal(), 0),
            new LipuCMD(lipu_enum.STROM_ES.ordinal(), 0),
            new LipuCMD(lipu_enum.STROM_P1.ordinal(), 0),
            new LipuCMD(lipu_enum.STROM_P2.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_P1_FEHLER.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_P1_BETR.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_P1_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_P2_FEHLER.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_P2_BETR.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_P2_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_HD_FEHLER.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_HD_BETR.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_HD_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_ES_FEHLER.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_ES_BETR.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_ES_AUTO.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_MGV.ordinal(), 0),
            new LipuCMD(lipu_enum.LED_STATUS_SSM.ordinal(), 0),
            new LipuCMD(lipu_enum.FETT_WARTUNG_DAYS.ordinal(), 0),
            new LipuCMD(lipu_enum.HEBE_WARTUNG_DAYS.ordinal(), 0),
    };

    /**
     * Reads every "[id=value]" group in line and stores the value into the pref row with that id,
     * but only when the id lies in id_min..id_max. Values are not checked against the row's min or
     * max. Example: "[3=5]x[900=1]" with range 0..100 sets pref 3 to 5 if such a row exists and
     * drops the second group.
     */
    static void string2value(int id_min, int id_max, String line)
    {
        int id, value, posEq;
        int indexStart, indexStop;
        try{
            do
            {
                // Each pass takes the first '[', the first '=' and the first ']' of what is left.
                // If the first ']' comes before the first '[', the loop ends and no later group is
                // read.
                indexStart = line.indexOf('[');
                posEq=line.indexOf('=');
                indexStop = line.indexOf(']');

                if ((indexStop > indexStart) && (indexStop != -1) && (indexStart != -1)) {
                    //SYNTAX STIMMT
                    if ((posEq > indexStart) && (posEq < indexStop)) {
                        // A non-numeric id or value throws, and the catch sits outside the loop,
                        // so this ends the whole parse. Groups already applied keep their new
                        // values.
                        id = Integer.parseInt(line.substring(indexStart+1, posEq));
                        if ((id >= id_min) && (id <= id_max)) {
                            for (LipuPref pref : lipu_pref_array) {
                                if (id == pref.id) {
                                    // The value is parsed only for known ids in range, so a bad
                                    // value in an unknown or out-of-range group never throws.
                                    value = Integer.parseInt(line.substring(posEq+1, indexStop));
                                    pref.value = value;
                                    break;
                                }
                            }
                        }
                    }
                    // The group is cut out whether it was applied or not. This lets the next pass
                    // reach the following group and lets the loop end.
                    StringBuilder rawMssg = new StringBuilder();
                    rawMssg.append(line);
                    rawMssg.replace(indexStart, indexStop+1, "");
                    line = rawMssg.toString();

                }
            }

            while ((indexStop > indexStart) && (indexStop != -1) && (indexStart != -1));
        } catch(Exception e) {
            Log.e("LOG_TAG", "An exception occured on string2value(): " + e.toString());
        }
    }

    /**
     * Only ASCII '0' to '9' count here, unlike Character.isDigit, which also accepts other Unicode
     * digits.
     */
    public static boolean isNumber(char cX)
    {
        return cX >= '0' && cX <= '9';
    }
}
