/*
 * Checks the launcher's first screen right after setup: the drawer exists with Home checked and
 * the four engineer entries hidden, MainDisplay sits in the fragment container, and the toolbar
 * and reading views are present.
 */
package net.dravonex.nowlogapp.activity;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.fragments.MainDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the launcher opens with its drawer, Home checked and the MainDisplay page, engineer entries hidden. */
    @Test
    public void startsWithHomeAndNoDevice() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(activity.<DrawerLayout>findViewById(R.id.drawerLayout));
        Menu drawer = activity.<NavigationView>findViewById(R.id.navigationView).getMenu();
        assertTrue(drawer.findItem(R.id.homeDisplay).isChecked());
        // isVisible is used, so the entries may still exist in the menu; a fresh start only has to
        // keep them out of sight.
        assertFalse(drawer.findItem(R.id.engineerSetting).isVisible());
        assertFalse(drawer.findItem(R.id.calibration).isVisible());
        assertFalse(drawer.findItem(R.id.firmwareUpdate).isVisible());
        assertFalse(drawer.findItem(R.id.onlineCertificate).isVisible());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainDisplay);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Looked up in the toolbar's own menu, so that menu must already be inflated by the end of
        // setup.
        assertNotNull(toolbar.getMenu().findItem(R.id.selectPairedBluetooth));
        assertNotNull(activity.findViewById(R.id.lblVoltageValue));
        assertNotNull(activity.findViewById(R.id.imgVwBluetoothConStatus));
    }
}
