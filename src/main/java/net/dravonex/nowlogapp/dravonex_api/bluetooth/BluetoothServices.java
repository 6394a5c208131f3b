/*
 * Drives a request-and-reply exchange with a Bluetooth-connected device over fixed 128-byte
 * frames. runService is called with each incoming buffer and checks the command currently selected
 * in CommandHandler. It then either sends the next request frame or, when the buffer's first four
 * bytes match the expected reply, broadcasts the decoded result through LocalBroadcastManager and
 * usually resets the selected command. Request frames are built from command flags and from values
 * held in DravonexDeviceProperties, and every one goes through writeToDevice, which adds a 16-bit
 * CRC in bytes 126..127 and paces the writes. Some exchanges span several replies: calibration
 * info must be read before its table, because the point count it carries sizes the table decode,
 * and firmware is pushed one 123-byte sector per acknowledgement.
 */
package net.dravonex.nowlogapp.dravonex_api.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;

import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.dravonex_api.domain.DravonexDeviceProperties;
import net.dravonex.nowlogapp.dravonex_api.domain.StreamSample;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.utility.CustomMathUtility;

/**
 * Holds per-connection state between calls to runService: the point count from the last
 * calibration info reply, the once-per-upload flag for the firmware broadcast, and the stream
 * every frame goes to. Firmware progress itself lives in DravonexDeviceProperties.sectorRow, not
 * here.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
class BluetoothServices {
    private final Context context;
    private OutputStream outputStream;
    private final String TAG = "BLUETOOTH_SERVICES";
    /**
     * Set when the device confirms the firmware size and cleared after the first chunk
     * acknowledgement, so "uploadingDataHandFirmware" is broadcast at most once per upload start.
     */
    private boolean isUploading = false;

    /**
     * Stays -1 until a calibration info reply is decoded in broadcastResponseWithData.
     * getCalibrationTable reads this many points, so a table decoded before any info reply gives
     * an empty list.
     */
    private int numberOfCalibrationPoints = -1;

    private boolean isIrDownloaded = false;

    // number of writes since the last pause
    private static int counter = 0;

    /**
     * The context is used only to get the LocalBroadcastManager for replies; the stream receives
     * every frame built here.
     */
    BluetoothServices(Context context, OutputStream outputStream){
        this.context = context;
        this.outputStream = outputStream;
    }

    /**
     * Each case follows one pattern. If readBuffer's command word equals the reply the selected
     * request expects, the reply is broadcast and the command is usually reset. Otherwise the
     * request is sent, so any buffer that is not the awaited reply sends it again. Matching uses
     * the whole little-endian word from bytes 0..3 via getCommand, so all four bytes must agree.
     */
    void runService(final byte[] readBuffer) {
        Log.i(TAG, "RUNNING SERVICE COMMAND: " +  CommandHandler.getSelectedCommand());
        switch (CommandHandler.getSelectedCommand()) {
            case CommandFlags.SET_UNIT_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.UNIT_TYPE)) {
                    broadcastResponse("unit_broadcast");
                    CommandHandler.resetCommand();
                } else setUnitType();
                break;

            case CommandFlags.SET_UID_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.DEVICE_UID)) {
                    broadcastResponse("uid_broadcast");
                    CommandHandler.resetCommand();
                } else setUid();
                break;

            case CommandFlags.SET_NAME_EXT_REQUEST: // bluetooth name
                if (getCommand(readBuffer) == getCommand(CommandFlags.BLUETOOTH_NAME)) {
                    broadcastResponse("bluetooth_name_broadcast");
                    CommandHandler.resetCommand();
                } else setBluetoothName();
                break;

            // A calibration upload takes three steps: the details frame goes first, the device's
            // CALIBRATION_INFO echo triggers the point values, and the CALIBRATION_SUCCESS echo
            // ends the exchange with calibrationTableLoaded.
            case CommandFlags.SET_CALIBRATION_INFO_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_INFO_FACTORY) ||
                        getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_INFO_CERT)) {
                    sendTableValues();
                } else if (getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_SUCCESS_FACTORY) ||
                        getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_SUCCESS_CERT)){
                    broadcastResponse("calibrationTableLoaded");
                    CommandHandler.resetCommand();
                } else {
                    sendTableDetails();
                }
                break;

            // Reading a calibration takes two replies in a fixed order. The TABLE reply carries
            // the info whose point count is stored in numberOfCalibrationPoints; only then is
            // CALIBRATION_CERT requested, and its reply is decoded as the point table using that
            // count. The info goes out as calibration_cert_broadcast and the points as
            // calibration_cert_table_broadcast.
            case CommandFlags.GET_CALIBRATION_CERT_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_CERT_TABLE)) {
                    broadcastResponseWithData("calibration_cert_broadcast", readBuffer);
                    sendSignal(CommandFlags.CALIBRATION_CERT);
                } else {
                    if (getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_CERT)) {
                        broadcastResponseWithData("calibration_cert_table_broadcast", readBuffer);
                        CommandHandler.resetCommand();
                    } else {
                        sendSignalWithSensorType(CommandFlags.CALIBRATION_CERT_TABLE);
                    }
                }

                break;

            // Same two-step order as the certificate read, using the factory flags and broadcast
            // names.
            case CommandFlags.GET_CALIBRATION_FACTORY_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_FACTORY_TABLE)) {
                    broadcastResponseWithData("calibration_fact_broadcast", readBuffer);
                    sendSignal(CommandFlags.CALIBRATION_FACTORY);
                } else {
                    if (getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_FACTORY)) {
                        broadcastResponseWithData("calibration_fact_table_broadcast", readBuffer);
                        CommandHandler.resetCommand();
                    } else {
                        sendSignalWithSensorType(CommandFlags.CALIBRATION_FACTORY_TABLE);
                    }
                }
                break;

            // No branch resets the command, so each sample reply is broadcast and the stream
            // request is sent again at once, until the selected command is changed elsewhere.
            // Factory samples also go out as calibration_cert_stream_broadcast, and when neither
            // calibration mode is set no request is sent.
            case CommandFlags.GET_CALIBRATION_STREAM_REQUEST: // manual calibration stream
                if (getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_STREAM_FACTORY) ||
                        getCommand(readBuffer) == getCommand(CommandFlags.CALIBRATION_STREAM_CERT)) {
                    broadcastResponseWithData("calibration_cert_stream_broadcast", readBuffer);
                    if (DravonexDeviceProperties.isFactoryCalibration()) {            //factory
                        sendSignalWithSensorType(CommandFlags.CALIBRATION_STREAM_FACTORY);
                    } else {            //cert
                        if (DravonexDeviceProperties.isCertCalibration()) {
                            sendSignalWithSensorType(CommandFlags.CALIBRATION_STREAM_CERT);
                        }
                    }
                } else {
                    if (DravonexDeviceProperties.isFactoryCalibration()) {            //factory
                        sendSignalWithSensorType(CommandFlags.CALIBRATION_STREAM_FACTORY);
                    } else {            //cert
                        if (DravonexDeviceProperties.isCertCalibration()) {
                            sendSignalWithSensorType(CommandFlags.CALIBRATION_STREAM_CERT);
                        }
                    }
                }
                break;

            // The upload runs in this order: the size is sent with FIRMWARE_START; a
            // FIRMWARE_UPDATE reply whose 24-bit size matches starts chunk 0; each
            // FIRMWARE_IN_PROGRESS reply whose row equals sectorRow moves on to the next chunk; a
            // reply whose row equals numberOfSectors finishes. A reply carrying any other row
            // sends nothing.
            case CommandFlags.SET_FIRMWARE_UPDATE_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.FIRMWARE_UPDATE)) { //reply firmware size
                    //if correct size then send chunk
                    if (isFirmwareSizeReceived(readBuffer)) {
                        isUploading = true;
                        // Chunk 0 is sent by literal index, but its acknowledgement is compared
                        // with DravonexDeviceProperties.sectorRow, so that field must already be 0
                        // here.
                        sendFirmwareByteChunks(0);
                    }
                } else if (getCommand(readBuffer) == getCommand(CommandFlags.FIRMWARE_IN_PROGRESS)) { //sending firmware chunks
                    // This is checked before the chunk match, so a row equal to numberOfSectors
                    // completes the upload whatever sectorRow holds.
                    if (isLastSector(readBuffer)) {                                                    //last sector chunk received broadcast successful firmware update
                        CommandHandler.resetCommand();
                        broadcastFirmwareUploadComplete();
                    } else {
                        if (isChunkReceived(readBuffer)) {
                            //if the upload is just starting, broadcast a message to convey this state.
                            if (DravonexDeviceProperties.sectorRow < 1) {
                                if (isUploading) {
                                    broadcastResponse("uploadingDataHandFirmware");
                                    isUploading = false;
                                }
                            }
                            // Example: with sectorRow at 5, a reply carrying row 5 raises it to 6
                            // and chunk 6 is sent.
                            DravonexDeviceProperties.sectorRow++;
                            sendFirmwareByteChunks(DravonexDeviceProperties.sectorRow);
                        }
                    }
                } else if (getCommand(readBuffer) == getCommand(CommandFlags.FIRMWARE_TIMEOUT)) {
                    // A timeout only broadcasts; the command stays selected and nothing is sent
                    // again.
                    broadcastResponse("firmware_timeout_broadcast");
                } else if (getCommand(readBuffer) == getCommand(CommandFlags.FIRMWARE_ERROR)) {
                    //resending chunk
                    sendFirmwareByteChunks(DravonexDeviceProperties.sectorRow);
                } else {
                    sendFirmwareUpdateSignal();
                }

                break;

            case CommandFlags.SET_TIMEOUT_STANDBY_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.TIMEOUT_STANDBY_SETTINGS)) {
                    broadcastResponse("timeout_standby_broadcast");
                    CommandHandler.resetCommand();
                } else {
                    sendTimeoutStandby();
                }
                break;

            case CommandFlags.SET_TIMEOUT_SLEEP_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.TIMEOUT_SLEEP_SETTINGS)) {
                    broadcastResponse("timeout_sleep_broadcast");
                    CommandHandler.resetCommand();
                } else {
                    sendTimeoutSleep();
                }
                break;

            // As in the stream case, the command is never reset here, so each auto-calibration
            // sample prompts the next request. With neither calibration mode set, nothing is
            // broadcast or sent.
            case CommandFlags.AUTO_CALIBRATION:
                if (getCommand(readBuffer) == getCommand(CommandFlags.AUTO_CAL_CERT) ||
                        getCommand(readBuffer) == getCommand(CommandFlags.AUTO_CAL_FACT)) {
                    //broadcast
                    if (DravonexDeviceProperties.isFactoryCalibration()) {            //factory
                        broadcastResponseWithData("calibration_fact_auto_stream_broadcast", readBuffer);
                        sendSignal(CommandFlags.AUTO_CAL_FACT);
                    } else {            //cert
                        if (DravonexDeviceProperties.isCertCalibration()) {
                            broadcastResponseWithData("calibration_cert_auto_stream_broadcast", readBuffer);
                            sendSignal(CommandFlags.AUTO_CAL_CERT);
                        }
                    }
                } else {
                    if (DravonexDeviceProperties.isFactoryCalibration()) {            //factory
                        sendSignal(CommandFlags.AUTO_CAL_FACT);
                    } else {            //cert
                        if (DravonexDeviceProperties.isCertCalibration()) {
                            sendSignal(CommandFlags.AUTO_CAL_CERT);
                        }
                    }
                }
                break;


            case CommandFlags.SET_BLE_MODE:
                if (getCommand(readBuffer) == getCommand(CommandFlags.BLE_MODE)) {
                    broadcastResponse("ble_mode_broadcast");
                    CommandHandler.resetCommand();
                } else {
                    sendSignal(CommandFlags.BLE_MODE);
                }
                break;

            case CommandFlags.SET_FACTORY: // factory reset
                if (getCommand(readBuffer) == getCommand(CommandFlags.FACTORY_RESET)) {
                    broadcastResponse("factory_reset_broadcast");
                    CommandHandler.resetCommand();
                } else {
                    sendSignal(CommandFlags.FACTORY_RESET);
                }
                break;

            case CommandFlags.SET_LASER_ENABLE_REQUEST:
                if (getCommand(readBuffer) == getCommand(CommandFlags.ENABLE_LASER)){
                    broadcastResponse("enable_laser_broadcast");
                    CommandHandler.resetCommand();
                } else {
                    setEnableLaser();
                }
                break;

            // Any other selected command falls back to a general info exchange, and the command is
            // reset in both branches.
            default:
                Log.i(TAG,"DEFAULT VALUES");
                //handles simple incoming commands
                if (getCommand(readBuffer) == getCommand(CommandFlags.GENERAL_INFO)) {
                    broadcastResponseWithData("datahand_general_broadcast", readBuffer);
                } else {
                    Log.i(TAG,"SENDING GENERAL INFO SIGNAL");
                    sendSignal(CommandFlags.GENERAL_INFO);
                }
                CommandHandler.resetCommand();
                break;
        }

    }

    /**
     * Builds a 128-byte frame with the command's first four bytes and the sensor type at byte 4,
     * keeping only its low 8 bits. All other bytes stay 0 until writeToDevice adds the checksum.
     */
    private void sendSignalWithSensorType(byte[] command){
        byte[] signal = new byte[128];
        signal[0] = command[0];
        signal[1] = command[1];
        signal[2] = command[2];
        signal[3] = command[3];
        signal[4] = (byte) DravonexDeviceProperties.getSensorType();

        writeToDevice(signal);
    }

    /**
     * Same frame as sendSignalWithSensorType but with byte 4 left at 0; command must hold at least
     * four bytes.
     */
    private void sendSignal(byte[] command){
        byte[] signal = new byte[128];
        signal[0] = command[0];
        signal[1] = command[1];
        signal[2] = command[2];
        signal[3] = command[3];

        writeToDevice(signal);
    }

    /**
     * Sends the header of a calibration upload: sensor type at byte 4, operator name at 5..68,
     * upload time at 69..72 and the number of table rows at 73. If neither calibration mode is
     * set, bytes 2 and 3 stay 0.
     */
    private void sendTableDetails(){
        byte[] tableDetailsBytes = new byte[128];
        tableDetailsBytes[0] = 0x01;
        tableDetailsBytes[1] = 0x01;

        if (DravonexDeviceProperties.isFactoryCalibration()) {
            tableDetailsBytes[2] = CommandFlags.CALIBRATION_INFO_FACTORY[2];
            tableDetailsBytes[3] = CommandFlags.CALIBRATION_INFO_FACTORY[3];
        } else if (DravonexDeviceProperties.isCertCalibration()) {
            tableDetailsBytes[2] = CommandFlags.CALIBRATION_INFO_CERT[2];
            tableDetailsBytes[3] = CommandFlags.CALIBRATION_INFO_CERT[3];
        }

        tableDetailsBytes[4] = (byte) DravonexDeviceProperties.getCalibrationInfo().getSensor_type();
        // The row count is cast to one byte, so counts above 255 wrap; 256 is sent as 0.
        tableDetailsBytes[73] = (byte) DravonexDeviceProperties.getCalibrationTable().size();

        int offset = 5;

        // The operator name fills bytes 5..68; a longer name is cut there, before the timestamp
        // at 69..72.
        byte[] byteNames = DravonexDeviceProperties.getCalibrationInfo().getOperator_name().getBytes();

        for(byte b : byteNames){
            if (offset == 69) break;
            tableDetailsBytes[offset] = b;
            offset++;
        }

        // Unix time in seconds, written least significant byte first; only the low 32 bits fit.
        // Example: 0x12345678 becomes 78 56 34 12 in bytes 69..72.
        long dateTime = Calendar.getInstance().getTimeInMillis()/1000;  //seconds

        tableDetailsBytes[69] = (byte) (dateTime & 0xFF);
        tableDetailsBytes[70] = (byte) ((dateTime >> 8)& 0xFF);
        tableDetailsBytes[71] = (byte) ((dateTime >> 16)& 0xFF);
        tableDetailsBytes[72] = (byte) ((dateTime >> 24)& 0xFF);

        writeToDevice(tableDetailsBytes);
    }

    /**
     * Unit 1 sends 0x11 and unit 2 sends 0x12 at byte 78; any other unit leaves that byte 0.
     */
    private void setUnitType() {
        byte[] sendNewUnitType = new byte[128];

        sendNewUnitType[0] = CommandFlags.UNIT_TYPE[0];
        sendNewUnitType[1] = CommandFlags.UNIT_TYPE[1];
        sendNewUnitType[2] = CommandFlags.UNIT_TYPE[2];
        sendNewUnitType[3] = CommandFlags.UNIT_TYPE[3];

        if(DravonexDeviceProperties.getUnitType() == 1) {
            sendNewUnitType[78] = 0x11;
        }else if(DravonexDeviceProperties.getUnitType() == 2){
            sendNewUnitType[78] = 0x12;
        }
        writeToDevice(sendNewUnitType);
    }

    private void setEnableLaser() {
        byte[] sendEnableLaser = new byte[128];

        sendEnableLaser[0] = CommandFlags.ENABLE_LASER[0];
        sendEnableLaser[1] = CommandFlags.ENABLE_LASER[1];
        sendEnableLaser[2] = CommandFlags.ENABLE_LASER[2];
        sendEnableLaser[3] = CommandFlags.ENABLE_LASER[3];

        // This sends the requested laser state, so 1 requests enable (0x01) and 0 requests
        // disable; other values send 0.
        if (DravonexDeviceProperties.getLaserEnable() == 0) {
            sendEnableLaser[4] = 0x00;
        } else if (DravonexDeviceProperties.getLaserEnable() == 1) {
            sendEnableLaser[4] = 0x01;
        }

        writeToDevice(sendEnableLaser);
    }

    /**
     * The name's bytes in the platform default charset go to 4..35. Names over 32 bytes are cut,
     * and shorter ones leave the remaining bytes at 0 from the fresh array.
     */
    private void setBluetoothName(){
        byte[] sendNameExt = new byte[128];

        sendNameExt[0] = CommandFlags.BLUETOOTH_NAME[0];
        sendNameExt[1] = CommandFlags.BLUETOOTH_NAME[1];
        sendNameExt[2] = CommandFlags.BLUETOOTH_NAME[2];
        sendNameExt[3] = CommandFlags.BLUETOOTH_NAME[3];

        byte[] bytesNameExt = DravonexDeviceProperties.getBluetoothName().getBytes();
        int nameLength = bytesNameExt.length;

        if (nameLength > 32) nameLength = 32;

        System.arraycopy(bytesNameExt, 0, sendNameExt, 4, nameLength);

        writeToDevice(sendNameExt);

    }

    /**
     * Sends an intent with no extras, whose action is the given name, to receivers in this app
     * only.
     */
    private void broadcastResponse(String broadcaster){
        Intent msgIntent = new Intent(broadcaster);
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }

    /**
     * Decodes readbuff according to the broadcast name and attaches it under a matching extra key;
     * a name with no case here is still broadcast, without data. The two info cases also store the
     * reply's point count, which a later table decode depends on.
     */
    private void broadcastResponseWithData(String broadcaster, byte[] readbuff){
        Intent msgIntent = new Intent(broadcaster);
        CalibrationInfo calibrationInfo = null;
        switch (broadcaster){
            case "datahand_general_broadcast":
                DatahandGeneralInfo datahandGeneralInfo = new DatahandGeneralInfo(readbuff);
                msgIntent.putExtra("datahand_general_data", datahandGeneralInfo);
                break;
            case "calibration_cert_broadcast":
                calibrationInfo = new CalibrationInfo(readbuff);
                numberOfCalibrationPoints = calibrationInfo.getNumber_of_points();
                msgIntent.putExtra("calibration_cert_data", calibrationInfo);

                break;
            case "calibration_fact_broadcast":
                calibrationInfo = new CalibrationInfo(readbuff);
                numberOfCalibrationPoints = calibrationInfo.getNumber_of_points();

                msgIntent.putExtra("calibration_fact_data", calibrationInfo);
                break;
            case "calibration_cert_table_broadcast":
                msgIntent.putExtra("calibration_cert_table_data", getCalibrationTable(readbuff));
                break;
            case "calibration_fact_table_broadcast":
                msgIntent.putExtra("calibration_fact_table_data", getCalibrationTable(readbuff));
                break;
            case "calibration_cert_stream_broadcast":
                // The temperature is rounded through CustomMathUtility.decimalFormat and parsed
                // back to a double before it is attached.
                StreamSample streamSample = new StreamSample(getSensorType(readbuff),
                        Double.valueOf(CustomMathUtility.decimalFormat.format(getTempReading(readbuff))));
                msgIntent.putExtra("calibration_cert_stream_data", streamSample);
                break;
            case "calibration_cert_auto_stream_broadcast":
                msgIntent.putExtra("calibration_cert_auto_stream_data", new StreamSample(getSensorType(readbuff),
                        Double.valueOf(CustomMathUtility.decimalFormat.format(getTempReading(readbuff))),
                        Double.valueOf(CustomMathUtility.decimalFormat.format(getReferenceTempReading(readbuff)))));
                break;
            case "calibration_fact_auto_stream_broadcast":
                msgIntent.putExtra("calibration_fact_auto_stream_data", new StreamSample(getSensorType(readbuff),
                        Double.valueOf(CustomMathUtility.decimalFormat.format(getTempReading(readbuff))),
                        Double.valueOf(CustomMathUtility.decimalFormat.format(getReferenceTempReading(readbuff)))));
                break;
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }

    /**
     * Point i's device value is the big-endian float at 5+4i and its reference value the one at
     * 45+4i, the same layout sendTableValues writes. Example: with 3 points, device values come
     * from 5..16 and reference values from 45..56. The length check on the reference offset also
     * covers the device offset, which is always lower.
     */
    private ArrayList<CalibrationTable> getCalibrationTable(byte[] readbuff){
        ArrayList<CalibrationTable> calibrationTables = new ArrayList<>();
        int datapoint_counter = 5;
        int instrument_counter = 45;

        for (int i = 0; i < numberOfCalibrationPoints && instrument_counter + 4 <= readbuff.length; i++) {
            CalibrationTable table = new CalibrationTable();

            byte[] instrumentHolder = new byte[4];
            byte[] datapointHolder = new byte[4];

            for (int j = 0; j < 4; j++) {
                datapointHolder[j] = readbuff[datapoint_counter];
                instrumentHolder[j] = readbuff[instrument_counter];
                datapoint_counter++;
                instrument_counter++;
            }

            table.setReferenceInstrumentValue(ByteBuffer.wrap(instrumentHolder).getFloat());
            table.setDataHandValue(ByteBuffer.wrap(datapointHolder).getFloat());

            calibrationTables.add(table);
        }
        return calibrationTables;
    }

    /**
     * Writes each row's device value and reference value as big-endian floats at 5+4i and 45+4i,
     * under the success command bytes. Device values fill 5..44 and reference values start at 45,
     * so the layout holds ten rows before one region runs into the other.
     */
    private void sendTableValues(){
        int streamCounter = 5;
        int instrumentCounter = 45;

        byte[] tableValueBytes = new byte[128];
        tableValueBytes[0] = 0x01;
        tableValueBytes[1] = 0x01;

        if(DravonexDeviceProperties.isFactoryCalibration()){
            // The values go out under the calibration success command (14 or 22), whose echo
            // ends the upload in runService.
            tableValueBytes[2] = CommandFlags.CALIBRATION_SUCCESS_FACTORY[2];
            tableValueBytes[3] = CommandFlags.CALIBRATION_SUCCESS_FACTORY[3];
        }else if(DravonexDeviceProperties.isCertCalibration()){
            tableValueBytes[2] = CommandFlags.CALIBRATION_SUCCESS_CERT[2];
            tableValueBytes[3] = CommandFlags.CALIBRATION_SUCCESS_CERT[3];
        }

        tableValueBytes[4] = (byte)DravonexDeviceProperties.getCalibrationInfo().getSensor_type();
        Log.i(TAG, "SENSOR TYPE: " + DravonexDeviceProperties.getCalibrationInfo().getSensor_type());
        ArrayList<CalibrationTable> calibrationTables = DravonexDeviceProperties.getCalibrationTable();
        
        ByteBuffer byteBuffer;
        byte[] bytes;
        byte[] instrumentValue;

        for(CalibrationTable table:calibrationTables){
            Log.i(TAG, "TABLE: " + table.toString());
            // values are written in big endian form
            byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);

            // Each float goes out most significant byte first: 1.0f becomes 3F 80 00 00.
            for(byte b : ByteBuffer.allocate(4).putFloat(table.getDataHandValue()).array()){
                byteBuffer.put(b);
            }

            bytes = byteBuffer.array();

            byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.BIG_ENDIAN);

            for(byte b : ByteBuffer.allocate(4).putFloat(table.getReferenceInstrumentValue()).array()){
                byteBuffer.put(b);
            }

            instrumentValue = byteBuffer.array();

            for(int i = 0; i < 4; i++){
                tableValueBytes[streamCounter + i] = bytes[i];
                tableValueBytes[instrumentCounter + i] = instrumentValue[i];
            }
            streamCounter += 4;
            instrumentCounter += 4;
        }
        writeToDevice(tableValueBytes);
    }

    /**
     * Writes the UID as four little-endian bytes at 4..7; for example 0x01020304 is sent as 04 03
     * 02 01.
     */
    private void setUid(){
        byte[] sendNewUID = new byte[128];

        sendNewUID[0] = CommandFlags.DEVICE_UID[0];
        sendNewUID[1] = CommandFlags.DEVICE_UID[1];
        sendNewUID[2] = CommandFlags.DEVICE_UID[2];
        sendNewUID[3] = CommandFlags.DEVICE_UID[3];


        sendNewUID[4] = (byte) (DravonexDeviceProperties.getUid() & 0xFF);
        sendNewUID[5] = (byte)((DravonexDeviceProperties.getUid() >> 8)& 0xFF);
        sendNewUID[6] = (byte)((DravonexDeviceProperties.getUid() >> 16)& 0xFF);
        sendNewUID[7] = (byte)((DravonexDeviceProperties.getUid() >> 24)& 0xFF);

        writeToDevice(sendNewUID);
    }

    /**
     * The standby timeout goes out as a 32-bit little-endian value at bytes 4..7; sendTimeoutSleep
     * uses the same layout for the sleep timeout.
     */
    private void sendTimeoutStandby(){
        byte[] timeoutSettings = new byte[128];
        timeoutSettings[0] = CommandFlags.TIMEOUT_STANDBY_SETTINGS[0];
        timeoutSettings[1] = CommandFlags.TIMEOUT_STANDBY_SETTINGS[1];
        timeoutSettings[2] = CommandFlags.TIMEOUT_STANDBY_SETTINGS[2];
        timeoutSettings[3] = CommandFlags.TIMEOUT_STANDBY_SETTINGS[3];

        timeoutSettings[4] = (byte) (DravonexDeviceProperties.getTimeoutStandby() & 0xFF);
        timeoutSettings[5] = (byte) ((DravonexDeviceProperties.getTimeoutStandby() >> 8)& 0xFF);
        timeoutSettings[6] = (byte) ((DravonexDeviceProperties.getTimeoutStandby() >> 16)& 0xFF);
        timeoutSettings[7] = (byte) ((DravonexDeviceProperties.getTimeoutStandby() >> 24)& 0xFF);

        writeToDevice(timeoutSettings);
    }

    private void sendTimeoutSleep(){
        byte[] timeoutSettings = new byte[128];
        timeoutSettings[0] = CommandFlags.TIMEOUT_SLEEP_SETTINGS[0];
        timeoutSettings[1] = CommandFlags.TIMEOUT_SLEEP_SETTINGS[1];
        timeoutSettings[2] = CommandFlags.TIMEOUT_SLEEP_SETTINGS[2];
        timeoutSettings[3] = CommandFlags.TIMEOUT_SLEEP_SETTINGS[3];

        timeoutSettings[4] = (byte) (DravonexDeviceProperties.getTimeoutSleep() & 0xFF);
        timeoutSettings[5] = (byte) ((DravonexDeviceProperties.getTimeoutSleep() >> 8)& 0xFF);
        timeoutSettings[6] = (byte) ((DravonexDeviceProperties.getTimeoutSleep() >> 16)& 0xFF);
        timeoutSettings[7] = (byte) ((DravonexDeviceProperties.getTimeoutSleep() >> 24)& 0xFF);

        writeToDevice(timeoutSettings);
    }

    /**
     * Starts an upload by sending the firmware size as three little-endian bytes at 4..6, which
     * isFirmwareSizeReceived later expects the device to echo. Example: 0x012345 goes out as 45 23
     * 01.
     */
    private void sendFirmwareUpdateSignal(){
        byte[] firmwareUpdateSignal = new byte[128];

        firmwareUpdateSignal[0] = CommandFlags.FIRMWARE_START[0];
        firmwareUpdateSignal[1] = CommandFlags.FIRMWARE_START[1];
        firmwareUpdateSignal[2] = CommandFlags.FIRMWARE_START[2];
        firmwareUpdateSignal[3] = CommandFlags.FIRMWARE_START[3];

        firmwareUpdateSignal[4] = (byte)(DravonexDeviceProperties.firmwareSize & 0xFF);
        firmwareUpdateSignal[5] = (byte)((DravonexDeviceProperties.firmwareSize & 0xFF00) >> 8);
        firmwareUpdateSignal[6] = (byte)((DravonexDeviceProperties.firmwareSize & 0xFF0000) >> 16);

        writeToDevice(firmwareUpdateSignal);
    }

    /**
     * Each chunk frame starts with 0xCD, carries 123 bytes of row sectorRow at 1..123 and the row
     * number as two little-endian bytes at 124..125, so row 300 is sent as 2C 01. The source row
     * must hold at least 123 bytes or the copy throws.
     */
    private void sendFirmwareByteChunks(int sectorRow){
        byte[] firmwareBytes = new byte[128];

        firmwareBytes[0] = (byte) 0xCD;
        System.arraycopy(DravonexDeviceProperties.firmwareByteToSend[sectorRow],
                0, firmwareBytes, 1, 123);

        firmwareBytes[124] = (byte)(sectorRow & 0xFF);
        firmwareBytes[125] = (byte)((sectorRow & 0xFF00) >> 8);

        writeToDevice(firmwareBytes);
    }

    /**
     * Broadcast once the device reports the last sector; runService has already reset the command
     * by then.
     */
    private void broadcastFirmwareUploadComplete(){
        Intent msgIntent = new Intent("uploadedDataHandFirmware");
        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
    }

    /**
     * Writes the checksum into bytes 126..127 of the caller's own array, so data must be at least
     * 128 bytes long and is changed in place. An IOException or InterruptedException is only
     * logged, and the frame is dropped without a retry or any signal to the caller; an interrupt
     * during the pause also drops that frame.
     */
    private void writeToDevice(byte[] data){
        try {
            int checkSum = computeChecksum(data);
            // Checksum is stored low byte first: 0xBEEF becomes EF at 126 and BE at 127.
            data[126] = (byte)(checkSum & 0xFF);
            data[127] = (byte)((checkSum & 0xFF00) >> 8);

            // pause for 500 ms after every 10 writes
            if (counter >= 10){
                counter = 0;
                Thread.sleep(500);
            } else{
                counter++;
            }

            // Logs the whole frame as bracketed two-digit hex bytes before it is written.
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append("[");
                sb.append(String.format("%02X", b));
                sb.append("]");
            }
            Log.i(TAG, sb.toString());
            // Always writes exactly the first 128 bytes of the array.
            outputStream.write(data, 0, 128);
        } catch (IOException | InterruptedException e) {
            Log.i(TAG,"MESSAGE: " + e.getLocalizedMessage());
        }
    }

    //check if firmware size is received properly
    private boolean isFirmwareSizeReceived(byte[] rawCommand){
        // Rebuilds the size from bytes 4..6, low byte first, mirroring sendFirmwareUpdateSignal;
        // byte 7 is not read.
        int firmwareSize =((rawCommand[6] & 0xFF) << 16) +
                ((rawCommand[5] & 0xFF) << 8) +
                (rawCommand[4] & 0xFF);
        return firmwareSize == DravonexDeviceProperties.firmwareSize;
    }

    private boolean isLastSector(byte[] rawCommand){
        // Reads the acknowledged row from bytes 4..5, low byte first, the same way isChunkReceived
        // does.
        long sectorRow = ((rawCommand[5] & 0xFF) << 8) +
                (rawCommand[4] & 0xFF);
        return sectorRow == DravonexDeviceProperties.numberOfSectors;
    }

    //check if the chunk received is correct
    private boolean isChunkReceived(byte[] rawCommand){

        // Example: bytes 05 00 at 4..5 give row 5, which is accepted only while sectorRow is 5.
        long sectorRow = ((rawCommand[5] & 0xFF) << 8) +
                (rawCommand[4] & 0xFF);

        return sectorRow == DravonexDeviceProperties.sectorRow;
    }

    //get temp reading from sensor
    private double getTempReading(byte[] readBuffer){
        // Bytes 54..57 form a little-endian int that is divided by 100000 and then lowered by 300:
        // a raw 32500000 gives 325 - 300 = 25.0. Raw words of 0x80000000 and above come out
        // negative through int overflow.
        int temp =((readBuffer[57] & 0xFF) << 24) +
                ((readBuffer[56] & 0xFF) << 16) +
                ((readBuffer[55] & 0xFF) << 8) +
                (readBuffer[54] & 0xFF);
        return temp/(double)100000 - 300;
    }

    private double getReferenceTempReading(byte[] buffer){
        // Same encoding as getTempReading, read from bytes 58..61.
        int internalTemp =((buffer[61] & 0xFF) << 24) +
                ((buffer[60] & 0xFF) << 16) +
                ((buffer[59] & 0xFF) << 8) +
                (buffer[58] & 0xFF);
        return internalTemp/(double)100000 - 300;
    }

    private int getSensorType(byte[] buffer){
        // Byte 7 is sign-extended, so values 0x80..0xFF come back negative; 0xFF gives -1.
        return buffer[7];
    }

    //get command reading from device
    private int getCommand(byte[] rawCommand){
        // Packs bytes 0..3 little-endian into one int, so bytes AA BB CC DD give 0xDDCCBBAA.
        // runService compares these words, not the arrays.
        return ((rawCommand[3] & 0xFF) << 24) +
                ((rawCommand[2] & 0xFF) << 16) +
                ((rawCommand[1] & 0xFF) << 8) +
                (rawCommand[0] & 0xFF);
    }

    /**
     * Runs the CRC over bytes 0..125 from a start value of 0 and complements the result, keeping
     * 16 bits. The last two bytes are left out because they hold the checksum itself.
     */
    private int computeChecksum(byte[] data){
        char crc = 0;
        for(int i = 0; i<126; i++){
            crc = calculateCRC(data[i], crc);
        }
        return ~crc & 0xFFFF;
    }

    /**
     * Processes the low 8 bits of data, least significant bit first, shifting the CRC right once
     * per bit and xoring in 0xA001 when the outgoing CRC bit differs from the data bit. Sign
     * extension of a negative byte has no effect, since only bits 0..7 are ever tested.
     */
    private char calculateCRC(int data, char previousCRC){
        char wCRCin = previousCRC;
        char wData = (char)data;
        int wCPoly = 0xA001;
        for (int j = 0; j < 8; j++){
            // Only bit 15 of feedbackBit is ever tested, so any nonzero low bit of CRC xor data
            // triggers the polynomial after the shift.
            int feedbackBit = (wCRCin ^ wData) & 0x0001;
            feedbackBit = feedbackBit << 15;
            wCRCin = (char) (wCRCin >> 1);
            wData = (char) (wData >> 1);
            if (feedbackBit != 0) wCRCin = (char) (wCRCin ^ wCPoly);
        }
        return wCRCin;
    }

}
