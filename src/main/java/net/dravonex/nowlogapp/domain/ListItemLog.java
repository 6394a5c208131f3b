/*
 * Records one logged check on a list item: the reading taken, the user, a corrective action and a
 * note, a selection flag, and a device name and address. It extends SharedVariables and is
 * Parcelable. writeToParcel writes seven fields in a fixed order, and the Parcel constructor reads
 * them back in that same order. listItem and user are not part of the Parcel.
 */
package net.dravonex.nowlogapp.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ListItemLog extends SharedVariables implements Parcelable {
    private int checklist_id;
    /**
     * Replaced whole by setListItem; getListItem returns this same object, so edits made through
     * it change this log.
     */
    private ListItem listItem;
    private User user;
    private double reading;
    private String corrective_action;
    private String note;
    private boolean isSelected;
    private String device_name;
    private String device_address;


    public ListItemLog() {
        listItem = new ListItem();
        user = new User();
        // reading starts at -999 and checklist_id at -1; code that checks whether these were set
        // must compare against these exact numbers.
        this.reading = -999;
        this.checklist_id = -1;
        this.corrective_action = "";
        this.note = "";
        this.isSelected = false;
        this.device_name = "";
        this.device_address = "";
    }

    /**
     * After unparcelling, listItem and user are null because they are neither written nor read
     * here, unlike the default constructor, which creates both.
     */
    protected ListItemLog(Parcel in) {
        reading = in.readDouble();
        checklist_id = in.readInt();
        corrective_action = in.readString();
        note = in.readString();
        device_name = in.readString();
        device_address = in.readString();
        // Any nonzero byte restores true; writeToParcel stores 1 or 0.
        isSelected = in.readByte() != 0;
    }

    public int getChecklist_id() {
        return checklist_id;
    }

    public void setChecklist_id(int checklist_id) {
        this.checklist_id = checklist_id;
    }

    public ListItem getListItem() {
        return listItem;
    }

    public String getDevice_name() {
        return device_name;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public String getDevice_address() {
        return device_address;
    }

    public void setDevice_address(String device_address) {
        this.device_address = device_address;
    }

    public void setListItem(ListItem listItem) {
        this.listItem = listItem;
    }

    public double getReading() {
        return reading;
    }

    public void setReading(double reading) {
        this.reading = reading;
    }

    public String getCorrective_action() {
        return corrective_action;
    }

    public void setCorrective_action(String corrective_action) {
        this.corrective_action = corrective_action;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * user is not included in this text.
     */
    @Override
    public String toString() {
        return "ListItemLog{" +
                " checklist_id=" + checklist_id +
                ", listItem=" + listItem +
                ", reading=" + reading +
                ", corrective_action='" + corrective_action + '\'' +
                ", note='" + note + '\'' +
                ", isSelected=" + isSelected +
                ", device_name='" + device_name + '\'' +
                ", device_address='" + device_address + '\'' +
                '}';
    }

    public static final Creator<ListItemLog> CREATOR = new Creator<ListItemLog>() {
        @Override
        public ListItemLog createFromParcel(Parcel in) {
            return new ListItemLog(in);
        }

        @Override
        public ListItemLog[] newArray(int size) {
            return new ListItemLog[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The flags argument is not used; Parcel.writeString accepts null, so null strings round-trip
     * as null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeDouble(reading);
        parcel.writeInt(checklist_id);
        parcel.writeString(corrective_action);
        parcel.writeString(note);
        parcel.writeString(device_name);
        parcel.writeString(device_address);
        parcel.writeByte((byte)(isSelected ? 1 : 0));
    }
}
