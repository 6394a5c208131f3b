/*
 * Decodes one received byte buffer into a serializable snapshot of a device's settings and
 * readings. The constructor runs one private parser per field, and each parser reads fixed offsets
 * of the same buffer, so the order of the calls does not matter. The buffer must hold at least 99
 * bytes, because the highest index read is 98; a shorter one throws
 * ArrayIndexOutOfBoundsException. Multi-byte numbers are little-endian, with the lowest byte at
 * the lowest index. After construction the object only exposes getters.
 */
package net.dravonex.nowlogapp.dravonex_api.domain;

import java.io.Serializable;

public class DatahandGeneralInfo implements Serializable {
    /**
     * Values stored in unit_type by setUnitType.
     */
    public static final int CELSIUS = 1;
    public static final int FAHRENHEIT = 2;
    public static final int PROBE = 1;
    public static final int INFRARED = 2;
    public static final int LASER_ENABLED = 1;
    public static final int LASER_DISABLED = 0;
    private int unit_type;
    private long calibration_date;
    private double temp_reading;
    private int sensor_type;
    private String firmware_version;
    private double voltage;
    private double battery;
    private int uid;
    private String bluetooth_name;
    private int timeout_standby;
    private int timeout_sleep;
    private int laserEnabled;

    public DatahandGeneralInfo(byte[] receivedData) {
        setUnitType(receivedData);
        setCalibration_date(receivedData);
        setTemp_reading(receivedData);
        setFirmware_version(receivedData);
        setVoltage(receivedData);
        setBattery(receivedData);
        setSensor_type(receivedData);
        setUid(receivedData);
        setBluetooth_name(receivedData);
        setTimeoutStandby(receivedData);
        setTimeoutSleep(receivedData);
        setLaserEnable(receivedData);
    }

    private void setUnitType(byte[] buffer) {
        // Only a byte value of 18 selects FAHRENHEIT; every other value, including 0, falls back
        // to CELSIUS.
        if (buffer[13] == 18) {
            this.unit_type = FAHRENHEIT;
        } else {
            this.unit_type = CELSIUS;
        }
    }

    private void setCalibration_date(byte[] buffer) {
        // Byte 12 acts as a presence flag. Java bytes are signed, so raw values 0x80 to 0xFF are
        // negative here and also give a date of 0.
        if (buffer[12] > 0) {
            // The top byte is cast to long before the shift so that a value of 0x80 or more is not
            // sign-extended. For example, bytes 8..11 = 01 00 00 80 give 2147483649 rather than a
            // negative number.
            this.calibration_date = ((long) (buffer[11] & 0xFF)<<24) +
                    ((buffer[10] & 0xFF)<<16) +
                    ((buffer[9] & 0xFF)<<8) +
                    (buffer[8] & 0xFF);
        } else {
            this.calibration_date = 0;
        }
    }

    private void setTemp_reading(byte[] buffer) {
        // Bytes 54..57 are assembled as an int. A top byte of 0x80 or more therefore makes temp
        // negative.
        int temp = ((buffer[57] & 0xFF)<<24) +
                ((buffer[56] & 0xFF)<<16) +
                ((buffer[55] & 0xFF)<<8) +
                ((buffer[54] & 0xFF));
        // The raw count is in hundred-thousandths and offset by 300. For example, 32500000 /
        // 100000 = 325.0, and 325.0 - 300 gives 25.0; a raw value of 30000000 gives 0.0.
        this.temp_reading = temp / 100000.0d - 300;
    }

    private void setFirmware_version(byte[] buffer) {
        final int v1 = buffer[4] & 0xFF;
        final int v2 = buffer[5] & 0xFF;
        final int v3 = buffer[6] & 0xFF;
        // Bytes 4, 5 and 6 are read unsigned and joined with dots, so 1, 2, 10 becomes "1.2.10".
        this.firmware_version = v1 + "." + v2 + "." + v3;
    }

    private void setVoltage(byte[] buffer) {
        // Only the low byte is masked. A high byte of 0x80 or more adds a negative amount. For
        // example, 0x2C, 0x01 gives 44 + 256 = 300, which becomes 3.0.
        final int v = (buffer[94] & 0xFF) + (buffer[95] << 8);
        this.voltage = v / 100.0d;
    }

    private void setBattery(byte[] buffer) {
        // Uses the same two-byte, hundredths layout as voltage, read from bytes 96 and 97.
        final int b = (buffer[96] & 0xFF) + (buffer[97] << 8);
        this.battery = b / 100.0d;
    }

    private void setSensor_type(byte[] buffer) {
        // Byte 7 is stored signed, without masking.
        this.sensor_type = buffer[7];
    }

    private void setUid(byte[] buffer) {
        // The uid is a little-endian int from bytes 58..61. A top byte of 0x80 or more yields a
        // negative uid.
        this.uid = ((buffer[61] & 0xFF)<<24) +
                ((buffer[60] & 0xFF)<<16) +
                ((buffer[59] & 0xFF)<<8) +
                ((buffer[58] & 0xFF));
    }

    private void setBluetooth_name(byte[] buffer) {
        byte[] bluetooth_name = new byte[32];
        // Copies the fixed 32-byte name field at offsets 62..93. String.trim then strips leading
        // and trailing characters at or below space, which removes NUL padding. The bytes are
        // decoded with the platform default charset.
        System.arraycopy(buffer, 62, bluetooth_name, 0, 32);
        this.bluetooth_name = new String(bluetooth_name).trim();
    }

    private void setTimeoutStandby(byte[] buffer) {
        // Standby is read from bytes 18..21. Sleep lies just before it, in bytes 14..17.
        this.timeout_standby = ((buffer[21] & 0xFF)<<24) +
                ((buffer[20] & 0xFF)<<16) +
                ((buffer[19] & 0xFF)<<8) +
                ((buffer[18] & 0xFF));
    }

    private void setTimeoutSleep(byte[] buffer) {
        this.timeout_sleep = ((buffer[17] & 0xFF)<<24) +
                ((buffer[16] & 0xFF)<<16) +
                ((buffer[15] & 0xFF)<<8) +
                ((buffer[14] & 0xFF));
    }

    private void setLaserEnable(byte[] buffer) {
        // Byte 98 is stored as-is, so any value other than 0 or 1 passes through unchanged.
        this.laserEnabled = buffer[98];
    }

    public int getUnit_type() {
        return unit_type;
    }

    public long getCalibration_date() {
        return calibration_date;
    }

    public double getTemp_reading() {
        return temp_reading;
    }

    public int getSensor_type() {
        return sensor_type;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public double getVoltage() {
        return voltage;
    }

    public double getBattery() {
        return battery;
    }

    public int getUid() {
        return uid;
    }

    public String getBluetooth_name() {
        return bluetooth_name;
    }

    public int getTimeout_standby() {
        return timeout_standby;
    }

    public int getTimeout_sleep() {
        return timeout_sleep;
    }

    public int getLaserEnabled() {
        return laserEnabled;
    }


    @Override
    public String toString() {
        return "DatahandGeneralInfo{" +
                "unit_type=" + unit_type +
                ", calibration_date=" + calibration_date +
                ", temp_reading=" + temp_reading +
                ", sensor_type=" + sensor_type +
                ", firmware_version='" + firmware_version + '\'' +
                ", voltage=" + voltage +
                ", battery=" + battery +
                ", uid=" + uid +
                ", bluetooth_name='" + bluetooth_name + '\'' +
                ", timeout_standby=" + timeout_standby +
                ", timeout_sleep=" + timeout_sleep +
                '}';
    }
}
