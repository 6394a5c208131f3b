/*
 * Checklist record that takes its id and timestamps from SharedVariables and adds a name and an
 * item count.
 */
package net.dravonex.nowlogapp.domain;

/**
 * A named checklist. number_of_item is only filled by CheckListController.getCheckLists.
 */
public class CheckList extends SharedVariables {
    private String name;
    /**
     * Stays 0 when the list was loaded any other way, so 0 need not mean an empty checklist.
     */
    private int number_of_item;

    public CheckList() {
        this.name = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber_of_item() {
        return number_of_item;
    }

    public void setNumber_of_item(int number_of_item) {
        this.number_of_item = number_of_item;
    }

    @Override
    public String toString() {
        // The id comes through getId because the field is private to SharedVariables.
        return "CheckList{" +
                "id=" + getId() +
                ", name='" + name + '\'' +
                ", number_of_item=" + number_of_item +
                '}';
    }
}
