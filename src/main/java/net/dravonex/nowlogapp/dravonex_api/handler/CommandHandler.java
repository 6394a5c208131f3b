/*
 * Records which request is pending and stores its arguments in DravonexDeviceProperties. Every
 * issueCommand overload selects the request first, whatever its type. It then copies the arguments
 * only when the type is one that overload handles; otherwise the arguments are dropped but the
 * command stays selected. Consumers read getSelectedCommand and clear it with resetCommand. All
 * state is static and unsynchronized.
 */
package net.dravonex.nowlogapp.dravonex_api.handler;

import java.util.ArrayList;

import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.dravonex_api.domain.DravonexDeviceProperties;

import static net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags.*;

public class CommandHandler {

    private static final String TAG = "COMMAND_HANDLER";
    /**
     * Holds the pending request code. A new issueCommand overwrites it without checking for an
     * earlier one.
     */
    private static int selectedCommand = DEFAULT_REQUEST;

    public static void issueCommand(int requestType) {
        CommandHandler.setSelectedCommand(requestType);
    }

    public static void issueCommand(int requestType, String info) {
        CommandHandler.setSelectedCommand(requestType);
        // Only a name request keeps the string.
        if(requestType == SET_NAME_EXT_REQUEST) {
            DravonexDeviceProperties.setBluetoothName(info);
        }
    }

    /**
     * Issue Command
     * @param requestType
     * @param info : it is the unitType field or feature field
     */
    public static void issueCommand(int requestType, int info) {
        // The meaning of info depends on the type. For example, issueCommand(SET_UNIT_REQUEST, 2)
        // stores unit type 2. Both calibration GET requests store a sensor type, and
        // AUTO_CALIBRATION stores a calibration type.
        CommandHandler.setSelectedCommand(requestType);
        if (requestType == SET_UID_REQUEST) {
            DravonexDeviceProperties.setUid(info);
        } else if (requestType == SET_UNIT_REQUEST) {
            DravonexDeviceProperties.setUnitType(info);
        } else if (requestType == SET_TIMEOUT_STANDBY_REQUEST) {
            DravonexDeviceProperties.setTimeoutStandby(info);
        } else if (requestType == SET_TIMEOUT_SLEEP_REQUEST) {
            DravonexDeviceProperties.setTimeoutSleep(info);
        } else if (requestType == AUTO_CALIBRATION) {
            DravonexDeviceProperties.setCalibrationType(info);
        } else if (requestType == GET_CALIBRATION_CERT_REQUEST) {
            DravonexDeviceProperties.setSensorType(info);
        } else if (requestType == GET_CALIBRATION_FACTORY_REQUEST) {
            DravonexDeviceProperties.setSensorType(info);
        } else if (requestType == SET_LASER_ENABLE_REQUEST) {
            DravonexDeviceProperties.setLaserEnable(info);
        } else if (requestType == DOWNLOAD_CERT_PROCESS) {
            DravonexDeviceProperties.setDatahandType(info);
        }
    }

    public static void issueCommand(int requestType, int info, int sensorType) {
        CommandHandler.setSelectedCommand(requestType);
        // Here info becomes the calibration type and sensorType is stored separately.
        if (requestType == GET_CALIBRATION_STREAM_REQUEST) {
            DravonexDeviceProperties.setSensorType(sensorType);
            DravonexDeviceProperties.setCalibrationType(info);
        }
    }

    public static void issueCommand(int requestType, long firmwareSize, byte[] firmwareBytes) {
        CommandHandler.setSelectedCommand(requestType);
        if (requestType == SET_FIRMWARE_UPDATE_REQUEST) {
            // Clears any previous upload first, then runs the preparation steps in the order the
            // properties class requires.
            DravonexDeviceProperties.resetFirmwareBluetoothSession();
            // The String round trip throws NumberFormatException for sizes outside the int range.
            // For example, 500L becomes 500.
            DravonexDeviceProperties.setFirmwareSize(Integer.parseInt(String.valueOf(firmwareSize)));
            DravonexDeviceProperties.setFirmwareBytes(firmwareBytes);
            DravonexDeviceProperties.setNumberOfSectors();
            DravonexDeviceProperties.setFirmwareSizeRemainder();
            DravonexDeviceProperties.createSectorArray();
        }
    }

    public static void issueCommand(int requestType, CalibrationInfo calibrationInfo, int calibrationType, ArrayList<CalibrationTable> calibrationTable) {
        CommandHandler.setSelectedCommand(requestType);
        // The three values are stored together, so a consumer reads a matching info, table and
        // type.
        if (requestType == SET_CALIBRATION_INFO_REQUEST) {
            DravonexDeviceProperties.setCalibrationInfo(calibrationInfo);
            DravonexDeviceProperties.setCalibrationTable(calibrationTable);
            DravonexDeviceProperties.setCalibrationType(calibrationType);
        }
    }

    public static void resetCommand() {
        selectedCommand = DEFAULT_REQUEST;
    }

    private static void setSelectedCommand(int requestType) {
        selectedCommand = requestType;
    }

    public static int getSelectedCommand() {
        return selectedCommand;
    }



}
