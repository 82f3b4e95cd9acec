/*
 * Gives each named entry of the NA40 model an integer id, used by other code as a lookup key. The
 * class holds only public static int fields and no methods. Fields are grouped by kind, such as
 * strings, extras, which-phone entries, numeric settings and reserved slots, and are not declared
 * in value order. Several groups line up by fixed offsets, and a few names share one value, as
 * noted at each group.
 */
package lorlazo.bluetooth.NA40;

/**
 * The fields are static but not final, so they are not compile-time constants and can't be used as
 * case labels in a switch; compare them with if/else or use them as map keys.
 */
public class index
{
    /**
     * Low ids are spread over the class: 1 here, 2 (SMS_SC_ADDR) further down, 3 next; check the
     * whole class for clashes before picking a new value.
     */
    public static int MODEL_ID_SIM_PIN =                             1;
    public static int MODEL_ID_NAME =                                 3;
    public static int MODEL_ID_MQTT_URL =                             4;
    public static int MODEL_ID_MQTT_PORT =                            5;
    public static int MODEL_ID_MQTT_SUB_TOPIC =                       6;
    public static int MODEL_ID_MQTT_PUB_TOPIC =                       7;
    public static int MODEL_ID_MQTT_USERNAME =                        8;
    public static int MODEL_ID_MQTT_PASSWORD =                        9;
    /**
     * Phone ids 10 to 13 and email ids 14 to 17 are consecutive, so slot i (0 to 3) is
     * MODEL_ID_PHONE_0 + i or MODEL_ID_EMAIL_0 + i; slot 2 gives 12 and 16.
     */
    public static int MODEL_ID_PHONE_0 =                              10;
    public static int MODEL_ID_PHONE_1 =                              11;
    public static int MODEL_ID_PHONE_2 =                              12;
    public static int MODEL_ID_PHONE_3 =                              13;
    public static int MODEL_ID_EMAIL_0 =                              14;
    public static int MODEL_ID_EMAIL_1 =                              15;
    public static int MODEL_ID_EMAIL_2 =                              16;
    public static int MODEL_ID_EMAIL_3 =                              17;
    public static int MODEL_ID_420MA_UNIT =                           18;
    /**
     * SIM_PIN_2 and SIM_PIN_3 take 19 and 20, apart from SIM_PIN at 1.
     */
    public static int MODEL_ID_SIM_PIN_2 =                            19;
    public static int MODEL_ID_SIM_PIN_3 =                            20;
    /**
     * Reserved entries 4 to 10 fill 21 to 27, so this run ends just below the string block at 28.
     */
    public static int MODEL_ID_RESERVIERT_ESTR_4 =                    21;
    public static int MODEL_ID_RESERVIERT_ESTR_5 =                    22;
    public static int MODEL_ID_RESERVIERT_ESTR_6 =                    23;
    public static int MODEL_ID_RESERVIERT_ESTR_7 =                    24;
    public static int MODEL_ID_RESERVIERT_ESTR_8 =                    25;
    public static int MODEL_ID_RESERVIERT_ESTR_9 =                    26;
    public static int MODEL_ID_RESERVIERT_ESTR_10 =                   27;
    /**
     * SMS_STR_START and STATUS_STR both hold 28, so either name gives the same entry. The string
     * block runs from 28 to 55 in the order STATUS, SENSOR_MIN, SENSOR_MAX, DI_0 to DI_5, SSM,
     * KEEPALIVE, the DO on/off pairs, ALARM_ACKNOWLEDGE, SETTINGS, SETPHONE and reserved 3 to 10.
     * An entry's place in the block is its id minus 28, e.g. SSM_STR 37 is place 9.
     */
    public static int MODEL_ID_SMS_STR_START =                        28;
    public static int MODEL_ID_STATUS_STR =                           28;
    public static int MODEL_ID_SENSOR_MIN_STR =                       29;
    public static int MODEL_ID_SENSOR_MAX_STR =                       30;
    public static int MODEL_ID_DI_0_STR =                             31;
    public static int MODEL_ID_DI_1_STR =                             32;
    public static int MODEL_ID_DI_2_STR =                             33;
    public static int MODEL_ID_DI_3_STR =                             34;
    public static int MODEL_ID_DI_4_STR =                             35;
    public static int MODEL_ID_DI_5_STR =                             36;
    public static int MODEL_ID_SSM_STR =                              37;
    public static int MODEL_ID_KEEPALIVE_STR =                        38;
    /**
     * For output n (0 to 2) the EIN id is 39 + 2n and the AUS id 40 + 2n; n = 2 gives 43 and 44.
     */
    public static int MODEL_ID_DO_0_STR_EIN =                         39;
    public static int MODEL_ID_DO_0_STR_AUS =                         40;
    public static int MODEL_ID_DO_1_STR_EIN =                         41;
    public static int MODEL_ID_DO_1_STR_AUS =                         42;
    public static int MODEL_ID_DO_2_STR_EIN =                         43;
    public static int MODEL_ID_DO_2_STR_AUS =                         44;
    public static int MODEL_ID_ALARM_ACKNOWLEDGE_STR =                45;
    public static int MODEL_ID_SETTINGS_STR =                         46;
    public static int MODEL_ID_SETPHONE_STR =                         47;
    public static int MODEL_ID_RESERVIERT_SMSSTR_3 =                  48;
    public static int MODEL_ID_RESERVIERT_SMSSTR_4 =                  49;
    public static int MODEL_ID_RESERVIERT_SMSSTR_5 =                  50;
    public static int MODEL_ID_RESERVIERT_SMSSTR_6 =                  51;
    public static int MODEL_ID_RESERVIERT_SMSSTR_7 =                  52;
    public static int MODEL_ID_RESERVIERT_SMSSTR_8 =                  53;
    public static int MODEL_ID_RESERVIERT_SMSSTR_9 =                  54;
    public static int MODEL_ID_RESERVIERT_SMSSTR_10 =                 55;
    /**
     * 364 falls inside the 357 to 371 run declared further down, not near the other 420MA id at
     * 18.
     */
    public static int MODEL_ID_420MA_SENSOR =                         364;

    /**
     * Reserved FSTR 3 to 10 use 204 to 211, just after CELL_MODEM_TYP at 203.
     */
    public static int MODEL_ID_RESERVIERT_FSTR_3 =                    204;
    public static int MODEL_ID_RESERVIERT_FSTR_4 =                    205;
    public static int MODEL_ID_RESERVIERT_FSTR_5 =                    206;
    public static int MODEL_ID_RESERVIERT_FSTR_6 =                    207;
    public static int MODEL_ID_RESERVIERT_FSTR_7 =                    208;
    public static int MODEL_ID_RESERVIERT_FSTR_8 =                    209;
    public static int MODEL_ID_RESERVIERT_FSTR_9 =                    210;
    public static int MODEL_ID_RESERVIERT_FSTR_10 =                   211;

    /**
     * 357 to 363 are consecutive; 364 to 371 continue in groups declared elsewhere.
     */
    public static int MODEL_ID_ACK_SEND =                             357;
    public static int MODEL_ID_ACK_RECEIVE =                          358;
    public static int MODEL_ID_DO_CMD =                               359;
    public static int MODEL_ID_SIMCOM_STATUS =                        360;
    public static int MODEL_ID_SIGNAL_QUALITY =                       361;
    public static int MODEL_ID_AKKU_STRENGTH =                        362;
    public static int MODEL_ID_NET_SUPPLY =                           363;

    /**
     * The extra block 300 to 327 follows the string block's order exactly, and each EXTRA id
     * equals its STR id + 272: STATUS 28 to 300, SETPHONE 47 to 319, reserved 10 at 55 to 327.
     */
    public static int MODEL_ID_STATUS_EXTRA =                         300;
    public static int MODEL_ID_SENSOR_MIN_EXTRA =                     301;
    public static int MODEL_ID_SENSOR_MAX_EXTRA =                     302;
    public static int MODEL_ID_DI_0_EXTRA =                           303;
    public static int MODEL_ID_DI_1_EXTRA =                           304;
    public static int MODEL_ID_DI_2_EXTRA =                           305;
    public static int MODEL_ID_DI_3_EXTRA =                           306;
    public static int MODEL_ID_DI_4_EXTRA =                           307;
    public static int MODEL_ID_DI_5_EXTRA =                           308;
    public static int MODEL_ID_SSM_EXTRA =                            309;
    public static int MODEL_ID_KEEPALIVE_EXTRA =                      310;
    public static int MODEL_ID_DO_0_EIN_EXTRA =                       311;
    public static int MODEL_ID_DO_0_AUS_EXTRA =                       312;
    public static int MODEL_ID_DO_1_EIN_EXTRA =                       313;
    public static int MODEL_ID_DO_1_AUS_EXTRA =                       314;
    public static int MODEL_ID_DO_2_EIN_EXTRA =                       315;
    public static int MODEL_ID_DO_2_AUS_EXTRA =                       316;
    public static int MODEL_ID_ALARM_ACKNOWLEDGE_EXTRA =              317;
    public static int MODEL_ID_SETTINGS_EXTRA =                       318;
    public static int MODEL_ID_SETPHONE_EXTRA =                       319;
    public static int MODEL_ID_RESERVIERT_EXTRA_3 =                   320;
    public static int MODEL_ID_RESERVIERT_EXTRA_4 =                   321;
    public static int MODEL_ID_RESERVIERT_EXTRA_5 =                   322;
    public static int MODEL_ID_RESERVIERT_EXTRA_6 =                   323;
    public static int MODEL_ID_RESERVIERT_EXTRA_7 =                   324;
    public static int MODEL_ID_RESERVIERT_EXTRA_8 =                   325;
    public static int MODEL_ID_RESERVIERT_EXTRA_9 =                   326;
    public static int MODEL_ID_RESERVIERT_EXTRA_10 =                  327;



    /**
     * STATUS_WHICH_PHONE and WHICH_PHONE_START both hold 328; the block starts right after
     * RESERVIERT_EXTRA_10 at 327 and ends at 354.
     */
    public static int MODEL_ID_STATUS_WHICH_PHONE =         328;
    public static int MODEL_ID_WHICH_PHONE_START =             328;

    public static int MODEL_ID_SENSOR_MIN_WHICH_PHONE =        329;
    public static int MODEL_ID_SENSOR_MAX_WHICH_PHONE =    330;
    public static int MODEL_ID_DI_0_WHICH_PHONE =                     331;
    public static int MODEL_ID_DI_1_WHICH_PHONE =                     332;
    public static int MODEL_ID_DI_2_WHICH_PHONE =                     333;
    public static int MODEL_ID_DI_3_WHICH_PHONE =                     334;
    public static int MODEL_ID_DI_4_WHICH_PHONE =                     335;
    public static int MODEL_ID_DI_5_WHICH_PHONE =                     336;
    public static int MODEL_ID_SSM_WHICH_PHONE =                      337;
    public static int MODEL_ID_KEEPALIVE_WHICH_PHONE =                338;
    public static int MODEL_ID_DO_0_EIN_WHICH_PHONE =                 339;
    public static int MODEL_ID_DO_0_AUS_WHICH_PHONE =                 340;
    public static int MODEL_ID_DO_1_EIN_WHICH_PHONE =                 341;
    public static int MODEL_ID_DO_1_AUS_WHICH_PHONE =                 342;
    public static int MODEL_ID_DO_2_EIN_WHICH_PHONE =                 343;
    public static int MODEL_ID_DO_2_AUS_WHICH_PHONE =                 343;
    /**
     * ALARM_ACKNOWLEDGE has four separate ids: 45 (STR), 317 (EXTRA), 344 here and 150 further
     * down.
     */
    public static int MODEL_ID_ALARM_ACKNOWLEDGE_WHICH_PHONE =        344;
    /**
     * Reserved which-phone entries 1 to 10 take 345 to 354 in order.
     */
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_1 =             345;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_2 =             346;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_3 =             347;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_4 =             348;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_5 =             349;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_6 =             350;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_7 =             351;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_8 =             352;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_9 =             353;
    public static int MODEL_ID_RESERVIERT_WHICH_PHONE_10 =            354;

    /**
     * 355 and 356 sit between the which-phone block ending at 354 and ACK_SEND at 357.
     */
    public static int MODEL_ID_GET_VALUE =                            355;
    public static int MODEL_ID_THIS_VALUE =                           356;

    /**
     * 149 to 160 form one run; its reserved EUINT16 entries 3 to 10 take 153 to 160.
     */
    public static int MODEL_ID_MQTT_OR_SMS =                          149;
    public static int MODEL_ID_ALARM_ACKNOWLEDGE =                    150;
    public static int MODEL_ID_20MA_MAX_REFERENCE =                   151;
    public static int MODEL_ID_BITFIELD_1 =                           152;
    public static int MODEL_ID_RESERVIERT_EUINT16_3 =                 153;
    public static int MODEL_ID_RESERVIERT_EUINT16_4 =                 154;
    public static int MODEL_ID_RESERVIERT_EUINT16_5 =                 155;
    public static int MODEL_ID_RESERVIERT_EUINT16_6 =                 156;
    public static int MODEL_ID_RESERVIERT_EUINT16_7 =                 157;
    public static int MODEL_ID_RESERVIERT_EUINT16_8 =                 158;
    public static int MODEL_ID_RESERVIERT_EUINT16_9 =                 159;
    public static int MODEL_ID_RESERVIERT_EUINT16_10 =                160;


    /**
     * 147 and 148 follow DO_2_INVERTED at 146 and come just before 149.
     */
    public static int MODEL_ID_TIME_0_15 =                            147;
    public static int MODEL_ID_TIME_16_31 =                           148;

    /**
     * Ten per-source blocks share the order SENSOR_MIN, SENSOR_MAX, DI_0 to DI_5, SSM, KEEPALIVE:
     * REPEAT from 109, PHONE from 119, DELAY from 129 and TRIGGER_TIME from 162. So a trigger-time
     * id is its DELAY id + 33, e.g. DI_3 134 gives 167.
     */
    public static int MODEL_ID_SENSOR_MIN_TRIGGER_TIME =              162;
    public static int MODEL_ID_SENSOR_MAX_TRIGGER_TIME =              163;
    public static int MODEL_ID_DI_0_TRIGGER_TIME =                    164;
    public static int MODEL_ID_DI_1_TRIGGER_TIME =                    165;
    public static int MODEL_ID_DI_2_TRIGGER_TIME =                    166;
    public static int MODEL_ID_DI_3_TRIGGER_TIME =                    167;
    public static int MODEL_ID_DI_4_TRIGGER_TIME =                    168;
    public static int MODEL_ID_DI_5_TRIGGER_TIME =                    169;
    public static int MODEL_ID_SSM_TRIGGER_TIME =                     170;
    public static int MODEL_ID_KEEPALIVE_TRIGGER_TIME =               171;

    /**
     * 371 follows CCLKTIME_32_47 at 370, far from BITFIELD_1 at 152.
     */
    public static int MODEL_ID_BITFIELD_2 =                           371;


    /**
     * 100 to 108 hold the two sensor values, the six DI types and SSM_INVERTED.
     */
    public static int MODEL_ID_SENSOR_MIN_VAL =                       100;
    public static int MODEL_ID_SENSOR_MAX_VAL =                       101;
    public static int MODEL_ID_DI_0_TYPE =                            102;
    public static int MODEL_ID_DI_1_TYPE =                            103;
    public static int MODEL_ID_DI_2_TYPE =                            104;
    public static int MODEL_ID_DI_3_TYPE =                            105;
    public static int MODEL_ID_DI_4_TYPE =                            106;
    public static int MODEL_ID_DI_5_TYPE =                            107;
    public static int MODEL_ID_SSM_INVERTED =                         108;
    /**
     * KEEPALIVE_INTERVAL takes the tenth place at 118; each PHONE id is its REPEAT id + 10, e.g.
     * DI_0 111 gives 121 and 118 gives 128.
     */
    public static int MODEL_ID_SENSOR_MIN_REPEAT =                    109;
    public static int MODEL_ID_SENSOR_MAX_REPEAT =                    110;
    public static int MODEL_ID_DI_0_REPEAT =                          111;
    public static int MODEL_ID_DI_1_REPEAT =                          112;
    public static int MODEL_ID_DI_2_REPEAT =                          113;
    public static int MODEL_ID_DI_3_REPEAT =                          114;
    public static int MODEL_ID_DI_4_REPEAT =                          115;
    public static int MODEL_ID_DI_5_REPEAT =                          116;
    public static int MODEL_ID_SSM_REPEAT =                           117;
    public static int MODEL_ID_KEEPALIVE_INTERVAL =                   118;

    public static int MODEL_ID_SENSOR_MIN_PHONE =                     119;
    public static int MODEL_ID_SENSOR_MAX_PHONE =                     120;
    public static int MODEL_ID_DI_0_PHONE =                           121;
    public static int MODEL_ID_DI_1_PHONE =                           122;
    public static int MODEL_ID_DI_2_PHONE =                           123;
    public static int MODEL_ID_DI_3_PHONE =                           124;
    public static int MODEL_ID_DI_4_PHONE =                           125;
    public static int MODEL_ID_DI_5_PHONE =                           126;
    public static int MODEL_ID_SSM_PHONE =                            127;
    public static int MODEL_ID_KEEPALIVE_PHONE =                      128;

    /**
     * Each DELAY id is its PHONE id + 10, e.g. SSM 127 gives 137.
     */
    public static int MODEL_ID_SENSOR_MIN_DELAY =                     129;
    public static int MODEL_ID_SENSOR_MAX_DELAY =                     130;
    public static int MODEL_ID_DI_0_DELAY =                           131;
    public static int MODEL_ID_DI_1_DELAY =                           132;
    public static int MODEL_ID_DI_2_DELAY =                           133;
    public static int MODEL_ID_DI_3_DELAY =                           134;
    public static int MODEL_ID_DI_4_DELAY =                           135;
    public static int MODEL_ID_DI_5_DELAY =                           136;
    public static int MODEL_ID_SSM_DELAY =                            137;
    public static int MODEL_ID_KEEPALIVE_DELAY =                      138;


    /**
     * 161 lies between 160 and 162; the HYSTERESE ids at 139 and 140 continue straight after
     * KEEPALIVE_DELAY at 138.
     */
    public static int MODEL_ID_EEPROM_CHECK =                     161;
    public static int MODEL_ID_SENSOR_MIN_HYSTERESE =                     139;
    public static int MODEL_ID_SENSOR_MAX_HYSTERESE =                     140;
    /**
     * For output n (0 to 2) the assigned-DI id is 141 + n and the inverted id 144 + n; DO_1 gives
     * 142 and 145.
     */
    public static int MODEL_ID_DO_0_ASSIGNED_DI =                      141;
    public static int MODEL_ID_DO_1_ASSIGNED_DI =                     142;
    public static int MODEL_ID_DO_2_ASSIGNED_DI =                     143;

    public static int MODEL_ID_DO_0_INVERTED =                        144;
    public static int MODEL_ID_DO_1_INVERTED =                        145;
    public static int MODEL_ID_DO_2_INVERTED =                        146;

    /**
     * 203 follows BUILD, MODELLTYP and CONDITION_FIXED at 200 to 202, declared further down.
     */
    public static int MODEL_ID_CELL_MODEM_TYP =                       203;
    /**
     * 400 to 402 and the reserved RSTR entries 403 to 411 form one unbroken run.
     */
    public static int MODEL_ID_DO_CMD_STR =                             400;
    public static int MODEL_ID_SIM_PUK =                               401;


    /**
     * Three consecutive ids, 368 to 370, in name order.
     */
    public static int MODEL_ID_CCLKTIME_0_15 =                            368;
    public static int MODEL_ID_CCLKTIME_16_31 =                           369;
    public static int MODEL_ID_CCLKTIME_32_47 =                           370;

    /**
     * 372 to 377 are consecutive, continuing after BITFIELD_2 at 371.
     */
    public static int MODEL_ID_SMS_SEND_CMS_ERROR_CODE =                   372;
    public static int MODEL_ID_RESERVIERT_RUINT16_6 =                      373;
    public static int MODEL_ID_RESERVIERT_RUINT16_7 =                      374;
    public static int MODEL_ID_RESERVIERT_RUINT16_8 =                      375;
    public static int MODEL_ID_RESERVIERT_RUINT16_9 =                      376;
    public static int MODEL_ID_RESERVIERT_RUINT17_10 =                      377;


    /**
     * 2 fills the gap between SIM_PIN at 1 and NAME at 3.
     */
    public static int MODEL_ID_SMS_SC_ADDR =         2;
    /**
     * Declared out of value order: BUILD at 200 comes after 201 and 202.
     */
    public static int MODEL_ID_MODELLTYP =        201;
    public static int MODEL_ID_CONDITION_FIXED =  202;
    public static int MODEL_ID_BUILD =            200;


    /**
     * 365 to 367 lie between 364 and 368; INPUT_OUTPUT_LEDS at 365 is declared after 366.
     */
    public static int MODEL_ID_SEND_LIVE_VALUES =                       366;
    public static int MODEL_ID_INPUT_OUTPUT_LEDS =                       365;
    public static int MODEL_ID_CONTROL_OUTPUTS =                       367;

    public static int MODEL_ID_DATETIME =    402;

    /**
     * Reserved RSTR 2 to 10 take 403 to 411; 411 is the highest id in the class.
     */
    public static int MODEL_ID_RESERVIERT_RSTR_2 =                       403;
    public static int MODEL_ID_RESERVIERT_RSTR_3 =                       404;
    public static int MODEL_ID_RESERVIERT_RSTR_4 =                       405;
    public static int MODEL_ID_RESERVIERT_RSTR_5 =                       406;
    public static int MODEL_ID_RESERVIERT_RSTR_6 =                       407;
    public static int MODEL_ID_RESERVIERT_RSTR_7 =                       408;
    public static int MODEL_ID_RESERVIERT_RSTR_8 =                       409;
    public static int MODEL_ID_RESERVIERT_RSTR_9 =                       410;
    public static int MODEL_ID_RESERVIERT_RSTR_10 =                      411;

}
