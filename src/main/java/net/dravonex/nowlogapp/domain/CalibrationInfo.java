/*
 * Parses a calibration header from a raw byte buffer into an operator name, a sensor type and a
 * point count, or holds plain values when built without a buffer.
 */
package net.dravonex.nowlogapp.domain;

import java.io.Serializable;

public class CalibrationInfo implements Serializable {
    private String operator_name;
    private int sensor_type;
    private int number_of_points;

    public CalibrationInfo() {
        operator_name = "";
        sensor_type = -1;
        number_of_points = -1;
    }

    /**
     * Leaves sensor_type and number_of_points at 0, not the -1 the no-argument constructor sets.
     */
    public CalibrationInfo(String operator_name) {
        this.operator_name = operator_name;
    }

    /**
     * Reads fixed offsets: byte 4 is the sensor type, bytes 5 to 68 the name and byte 73 the point
     * count, so the buffer needs at least 74 bytes. Single bytes are signed in Java, so a stored
     * 200 comes back as -56.
     */
    public CalibrationInfo(byte[] buffer) {
        setOperator_name(buffer);
        setSensor_type(buffer[4]);
        setNumber_of_points(buffer[73]);
    }

    public String getOperator_name() {
        return operator_name;
    }

    private void setOperator_name(byte[] buffer) {
        byte[] operatorName = new byte[64];
        // All 64 bytes are copied; the zero bytes padding the name are trimmed off.
        System.arraycopy(buffer, 5, operatorName, 0, operatorName.length);
        this.operator_name = new String(operatorName).trim();
    }

    public int getSensor_type() {
        return sensor_type;
    }

    public void setSensor_type(int sensor_type) {
        this.sensor_type = sensor_type;
    }

    public int getNumber_of_points() {
        return number_of_points;
    }

    private void setNumber_of_points(int number_of_points) {
        this.number_of_points = number_of_points;
    }

    @Override
    public String toString() {
        return "CalibrationInfo{" +
                "operator_name='" + operator_name + '\'' +
                ", sensor_type=" + sensor_type +
                ", number_of_points=" + number_of_points +
                '}';
    }
}
