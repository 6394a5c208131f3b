/*
 * Checklist entry with its own id, separate from SharedVariables, tied to its checklist by
 * checklist_id and carrying high and low temperature limits.
 */
package net.dravonex.nowlogapp.domain;

/**
 * One item of a checklist with the temperature range it must stay within.
 */
public class ListItem {
    private int id;
    /**
     * Links the item to a CheckList id, as the Home tests do with the id that insert returns; it
     * is 0 until set.
     */
    private int checklist_id;
    private String name;
    /**
     * Both limits default to 0.0 and nothing here keeps low at or below high; a fridge item in the
     * tests, for example, uses low 0 and high 5.
     */
    private double threshold_high;
    private double threshold_low;

    public ListItem() {
        this.name = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChecklist_id() {
        return checklist_id;
    }

    public void setChecklist_id(int checklist_id) {
        this.checklist_id = checklist_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getThreshold_high() {
        return threshold_high;
    }

    public void setThreshold_high(double threshold_high) {
        this.threshold_high = threshold_high;
    }

    public double getThreshold_low() {
        return threshold_low;
    }

    public void setThreshold_low(double threshold_low) {
        this.threshold_low = threshold_low;
    }

    @Override
    public String toString() {
        return "ListItem{" +
                "id=" + id +
                ", checklist_id=" + checklist_id +
                ", name='" + name + '\'' +
                ", threshold_high=" + threshold_high +
                ", threshold_low=" + threshold_low +
                '}';
    }
}
