/*
 * Holds the data of one calibration certificate: the operator name, the reference instrument text,
 * an issue time stored as a long, a DataHand instance, the sensor type and two lists of
 * CalibrationTable rows, one for probe and one for infrared. Every field is read and written
 * through plain getters and setters with no checks. Callers therefore decide which of the two
 * tables applies to the current sensor_type.
 */
package net.dravonex.nowlogapp.domain;

import java.util.ArrayList;

public class CalibrationCertificate {
    /**
     * Values meant for sensor_type; the constructor starts every certificate at PROBE.
     */
    public static final int PROBE = 0;
    public static final int INFRARED = 1;

    private String operator_name;
    private String cert_ref_instrument;
    private DataHand dataHand;
    /**
     * Both table lists stay null until a setter supplies one, so readers must check for null
     * before iterating.
     */
    private ArrayList<CalibrationTable> irCalTable = null;
    private ArrayList<CalibrationTable> probeCalTable = null;
    private int sensor_type;
    private long date_of_issue;

    public CalibrationCertificate() {
        operator_name = "";
        cert_ref_instrument = "";
        // A new DataHand is built here, so getDataHand does not return null on a newly constructed
        // certificate.
        dataHand = new DataHand();
        sensor_type = PROBE;
    }

    public String getCert_ref_instrument() {
        return cert_ref_instrument;
    }

    public void setCert_ref_instrument(String cert_ref_instrument) {
        this.cert_ref_instrument = cert_ref_instrument;
    }

    public int getSensor_type() {
        return sensor_type;
    }

    public void setSensor_type(int sensor_type) {
        this.sensor_type = sensor_type;
    }

    public long getDate_of_issue() {
        return date_of_issue;
    }

    public void setDate_of_issue(long date_of_issue) {
        this.date_of_issue = date_of_issue;
    }

    public String getOperator_name() {
        return operator_name;
    }

    public void setOperator_name(String operator_name) {
        this.operator_name = operator_name;
    }

    public DataHand getDataHand() {
        return dataHand;
    }

    public void setDataHand(DataHand dataHand) {
        this.dataHand = dataHand;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this
     * certificate.
     */
    public ArrayList<CalibrationTable> getProbeCalTable() {
        return probeCalTable;
    }

    public void setProbeCalTable(ArrayList<CalibrationTable> probeCalTable) {
        this.probeCalTable = probeCalTable;
    }

    public ArrayList<CalibrationTable> getIrCalTable() {
        return irCalTable;
    }

    public void setIrCalTable(ArrayList<CalibrationTable> irCalTable) {
        this.irCalTable = irCalTable;
    }

    @Override
    public String toString() {
        return "CalibrationCertificate{" +
                "sensor_type=" + sensor_type +
                ", cert_ref_instrument='" + cert_ref_instrument + '\'' +
                ", operator_name='" + operator_name + '\'' +
                ", dataHand=" + dataHand +
                ", probeCalTable=" + probeCalTable +
                ", irCalTable=" + irCalTable +
                ", date_of_issue=" + date_of_issue +
                '}';
    }
}
