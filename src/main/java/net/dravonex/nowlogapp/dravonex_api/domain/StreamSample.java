package net.dravonex.nowlogapp.dravonex_api.domain;

import java.io.Serializable;

/**
 * Holds one streamed reading: the sensor type, a temperature and an optional probe temperature.
 */
public class StreamSample implements Serializable {
    private int sensor_type;
    private double temp_reading;
    private double probe_reading;

    /**
     * Leaves probe_reading at 0.0, so a zero value cannot tell a missing probe reading from a real
     * reading of 0.0.
     */
    public StreamSample(int sensor_type, double temp_reading) {
        this.sensor_type = sensor_type;
        this.temp_reading = temp_reading;
    }

    public StreamSample(int sensor_type, double temp_reading, double probe_reading) {
        this.sensor_type = sensor_type;
        this.temp_reading = temp_reading;
        this.probe_reading = probe_reading;
    }

    public int getSensor_type() {
        return sensor_type;
    }

    public double getTemp_reading() {
        return temp_reading;
    }

    public double getProbe_reading() {
        return probe_reading;
    }

    @Override
    public String toString() {
        return "StreamSample{" +
                "probe_reading=" + probe_reading +
                ", sensor_type=" + sensor_type +
                ", temp_reading=" + temp_reading +
                '}';
    }
}
