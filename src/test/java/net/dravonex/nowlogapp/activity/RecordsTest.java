/*
 * Walks the record screens as a user would: each test opens a screen from MainActivity's drawer
 * and adds, edits and deletes rows through menu items, row clicks, row icons and dialogs. It then
 * compares the list's texts with what the controllers read back from the database. The helpers
 * build rows straight from each ListView's adapter and always fill the latest dialog, so a dialog
 * must be opened before enter is called. Some tests seed data through Readings first; the last two
 * check the guards for a checklist with items and for an id that matches no record.
 */
package net.dravonex.nowlogapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.database.controller.CheckListController;
import net.dravonex.nowlogapp.database.controller.CorrectiveActionController;
import net.dravonex.nowlogapp.database.controller.ListItemController;
import net.dravonex.nowlogapp.database.controller.TemporaryItemLogController;
import net.dravonex.nowlogapp.database.controller.UserController;
import net.dravonex.nowlogapp.domain.CheckList;
import net.dravonex.nowlogapp.domain.CorrectiveAction;
import net.dravonex.nowlogapp.domain.ListItem;
import net.dravonex.nowlogapp.domain.ListItemLog;
import net.dravonex.nowlogapp.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4..J7: the screens that keep users, checklists, their items and corrective actions. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    // ---- shared set-up: open a screen as the app does, fill dialogs, read rows ----

    /** Starts MainActivity, picks the drawer entry and starts the activity that it asked for. */
    private static <T extends Activity> ActivityController<T> openFromDrawer(int entry, Class<T> screen) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // performIdentifierAction with flag 0 runs the drawer's selection handler as a tap would;
        // the screen it asks for is only recorded as an intent.
        main.<NavigationView>findViewById(R.id.navigationView).getMenu().performIdentifierAction(entry, 0);
        return startedBy(main, screen);
    }

    private static <T extends Activity> ActivityController<T> startedBy(Activity from, Class<T> screen) {
        // Robolectric records started intents instead of launching them; this takes the next
        // unread one and fails if it names another class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume with the recorded intent, so its extras reach the
        // new screen.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The AlertDialog's own positive button, for the dialogs that have no button of the app's. */
    private static final int POSITIVE = 0;

    /** Types the texts into the latest dialog's boxes, then presses its button. */
    private static void enter(int button, int[] boxes, String... texts) {
        Dialog dialog = dialog();
        // Texts are matched to boxes by index and may be fewer than the boxes; with no texts, as
        // for the new-item button, only the button is pressed.
        for (int i = 0; i < texts.length; i++) {
            dialog.<TextView>findViewById(boxes[i]).setText(texts[i]);
        }
        // 0 is never a generated resource id, so it cannot clash with a real button id and can
        // mark the AlertDialog's built-in positive button.
        if (button == POSITIVE) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs anything the positive button posted, so rows and toasts
            // are updated before the next assertion.
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            dialog.findViewById(button).performClick();
        }
    }

    private static View row(Activity activity, int list, int position) {
        ListView listView = activity.findViewById(list);
        // Asks the adapter for a new view with no convertView, so a row can be read or clicked
        // without depending on which children the ListView has laid out.
        return listView.getAdapter().getView(position, null, listView);
    }

    /** The texts of the given views of every row, "|"-joined per row. */
    private static List<String> rows(Activity activity, int list, int... views) {
        ListView listView = activity.findViewById(list);
        List<String> texts = new ArrayList<>();
        // Reads every position the adapter reports; for example, name and count views over two
        // checklists give ["Fridges|1 Item(s)", "Chillers|0 Item(s)"].
        for (int p = 0; p < listView.getAdapter().getCount(); p++) {
            View row = row(activity, list, p);
            StringBuilder text = new StringBuilder();
            for (int v : views) {
                // The separator goes in only when the builder already holds text, so an empty
                // first text leaves no "|" before the second.
                text.append(text.length() == 0 ? "" : "|").append(row.<TextView>findViewById(v).getText());
            }
            texts.add(text.toString());
        }
        return texts;
    }

    private static void click(Activity activity, int list, int position, int icon) {
        // The click reaches an icon inside a freshly built row, so it relies on the adapter
        // attaching its listeners in getView.
        row(activity, list, position).findViewById(icon).performClick();
    }

    private static void clickRow(Activity activity, int list, int position) {
        ListView listView = activity.findViewById(list);
        // Passes the position as both position and id, so the item-click listener sees an id equal
        // to the position whatever ids the adapter has.
        listView.performItemClick(row(activity, list, position), position, position);
    }

    private static final int[] USER = {R.id.txtBxFirstName, R.id.txtBxLastName};
    private static final int[] NAME = {R.id.txtBxStringValue};
    private static final int[] ITEM = {R.id.txtBxItemName, R.id.txtBxThresholdHigh, R.id.txtBxThresholdLow};
    private static final int CHECKLISTS = R.id.lstVwCheckList;
    private static final int ITEMS = R.id.lstVwListItems;
    private static final int ACTIONS = R.id.lstVwCorrectiveAction;

    /** Stores a checklist with the named items (thresholds 5 and 0) and returns its id. */
    private static int checklist(String name, String... itemNames) {
        int id = Readings.checklist(RuntimeEnvironment.getApplication(), name);
        for (String itemName : itemNames) {
            // The log that Readings.reading returns is dropped; only the stored item counts toward
            // the checklist.
            Readings.reading(RuntimeEnvironment.getApplication(), id, itemName, 5, 0, 0);
        }
        return id;
    }

    private static List<CheckList> stored(Activity activity) {
        return new CheckListController(activity).getCheckLists();
    }

    // ---- J4 ----

    @Test
    public void j4UsersAddEditDelete() {
        UserActivity screen = openFromDrawer(R.id.userDisplay, UserActivity.class).get();
        for (String[] name : new String[][]{{"Ann", "Lee"}, {"Bob", "Ray"}, {"Cy", "Moe"}}) {
            shadowOf(screen).clickMenuItem(R.id.addUser);
            enter(R.id.btnOk, USER, name);
        }
        assertEquals("User has been added", ShadowToast.getTextOfLatestToast());
        // Row 0 is edited through a row click and row 1 through its edit icon, so both ways into
        // the same dialog are covered; row 2 is then deleted through its icon.
        clickRow(screen, R.id.lstVwUsers, 0);
        enter(R.id.btnOk, USER, "Anna", "Lee");
        click(screen, R.id.lstVwUsers, 1, R.id.imgVwEdit);
        enter(R.id.btnOk, USER, "Bobby", "Ray");
        click(screen, R.id.lstVwUsers, 2, R.id.imgVwDelete);

        List<String> shown = rows(screen, R.id.lstVwUsers, R.id.lblFirstName, R.id.lblLastName);
        assertEquals(Arrays.asList("Anna|Lee", "Bobby|Ray"), shown);
        List<String> stored = new ArrayList<>();
        for (User u : new UserController(screen).getUsers()) stored.add(u.getFirst_name() + "|" + u.getLast_name());
        // Order matters: the list must show users in the same order getUsers returns them.
        assertEquals(shown, stored);
    }

    // ---- J5 ----

    @Test
    public void j5ChecklistsAddRenameOpenDelete() {
        // The controller is kept so the screen can be paused and resumed later, which is when it
        // is expected to reload the counts.
        ActivityController<ChecklistActivity> control = openFromDrawer(R.id.checkListDisplay, ChecklistActivity.class);
        ChecklistActivity screen = control.get();
        for (String name : new String[]{"Fridges", "Freezers", "Hot hold"}) {
            shadowOf(screen).clickMenuItem(R.id.addNew);
            // Checklist names go through an AlertDialog whose only box is txtBxStringValue,
            // confirmed with the built-in positive button.
            enter(POSITIVE, NAME, name);
        }
        click(screen, CHECKLISTS, 1, R.id.imgVwEdit);
        // Renaming uses a separate dialog with its own name box and update button; row 1 becomes
        // the renamed checklist.
        enter(R.id.btnUpdate, new int[]{R.id.txtBxChecklistName}, "Chillers");

        click(screen, CHECKLISTS, 0, R.id.imgVwEdit);
        // The edit dialog's new-item button is pressed with nothing typed; it must start
        // ItemListActivity, which then shows the item dialog that is filled next.
        enter(R.id.btnNewItem, NAME);
        ItemListActivity items = startedBy(screen, ItemListActivity.class).get();
        enter(R.id.btnOk, ITEM, "Milk", "5", "0");
        items.finish();
        // The item was added on another screen, so only the pause/resume cycle makes the first row
        // show "1 Item(s)".
        control.pause().resume();

        // Row 2 has no items, so this delete is allowed.
        click(screen, CHECKLISTS, 2, R.id.imgVwDelete);
        assertEquals("Checklist has been deleted", ShadowToast.getTextOfLatestToast());
        List<String> shown = rows(screen, CHECKLISTS, R.id.lblChecklistName, R.id.lblChecklistItems);
        assertEquals(Arrays.asList("Fridges|1 Item(s)", "Chillers|0 Item(s)"), shown);
        List<String> kept = new ArrayList<>();
        // The count text is rebuilt from getNumber_of_item, so the stored value must match what
        // the row shows.
        for (CheckList c : stored(screen)) kept.add(c.getName() + "|" + c.getNumber_of_item() + " Item(s)");
        assertEquals(shown, kept);

        clickRow(screen, CHECKLISTS, 1);
        Intent open = shadowOf(screen).getNextStartedActivity();
        // A row click, unlike the new-item button, opens the item list with that row's stored id
        // and the new-item flag false.
        assertEquals(stored(screen).get(1).getId(), open.getIntExtra("selected_checklist", -1));
        assertFalse(open.getBooleanExtra("is_new_item_selected", false));
    }

    // ---- J6 ----

    @Test
    public void j6ItemsAddEditDeleteAndCountFollows() {
        // Dairy starts empty and Meat holds one item, so the final counts show that each checklist
        // counts only its own items.
        int dairy = checklist("Dairy");
        checklist("Meat", "Beef");
        ActivityController<ChecklistActivity> control = openFromDrawer(R.id.checkListDisplay, ChecklistActivity.class);
        ChecklistActivity screen = control.get();
        clickRow(screen, CHECKLISTS, 0);
        ItemListActivity items = startedBy(screen, ItemListActivity.class).get();
        assertEquals("Checklist - Dairy", items.<TextView>findViewById(R.id.lblChecklistName).getText().toString());
        String[][] typed = {{"Milk", "5", "0"}, {"Cream", "4.5", "1"}, {"Butter", "8", "-2"}};
        for (String[] item : typed) {
            shadowOf(items).clickMenuItem(R.id.addNew);
            enter(R.id.btnOk, ITEM, item);
        }
        clickRow(items, ITEMS, 0);
        // A row click opens the item dialog filled from the stored item; the 5 typed earlier reads
        // back as "5.0".
        assertEquals("5.0", dialog().<TextView>findViewById(R.id.txtBxThresholdHigh).getText().toString().trim());
        enter(R.id.btnOk, ITEM, "Whole milk", "6", "-1.5");
        click(items, ITEMS, 2, R.id.imgVwEdit);
        enter(R.id.btnOk, ITEM, "Salted butter", "7", "-3");
        click(items, ITEMS, 0, R.id.imgVwEdit);
        enter(R.id.btnOk, ITEM, "Not kept", "", "0");     // an empty threshold changes nothing, the dialog stays
        assertTrue(dialog().isShowing());
        // Cancel closes the refused edit so that the next dialog() call finds the dialog opened
        // after it.
        dialog().findViewById(R.id.btnCancel).performClick();
        // Row 1, the second item added, is removed; the edited first and third items stay in their
        // order.
        click(items, ITEMS, 1, R.id.imgVwDelete);

        List<String> shown = rows(items, ITEMS, R.id.lblListItemName, R.id.lblListItemHigh, R.id.lblListItemLow);
        // Thresholds show as Java double text with a unit, so "6" becomes "6.0" and "-1.5" stays
        // "-1.5"; the kept list is built the same way from the getters.
        assertEquals(Arrays.asList("Whole milk|High: 6.0 °C|Low: -1.5 °C",
                "Salted butter|High: 7.0 °C|Low: -3.0 °C"), shown);
        List<String> kept = new ArrayList<>();
        for (ListItem i : new ListItemController(items).getListItems(dairy)) {
            kept.add(i.getName() + "|High: " + i.getThreshold_high() + " °C|Low: " + i.getThreshold_low() + " °C");
        }
        assertEquals(shown, kept);

        items.finish();
        control.pause().resume();
        // After the resume, Dairy counts its two remaining items and Meat still counts its seeded
        // one.
        assertEquals(Arrays.asList("Dairy|2 Item(s)", "Meat|1 Item(s)"),
                rows(screen, CHECKLISTS, R.id.lblChecklistName, R.id.lblChecklistItems));
    }

    // ---- J7 ----

    @Test
    public void j7CorrectiveActionsAddEditDeleteReachTheReadingScreen() {
        CorrectiveActionActivity screen =
                openFromDrawer(R.id.correctiveActionDisplay, CorrectiveActionActivity.class).get();
        for (String text : new String[]{"Discard", "Re-chill", "Call manager"}) {
            shadowOf(screen).clickMenuItem(R.id.addNew);
            enter(POSITIVE, NAME, text);
        }
        clickRow(screen, ACTIONS, 0);
        enter(POSITIVE, NAME, "Discard the food");
        click(screen, ACTIONS, 1, R.id.imgVwEdit);
        enter(POSITIVE, NAME, "Re-chill within 1 hour");
        click(screen, ACTIONS, 2, R.id.imgVwDelete);

        List<String> shown = rows(screen, ACTIONS, R.id.lblCorrectiveAction);
        assertEquals(Arrays.asList("Discard the food", "Re-chill within 1 hour"), shown);
        List<String> kept = new ArrayList<>();
        for (CorrectiveAction a : new CorrectiveActionController(screen).getCorrectiveActions()) {
            kept.add(a.getCorrective_action());
        }
        assertEquals(shown, kept);

        // A reading of 3 lies between thresholds 5 and 0; the log is stored through the
        // temporary-log controller and its id is passed as "temp_log_id".
        ListItemLog log = Readings.reading(screen, checklist("Dairy"), "Milk", 5, 0, 3);
        Intent reading = new Intent(screen, ListItemLogActivity.class)
                .putExtra("temp_log_id", (int) new TemporaryItemLogController(screen).insert(log));
        Spinner spinner = Robolectric.buildActivity(ListItemLogActivity.class, reading).setup().get()
                .findViewById(R.id.spinnerCorrectiveAction);
        List<String> offered = new ArrayList<>();
        // Position 0 is skipped, so the comparison covers only the later entries, which must be
        // the stored actions in list order.
        for (int i = 1; i < spinner.getCount(); i++) {
            offered.add(((CorrectiveAction) spinner.getItemAtPosition(i)).getCorrective_action());
        }
        assertEquals(shown, offered);
    }

    // ---- rules the jobs rest on ----

    /** Each row counts only its own checklist's items, and one with items is kept on delete. */
    @Test
    public void itemCountsArePerChecklistAndGuardDelete() {
        int dairy = checklist("Dairy", "Milk", "Cream");
        checklist("Dry store");
        checklist("Meat", "Beef");
        ChecklistActivity screen = openFromDrawer(R.id.checkListDisplay, ChecklistActivity.class).get();
        assertEquals(Arrays.asList("Dairy|2 Item(s)", "Dry store|0 Item(s)", "Meat|1 Item(s)"),
                rows(screen, CHECKLISTS, R.id.lblChecklistName, R.id.lblChecklistItems));

        // Dairy has two items, so the delete is refused with a toast; the row, the checklist and
        // both items must all stay.
        click(screen, CHECKLISTS, 0, R.id.imgVwDelete);
        assertEquals("Empty checklist before deleting it..", ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows(screen, CHECKLISTS, R.id.lblChecklistName).size());
        assertEquals("Dairy", new CheckListController(screen).getCheckList(dairy).getName());
        assertEquals(2, new ListItemController(screen).getListItems(dairy).size());
    }

    /** A row whose record went from the database behind the screen: nothing changes, the user is told. */
    @Test
    public void anIdThatMatchesNothingChangesNothing() {
        UserController users = new UserController(RuntimeEnvironment.getApplication());
        for (String name : new String[]{"Ann", "Bob"}) {
            User user = new User();
            user.setFirst_name(name);
            users.insert(user);
        }
        UserActivity screen = openFromDrawer(R.id.userDisplay, UserActivity.class).get();
        // Deleting behind the screen leaves its list showing a row whose id no longer exists;
        // delete returns true when a record was removed.
        assertTrue(users.delete(users.getUsers().get(0).getId()));
        // The delete icon and an edit of that stale row must both end in the same error toast
        // without touching the remaining user.
        click(screen, R.id.lstVwUsers, 0, R.id.imgVwDelete);
        assertEquals("Something went wrong, try again.", ShadowToast.getTextOfLatestToast());
        clickRow(screen, R.id.lstVwUsers, 0);
        enter(R.id.btnOk, USER, "Anna", "Lee");
        assertEquals("Something went wrong, try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, users.getUsers().size());
        assertEquals("Bob", users.getUsers().get(0).getFirst_name());

        // An id far above anything stored here: update and delete report false and the lookup
        // gives null.
        CheckList unknown = new CheckList();
        unknown.setId(999);
        assertFalse(new CheckListController(screen).update(unknown));
        assertFalse(new CheckListController(screen).delete(999));
        assertNull(new CheckListController(screen).getCheckList(999));
        assertFalse(new ListItemController(screen).delete(999));
        assertFalse(new CorrectiveActionController(screen).delete(999));
    }
}
