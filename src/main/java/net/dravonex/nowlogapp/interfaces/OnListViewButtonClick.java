package net.dravonex.nowlogapp.interfaces;

/**
 * Delete/edit presses from list rows: delete passes the row's id, edit the whole row object.
 */
public interface OnListViewButtonClick {
    void onDeletePress(int id);

    /**
     * The parameter is Object so one listener can serve rows of any type.
     */
    void onUpdatePress(Object item);
}
