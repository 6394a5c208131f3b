package net.dravonex.nowlogapp.activity;

import android.content.Context;

import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.database.controller.ListItemController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.domain.ListItemLog;

/** Test data made through the app's own controllers: a checklist, and readings of new items on it. */
final class Readings {
    private Readings() {
    }

    /**
     * Returns the new row's id. The long from insert is narrowed to int.
     */
    static int checklist(Context context, String name) {
        CheckList checkList = new CheckList();
        checkList.setName(name);
        return (int) new CheckListController(context).insert(checkList);
    }

    /** A stored item of the checklist and a log (not yet stored) of a reading on it, as Home makes one. */
    static ListItemLog reading(Context context, int checklistId, String name, double high, double low, double reading) {
        ListItem item = new ListItem();
        item.setChecklist_id(checklistId);
        item.setName(name);
        item.setThreshold_high(high);
        item.setThreshold_low(low);
        // The id from insert goes on the item, so the log refers to the stored row.
        item.setId((int) new ListItemController(context).insert(item));
        ListItemLog log = new ListItemLog();
        log.setChecklist_id(checklistId);
        log.setListItem(item);
        log.setReading(reading);
        // Every reading made here carries this same device name.
        log.setDevice_name("DataHand 100");
        return log;
    }
}
