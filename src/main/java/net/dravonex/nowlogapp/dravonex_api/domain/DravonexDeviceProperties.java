/*
 * Keeps the pending command's device settings, calibration data and firmware-upload state in
 * static fields only, so every caller in the process shares one copy and nothing is synchronized.
 * A firmware upload is prepared in a fixed order: set the size and bytes, then setNumberOfSectors,
 * then setFirmwareSizeRemainder, then createSectorArray, because each step reads what the one
 * before it wrote. resetFirmwareBluetoothSession clears only the firmware fields. The calibration
 * type is compared against two private codes to tell certificate calibration from factory
 * calibration.
 */
package net.dravonex.nowlogapp.dravonex_api.domain;

import java.util.ArrayList;

import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;

public class DravonexDeviceProperties {

    /**
     * Codes compared against calibrationType by isFactoryCalibration and isCertCalibration.
     */
    private static final int FACTORY_CALIBRATION = 0;
    private static final int CERTIFICATE_CALIBRATION = 1;


    // Common
    private static String bluetoothName;
    private static int unitType;
    private static int uid;
    private static int laserEnable;
    private static int sensorType;

    // Firmware updater
    public static final int TRANSMISSION_SIZE = 123;
    /**
     * Byte count of the image to upload; the row count and remainder are derived from it.
     */
    public static int firmwareSize = 0;
    private static byte[] firmwareBytes = new byte[]{};
    /**
     * Starts as the number of full 123-byte rows. createSectorArray adds one when a partial row
     * exists, so afterwards it counts every row that holds data.
     */
    public static int numberOfSectors = 0;
    private static int remainder = 0;
    /**
     * Reset to 0 for each new session.
     */
    public static int sectorRow = 0;
    public static byte[][] firmwareByteToSend = new byte[][]{};

    // Calibration
    private static CalibrationInfo calibrationInfo = new CalibrationInfo();
    /**
     * The starting value of -1 matches neither calibration code, so both is-checks return false
     * until a type is set.
     */
    private static int calibrationType = -1;
    private static ArrayList<CalibrationTable> calibrationTable = new ArrayList<CalibrationTable>();

    // Timeout settings
    private static int timeoutStandby;
    private static int timeoutSleep;


    private static int datahandType = 0;

    public static int getSensorType() {
        return sensorType;
    }

    public static void setSensorType(int sensorType) {
        DravonexDeviceProperties.sensorType = sensorType;
    }

    public static String getBluetoothName() {
        return bluetoothName;
    }

    public static void setBluetoothName(String bluetoothName) {
        DravonexDeviceProperties.bluetoothName = bluetoothName;
    }

    public static int getUnitType() {
        return unitType;
    }

    public static int getLaserEnable() {
        return laserEnable;
    }

    public static void setUnitType(int unitType) {
        DravonexDeviceProperties.unitType = unitType;
    }

    public static void setLaserEnable(int enable) {
        DravonexDeviceProperties.laserEnable = enable;
    }

    public static int getUid() {
        return uid;
    }

    public static void setUid(int uid) {
        DravonexDeviceProperties.uid = uid;
    }

    public static void setFirmwareSize(int firmwareSize) {
        DravonexDeviceProperties.firmwareSize = firmwareSize;
    }

    public static void setFirmwareBytes(byte[] firmwareBytes) {
        DravonexDeviceProperties.firmwareBytes = firmwareBytes;
    }

    public static void setNumberOfSectors() {
        // Uses integer division. For example, 500 bytes gives 4 full rows, covering 492 bytes.
        DravonexDeviceProperties.numberOfSectors = firmwareSize / TRANSMISSION_SIZE;
    }

    public static void setFirmwareSizeRemainder() {
        // For the same 500 bytes, 500 % 123 leaves 8 bytes for a partial row.
        DravonexDeviceProperties.remainder = firmwareSize % TRANSMISSION_SIZE;
    }

    /**
     * Needs firmwareBytes to be at least firmwareSize long, and needs setNumberOfSectors and
     * setFirmwareSizeRemainder to have been called for the current size.
     */
    public static void createSectorArray() {
        // Room for every whole sector, a partial last one and the empty row after it that ends
        // the upload.
        byte[][] firmwareFile = new byte[numberOfSectors + 2][TRANSMISSION_SIZE];
        // Copies each full row straight from the image at offset i * 123.
        for (int i = 0; i < DravonexDeviceProperties.numberOfSectors; i++) {
            System.arraycopy(
                    firmwareBytes,
                    i*TRANSMISSION_SIZE,
                    firmwareFile[i],
                    0,
                    TRANSMISSION_SIZE
            );
        }
        // the last partial sector is zero-padded to a full transmission size
        byte[] firmwareRemainderFile = new byte[TRANSMISSION_SIZE];
        // Tracing 500 bytes: rows 0..3 are full, row 4 gets 8 bytes followed by 115 zeros,
        // numberOfSectors becomes 5, and row 5 stays all zeros.
        if (remainder != 0) {
            if(remainder >= 0)
                System.arraycopy(
                        firmwareBytes,
                        numberOfSectors * TRANSMISSION_SIZE,
                        firmwareRemainderFile,
                        0,
                        remainder
                );
            System.arraycopy(
                    firmwareRemainderFile,
                    0,
                    firmwareFile[numberOfSectors],
                    0,
                    TRANSMISSION_SIZE
            );
            // Because of this increment, a repeat call needs setNumberOfSectors first, or the
            // partial row is copied as if it were full.
            DravonexDeviceProperties.numberOfSectors++;
        }
        // Publishes the rows only after they are all filled.
        DravonexDeviceProperties.firmwareByteToSend = firmwareFile;
    }

    /**
     * Leaves device settings and calibration data untouched.
     */
    public static void resetFirmwareBluetoothSession() {
        numberOfSectors = 0;
        sectorRow = 0;
        remainder = 0;
        firmwareSize = 0;
        firmwareBytes = new byte[]{};
        firmwareByteToSend = new byte[][]{};
    }

    public static CalibrationInfo getCalibrationInfo() {
        return calibrationInfo;
    }

    public static void setCalibrationInfo(CalibrationInfo calibrationInfo) {
        DravonexDeviceProperties.calibrationInfo = calibrationInfo;
    }

    /**
     * Returns the stored list itself, so changes made by the caller affect the shared state.
     */
    public static ArrayList<CalibrationTable> getCalibrationTable() {
        return calibrationTable;
    }

    public static void setCalibrationTable(ArrayList<CalibrationTable> calibrationTable) {
        DravonexDeviceProperties.calibrationTable = calibrationTable;
    }

    public static int getCalibrationType() {
        return calibrationType;
    }

    public static void setCalibrationType(int calibrationType) {
        DravonexDeviceProperties.calibrationType = calibrationType;
    }

    public static boolean isCertCalibration() {
        return calibrationType == CERTIFICATE_CALIBRATION;
    }

    public static boolean isFactoryCalibration() {
        return calibrationType == FACTORY_CALIBRATION;
    }

    public static void setTimeoutStandby(int timeoutSetting) {
        DravonexDeviceProperties.timeoutStandby = timeoutSetting;
    }

    public static int getTimeoutStandby() {
        return DravonexDeviceProperties.timeoutStandby;
    }

    public static int getTimeoutSleep() {
        return DravonexDeviceProperties.timeoutSleep;
    }

    public static void setTimeoutSleep(int timeoutSleep) {
        DravonexDeviceProperties.timeoutSleep = timeoutSleep;
    }

    public static int getDatahandType() {
        return datahandType;
    }

    public static void setDatahandType(int datahandType) {
        DravonexDeviceProperties.datahandType = datahandType;
    }
}
