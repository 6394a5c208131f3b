/*
 * Holds a thermometer's uid, label and model type as plain values with getters and setters.
 */
package net.dravonex.nowlogapp.domain;

/**
 * The thermometer a calibration certificate is for. type is 1 for a DataHand 200, 0 for a
 * DataHand 100.
 */
public class DataHand {
    private int uid;
    private String label;
    /**
     * A new object has uid 0 and type 0 until set, so an unset type reads as the DataHand 100.
     */
    private int type;

    public DataHand() {
        this.label = "";
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Prints uid and type as raw ints, not as a model name.
        return "DataHand{" +
                "uid=" + uid +
                ", label='" + label + '\'' +
                ", type=" + type +
                '}';
    }
}
