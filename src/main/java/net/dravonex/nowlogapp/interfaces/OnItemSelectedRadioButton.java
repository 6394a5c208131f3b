package net.dravonex.nowlogapp.interfaces;

/**
 * A row's radio button was picked; id is the list item id of that row.
 */
public interface OnItemSelectedRadioButton {
    /**
     * The id is the row's list item id, not its position in the list.
     */
    void itemSelected(int id);
}
