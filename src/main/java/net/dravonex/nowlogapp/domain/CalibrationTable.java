/*
 * Stores one calibration point that pairs reference_temp with datahand_temp, and is Parcelable so
 * it can be passed between Android components.
 */
package net.dravonex.nowlogapp.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class CalibrationTable implements Parcelable {

    private int id;
    private int calibration_cert_id;
    private float reference_temp;
    private float datahand_temp;

    public CalibrationTable(){
        this.id= id;
        this.calibration_cert_id = -1;
        this.reference_temp = 0;
        this.datahand_temp = 0;
    }

    /**
     * Reads the two floats in the same order writeToParcel writes them; id and calibration_cert_id
     * are not carried, so they stay 0 on an instance built here.
     */
    private CalibrationTable(Parcel in) {
        this.reference_temp = in.readFloat();
        this.datahand_temp = in.readFloat();
    }

    public float getReferenceInstrumentValue() {
        return reference_temp;
    }

    public void setReferenceInstrumentValue(float referenceInstrumentValue) {
        this.reference_temp = referenceInstrumentValue;
    }

    public float getDataHandValue() {
        return datahand_temp;
    }

    public void setDataHandValue(float dataHandValue) {
        this.datahand_temp = dataHandValue;
    }


    /**
     * Android uses this to rebuild instances from a Parcel; the Parcelable contract requires a
     * static field named CREATOR.
     */
    public static final Creator<CalibrationTable> CREATOR = new Creator<CalibrationTable>() {
        @Override
        public CalibrationTable createFromParcel(Parcel in) {
            return new CalibrationTable(in);
        }

        @Override
        public CalibrationTable[] newArray(int size) {
            return new CalibrationTable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Changing the write order or adding a field here needs the same change in the Parcel
     * constructor, or values are read into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(reference_temp);
        parcel.writeFloat(datahand_temp);
    }


    @Override
    public String toString() {
        return "CalibrationTable{" +
                "referenceInstrumentValue=" + reference_temp +
                ", dataHandValue=" + datahand_temp +
                '}';
    }
}
