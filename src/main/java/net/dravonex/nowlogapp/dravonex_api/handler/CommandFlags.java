/*
 * Defines constants for issuing commands: int request codes, which CommandHandler stores as the
 * selected command, and four-byte frames. Each frame is four bytes. Every frame except UNIT_TYPE
 * and FIRMWARE_START starts with 0x01, 0x01 and repeats its third byte as its fourth. The request
 * codes and the frames are separate sets, and no mapping between them is defined here.
 */
package net.dravonex.nowlogapp.dravonex_api.handler;

public class CommandFlags {

    static final String TAG = "SERVICE_FLAG";
    /**
     * Means that no command is pending. CommandHandler starts with this value and returns to it on
     * resetCommand.
     */
    public static final int DEFAULT_REQUEST = -1;
    /**
     * Request codes 0 to 14 are distinct. CommandHandler uses them to decide which arguments to
     * keep.
     */
    public static final int SET_UNIT_REQUEST = 0;
    public static final int SET_UID_REQUEST = 1;
    public static final int SET_NAME_EXT_REQUEST = 2;
    public static final int SET_CALIBRATION_INFO_REQUEST = 3;
    public static final int GET_CALIBRATION_CERT_REQUEST = 4;
    public static final int GET_CALIBRATION_FACTORY_REQUEST = 5;
    public static final int GET_CALIBRATION_STREAM_REQUEST = 6;
    public static final int SET_FIRMWARE_UPDATE_REQUEST = 7;
    public static final int SET_TIMEOUT_STANDBY_REQUEST = 8;
    public static final int SET_TIMEOUT_SLEEP_REQUEST = 9;
    public static final int AUTO_CALIBRATION = 10;
    public static final int SET_BLE_MODE = 11;
    public static final int SET_FACTORY = 12;
    public static final int SET_LASER_ENABLE_REQUEST = 13;
    public static final int DOWNLOAD_CERT_PROCESS = 14;
    public static final byte[] GENERAL_INFO =                   {0x01, 0x01, 0x04, 0x04};
    public static final byte[] CALIBRATION_CERT_TABLE =         {0x01, 0x01, 0x17, 0x17};
    public static final byte[] CALIBRATION_CERT =               {0x01, 0x01, 0x18, 0x18};
    public static final byte[] CALIBRATION_FACTORY_TABLE =      {0x01, 0x01, 0x0F, 0x0F};
    public static final byte[] CALIBRATION_FACTORY =            {0x01, 0x01, 0x10, 0x10};
    public static final byte[] CALIBRATION_STREAM_FACTORY =     {0x01, 0x01, 0x0C, 0x0C};
    public static final byte[] CALIBRATION_STREAM_CERT =        {0x01, 0x01, 0x14, 0x14};

    public static final byte[] BLUETOOTH_NAME =                 {0x01, 0x01, 0x1A, 0x1A};
    /**
     * This frame breaks the shared pattern: its first byte is 0x02 and its last two bytes differ.
     */
    public static final byte[] UNIT_TYPE =                      {0x02, 0x01, 0x00, 0x08};
    public static final byte[] DEVICE_UID =                     {0x01, 0x01, 0x19, 0x19};
    public static final byte[] CALIBRATION_INFO_FACTORY =       {0x01, 0x01, 0x0D, 0x0D};
    public static final byte[] CALIBRATION_INFO_CERT =          {0x01, 0x01, 0x15, 0x15};
    public static final byte[] CALIBRATION_SUCCESS_FACTORY =    {0x01, 0x01, 0x0E, 0x0E};
    public static final byte[] CALIBRATION_SUCCESS_CERT =       {0x01, 0x01, 0x16, 0x16};
    /**
     * This frame also breaks the pattern, using four different bytes.
     */
    public static final byte[] FIRMWARE_START =                 {0x0A, 0x0B, 0x0C, 0x0D};
    public static final byte[] FIRMWARE_UPDATE =                {0x01, 0x01, 0x02, 0x02};
    public static final byte[] FIRMWARE_IN_PROGRESS =           {0x01, 0x01, 0x09, 0x09};
    public static final byte[] FIRMWARE_TIMEOUT =               {0x01, 0x01, 0x13, 0x13};
    public static final byte[] FIRMWARE_ERROR =                 {0x01, 0x01, 0x11, 0x11};

    public static final byte[] TIMEOUT_STANDBY_SETTINGS =       {0x01, 0x01, 0x1C, 0x1C};
    public static final byte[] TIMEOUT_SLEEP_SETTINGS =         {0x01, 0x01, 0x1B, 0x1B};
    public static final byte[] AUTO_CAL_FACT =                  {0x01, 0x01, 0x1D, 0x1D};
    public static final byte[] AUTO_CAL_CERT =                  {0x01, 0x01, 0x1E, 0x1E};
    public static final byte[] BLE_MODE =                       {0x01, 0x01, 0x1F, 0x1F};
    public static final byte[] FACTORY_RESET =                  {0x01, 0x01, 0x20, 0x20};

    public static final byte[] ENABLE_LASER =                   {0x01, 0x01, 0x21, 0x21};
}
