/*
 * Runs the app's main screen. It builds the toolbar, navigation drawer and header, shows the home
 * fragment, and starts one shared connection service for the last-used paired Bluetooth device.
 * Device data comes back as local broadcasts, which update the voltage, sensor-type and
 * calibration labels, save connection info, and open a calibration table dialog. A system receiver
 * tracks link-level connects and disconnects to swap the status icon and restart the service. A
 * PIN-gated engineer switch, kept in shared preferences, shows or hides four drawer items, which
 * swap fragments above the home entry on the back stack or start other activities.
 */
package net.dravonex.nowlogapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.adapter.CalibrationTableAdapter;
import net.dravonex.nowlogapp.domain.CalibrationInfo;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.fragments.Calibration;
import net.dravonex.nowlogapp.fragments.CertificateOnlineUpload;
import net.dravonex.nowlogapp.fragments.EngineerSetting;
import net.dravonex.nowlogapp.fragments.Firmware;
import net.dravonex.nowlogapp.fragments.MainDisplay;
import net.dravonex.nowlogapp.dravonex_api.bluetooth.ConnectionService;
import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.utility.DialogManager;
import net.dravonex.nowlogapp.utility.PermissionUtility;
import net.dravonex.nowlogapp.utility.RequestCodeVariables;
import net.dravonex.nowlogapp.utility.RestUtility;
import net.dravonex.nowlogapp.utility.SessionVariable;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

/**
 * The dialog layouts below are inflated with a null parent because the AlertDialog supplies its
 * own container, and this annotation silences the lint warning about that.
 */
@SuppressLint("InflateParams")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Also serves as the back stack name of the home fragment entry, which
     * onNavigationItemSelected pops back to.
     */
    private static final String TAG = "MAIN_ACTIVITY";
    /**
     * The dialog's input must equal this string exactly, so extra spaces or characters fail.
     */
    private final String ENGINEER_PIN = "0000";
    private String userName;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    /**
     * Null on a device without Bluetooth; enableBluetooth checks for that, and
     * initialiseConnection passes the value on unchanged.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private TextView lblBluetoothName, lblVoltageValue, lblCalibrationStatus, lblOperatorsName, lblCalibratedAt;
    private BluetoothDevice bluetoothDevice;
    /**
     * Read from the is_engineer flag; it sets the switch's starting state and whether the four
     * engineer drawer items are visible.
     */
    private boolean isEngineerMode = false;
    private MenuItem engineerSettings, firmwareUpdate, calibration, onlineCertificate;
    private ImageView imgVwBluetoothConStatus, imgVwSensorType, imgVwGetCalibrationInfo;
    private LinearLayout layoutLogin, layoutLogout;

    /**
     * Three preference files: login holds the username, latest_bluetooth_device holds the last
     * connected device's address and name, and engineer_mode holds the is_engineer flag.
     */
    private SharedPreferences loginPref, devicePref, engineerModePref;
    private Switch switchEngineerMode;
    /**
     * An empty address matches no bonded device, so getLatestBluetoothDevice returns null for it.
     */
    private String bluetoothName = "", bluetoothAddress = "";
    /**
     * Set only by the general-info broadcast, so it stays null until the first one arrives;
     * displayCalibratedAt catches that case and the engineer settings bundle receives it as is.
     */
    private DatahandGeneralInfo datahandGeneralInfo;
    /**
     * Filled by the table broadcast; the calibration dialog's list adapter is built from it.
     */
    private ArrayList<CalibrationTable> calibrationTables;
    /**
     * Filled by the certificate broadcast; the calibration dialog reads the operator name from it.
     */
    private CalibrationInfo calibrationInfo;
    private ListView lstVwCalibrationData;

    /**
     * Sends each local broadcast to a branch by its action string. onResume registers it and
     * onPause removes it, so broadcasts sent while the activity is paused are not seen here.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Restarts the shared service. initialiseConnection in onCreate has already created it
            // before onResume registers this receiver.
            if ("CONNECTION_ERROR".equals(intent.getAction())) {
                SessionVariable.connectionService.start();
            } else if ("datahand_general_broadcast".equals(intent.getAction())) {
                datahandGeneralInfo = (DatahandGeneralInfo) intent.getSerializableExtra("datahand_general_data");
                // Sensor types other than the probe and infrared constants leave the icon as it
                // was.
                processSensorDisplays(datahandGeneralInfo.getSensor_type());
                displayVoltageValue(datahandGeneralInfo.getVoltage());
                // A calibration date above zero counts as calibrated; a date of 0 shows the red
                // not-calibrated text.
                displayCalibrationStatus(datahandGeneralInfo.getCalibration_date() > 0);

            } else  if ("calibration_cert_stream_broadcast".equals(intent.getAction())) {
                // Hides the sensor icon; the next general-info broadcast with a known sensor type
                // makes it visible again.
                imgVwSensorType.setVisibility(View.INVISIBLE);
            } else if ("connectionInfo".equals(intent.getAction())) {
                bluetoothAddress = intent.getStringExtra("bluetoothAddress");
                bluetoothName = intent.getStringExtra("bluetoothName");
                // Defaults to -1 when the extra is absent, and that value is stored as is.
                int bluetoothType = intent.getIntExtra("bluetooth_type", -1);
                // Saving here makes this device the one getLatestBluetoothDevice picks on the next
                // launch; onOptionsItemSelected reads the stored type to choose a scanner.
                SharePrefUtility.storeLastUsedBluetoothDevice(getApplicationContext(), bluetoothAddress, bluetoothName, bluetoothType);
                showConnectedIcon();
            } else if ("ble_voltage_broadcast".equals(intent.getAction())) {
                // Defaults to 0 when the extra is missing, so the label then reads "0.0V".
                double voltage = intent.getDoubleExtra("ble_voltage_data", 0);
                displayVoltageValue(voltage);
            } else if ("calibration_cert_table_broadcast".equals(intent.getAction())) {
                 calibrationTables = intent.getParcelableArrayListExtra("calibration_cert_table_data");
                // The dialog opens only while the home item is checked; otherwise the table is
                // kept but not shown.
                showCalibrationTableModal();
            } else if ("calibration_cert_broadcast".equals(intent.getAction())) {
                 calibrationInfo = (CalibrationInfo) intent.getSerializableExtra("calibration_cert_data");
                // Closes the waiting dialog that sendSignalToViewCalibrationCertificate opened.
                DialogManager.closeDialog();
            }
        }
    };

    /**
     * A system receiver for link-level connect and disconnect events. onCreate registers it and
     * onDestroy removes it, and these events fire for any Bluetooth device, not only the chosen
     * one.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                showConnectedIcon();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Restarts the service so it tries to connect again, and clears the device name
                // beside the icon.
                SessionVariable.connectionService.start();
                showDisconnectIcon();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Preferences load first because the header and engineer switch read userName and
        // isEngineerMode.
        initialiseSharePref();
        // The toolbar has to exist before initialiseDrawerLayout, whose toggle is bound to it.
        initialiseToolBar();
        initialiseNavigationView();
        initialiseDrawerLayout();
        // Menu items come from the navigation view's menu, so this must follow
        // initialiseNavigationView.
        initialiseMenuItems();
        initialiseTextViewComponents();
        initialiseImageViewComponents();
        // Puts the home fragment on the back stack under TAG as the bottom entry, which
        // onBackPressed and onNavigationItemSelected rely on.
        showMainDisplayFragment();
        // the local broadcast receiver is registered in onResume
        initialiseBluetoothConnectionStatusBroadcaster();
        // The permission request and the enable prompt both run without blocking, so the
        // connection is set up without waiting for the user's answer.
        enableBluetooth();
        // The device has to be resolved before initialiseConnection passes it to the service; it
        // may be null.
        initialiseBluetoothDevice();
        initialiseConnection();
    }

    private void initialiseSharePref(){
        engineerModePref = getSharedPreferences("engineer_mode", Context.MODE_PRIVATE);
        loginPref = getSharedPreferences("login", Context.MODE_PRIVATE);
        devicePref = getSharedPreferences("latest_bluetooth_device", Context.MODE_PRIVATE);
        loadSharePref();
    }

    private void loadSharePref(){
        // An empty username means logged out, which accountHeaderDisplay uses to choose the login
        // layout.
        userName = loginPref.getString("username","");
        isEngineerMode = engineerModePref.getBoolean("is_engineer",false);
        bluetoothAddress = devicePref.getString("bluetooth_mac_address","");
        bluetoothName = devicePref.getString("bluetooth_name","");
    }

    private void initialiseDrawerLayout() {
        drawerLayout = findViewById(R.id.drawerLayout);
        // The toggle adds the drawer icon to the toolbar, and syncState sets that icon to match
        // whether the drawer is open.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    private void initialiseToolBar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initialiseNavigationView() {
        navigationView = findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        initialiseNavigationHeaderComponents();
        initialiseEngineeringSwitch();
    }

    private void initialiseNavigationHeaderComponents(){
        // Index 0 is the drawer's only header; initialiseEngineeringSwitch fetches the same view.
        View view = navigationView.getHeaderView(0);
        layoutLogin = view.findViewById(R.id.layoutLogin);
        layoutLogout = view.findViewById(R.id.layoutLogout);
        TextView lblEmailAddress = view.findViewById(R.id.lblEmailAddress);
        ImageButton imgBtnLogin = view.findViewById(R.id.imgBtnLogin);
        ImageButton imgBtnLogout = view.findViewById(R.id.imgBtnLogout);

        imgBtnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        imgBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        // onResume calls this method again, so a login finished in LoginActivity shows on return;
        // setOnClickListener replaces the earlier listeners rather than adding more.
        lblEmailAddress.setText(userName);
        accountHeaderDisplay(!userName.equals(""));
    }

    private void initialiseEngineeringSwitch() {
        View view = navigationView.getHeaderView(0);
        switchEngineerMode = view.findViewById(R.id.switchEngineerMode);
        // Set before the listener is attached, so restoring the saved state does not open the PIN
        // dialog.
        switchEngineerMode.setChecked(isEngineerMode);

        switchEngineerMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Turning the switch on only opens the PIN dialog; the items appear and the flag
                // is saved after a correct PIN. Turning it off hides them and saves false straight
                // away, with no PIN.
                if (isChecked) {
                    showLoginEngineer();

                } else {
                    displayMenuItemVisibility(false);
                    SharePrefUtility.storeEngineeringMode(MainActivity.this, false);
                }
            }
        });
    }

    /**
     * True shows the logout layout and hides the login one; false does the reverse.
     */
    private void accountHeaderDisplay(boolean isLoggedIn) {
        if (!isLoggedIn) {
            layoutLogin.setVisibility(View.VISIBLE);
            layoutLogout.setVisibility(View.GONE);
        } else {
            layoutLogin.setVisibility(View.GONE);
            layoutLogout.setVisibility(View.VISIBLE);
        }
    }

    private void initialiseMenuItems() {
        engineerSettings = navigationView.getMenu().findItem(R.id.engineerSetting);
        calibration = navigationView.getMenu().findItem(R.id.calibration);
        firmwareUpdate = navigationView.getMenu().findItem(R.id.firmwareUpdate);
        onlineCertificate = navigationView.getMenu().findItem(R.id.onlineCertificate);
        // All four items must already be fetched, since displayMenuItemVisibility uses every one
        // of them.
        displayMenuItemVisibility(isEngineerMode);
    }

    private void initialiseTextViewComponents() {
        lblBluetoothName = findViewById(R.id.lblBluetoothName);
        lblVoltageValue = findViewById(R.id.lblVoltageValue);
        lblCalibrationStatus = findViewById(R.id.lblCalibrationStatus);
    }

    private void initialiseImageViewComponents() {
        imgVwBluetoothConStatus = findViewById(R.id.imgVwBluetoothConStatus);
        imgVwSensorType = findViewById(R.id.imgVwSensorType);
        imgVwGetCalibrationInfo = findViewById(R.id.imgVwGetCalibrationInfo);
        // The activity's own onClick handles this icon; it is the only view registered there.
        imgVwGetCalibrationInfo.setOnClickListener(this);
    }

    private void showMainDisplayFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, new MainDisplay());
        // Adds this entry under TAG so popBackStack(TAG, 0) can later return to it.
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commit();
        navigationView.getMenu().findItem(R.id.homeDisplay).setChecked(true);
    }

    private void enableBluetooth() {
        // Asks for coarse location with request code 101.
        PermissionUtility.requestPermission(this, 101, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A device without Bluetooth has no adapter: getLatestBluetoothDevice tells the user.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Shows the system prompt to turn Bluetooth on, with request code 1.
            startActivityForResult(enableBtIntent, 1);
        }
    }

    private void initialiseBluetoothBroadcastManager() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connectionInfo");
        intentFilter.addAction("datahand_general_broadcast");
        intentFilter.addAction("calibration_cert_stream_broadcast");
        intentFilter.addAction("calibration_cert_broadcast");
        intentFilter.addAction("calibration_cert_table_broadcast");
        intentFilter.addAction("CONNECTION_ERROR");
        intentFilter.addAction("ble_temp_broadcast");
        intentFilter.addAction("ble_voltage_broadcast");
        // Registered on every onResume and paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void processSensorDisplays(int sensorType){
        if(sensorType == DatahandGeneralInfo.PROBE){
            displayProbeIcons();
        }else if(sensorType == DatahandGeneralInfo.INFRARED){
            displayInfraredIcons();
        }
    }

    private void initialiseBluetoothConnectionStatusBroadcaster() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(bluetoothStateReceiver, intentFilter);
    }

    private void initialiseBluetoothDevice() {
        bluetoothDevice = getLatestBluetoothDevice();
    }

    /**
     * Re-reads the saved address from preferences and returns the bonded device with that exact
     * address. It returns null when no bonded device matches or there is no adapter, and shows a
     * toast only in the no-adapter case.
     */
    private BluetoothDevice getLatestBluetoothDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        SharedPreferences bluetoothSharePref = getSharedPreferences("latest_bluetooth_device", Context.MODE_PRIVATE);

        String bluetoothAddress = bluetoothSharePref.getString("bluetooth_mac_address", "");
        if (bluetoothAdapter != null) {
            ArrayList<BluetoothDevice> pairedDeviceList = new ArrayList<>(bluetoothAdapter.getBondedDevices());
            for (BluetoothDevice device : pairedDeviceList) {
                if (device.getAddress().equals(bluetoothAddress)) {
                    return device;
                }
            }
        } else {
            Toast.makeText(this, R.string.device_not_supported, Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    private void initialiseConnection() {
        // Kept in the static SessionVariable so the receivers can restart the same instance; the
        // device passed in may be null.
        SessionVariable.connectionService = new ConnectionService(this, bluetoothAdapter, bluetoothDevice);
        SessionVariable.connectionService.start();
    }

    private void showDisconnectIcon() {
        imgVwBluetoothConStatus.setImageResource(R.drawable.ic_bluetooth_disconnected);
        lblBluetoothName.setText("");
    }

    private void showConnectedIcon() {
        imgVwBluetoothConStatus.setImageResource(R.drawable.ic_bluetooth_connected);
        lblBluetoothName.setText(bluetoothName);
    }

    private void displayProbeIcons(){
        imgVwSensorType.setVisibility(View.VISIBLE);
        imgVwSensorType.setImageResource(R.drawable.ic_probe);
    }

    private void displayInfraredIcons(){
        imgVwSensorType.setVisibility(View.VISIBLE);
        imgVwSensorType.setImageResource(R.drawable.ic_infrared);
    }

    private void displayVoltageValue(double voltageValue) {
        // Appends V to the double's string form, so 3.7 shows as "3.7V" and 12 as "12.0V".
        String deviceVoltageString = voltageValue + "V";
        lblVoltageValue.setText(deviceVoltageString);
    }

    private void displayCalibrationStatus(boolean isCalibrated) {
        // Starts with the red not-calibrated text and colour, and switches both only when
        // calibrated.
        int calibrationStringId = R.string.not_calibrated;
        int color = getResources().getColor(R.color.nl_danger);

        if (isCalibrated) {
            calibrationStringId = R.string.calibrated;
            color = getResources().getColor(R.color.nl_success);
        }
        lblCalibrationStatus.setText(calibrationStringId);
        lblCalibrationStatus.setTextColor(color);
    }

    public void login() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    public void logout() {
        // Clears the stored username and password, then switches the header to the login layout.
        SharedPreferences.Editor editor = loginPref.edit();
        editor.putString("username", "");
        editor.putString("password", "");
        editor.apply();
        accountHeaderDisplay(false);
    }

    private void showLoginEngineer() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.input_integer_value, null);
        final EditText txtBxIntInput = promptsView.findViewById(R.id.txtBxIntInput);
        // Hides the digits as they are typed.
        txtBxIntInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(R.string.enter_pin);
        txtBxIntInput.setHint(R.string.enter_pin);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Correct PIN: shows the engineer items and stores true. Wrong PIN: unchecks the
                // switch, whose listener also hides the items and stores false, shows a toast, and
                // stores false again.
                if (txtBxIntInput.getText().toString().equals(ENGINEER_PIN)) {
                    dialog.dismiss();
                    displayMenuItemVisibility(true);
                    SharePrefUtility.storeEngineeringMode(getApplicationContext(), true);
                } else {
                    switchEngineerMode.setChecked(false);
                    displayMenuItemVisibility(false);
                    Toast.makeText(MainActivity.this, R.string.incorrect_pin, Toast.LENGTH_SHORT).show();
                    SharePrefUtility.storeEngineeringMode(getApplicationContext(), false);
                }
            }
        });
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs however the dialog closes, including back or an outside tap that neither
                // button handles, and makes the switch match the stored is_engineer flag.
                switchEngineerMode.setChecked(engineerModePref.getBoolean("is_engineer",false));
            }
        });

        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Unchecking fires the switch listener, which hides the items and stores false.
                switchEngineerMode.setChecked(false);
                dialog.cancel();
            }
        });

        // show it
        alertDialogBuilder.show();
    }

    /**
     * The four engineer items always change visibility together.
     */
    private void displayMenuItemVisibility(boolean isVisible) {
        engineerSettings.setVisible(isVisible);
        calibration.setVisible(isVisible);
        firmwareUpdate.setVisible(isVisible);
        onlineCertificate.setVisible(isVisible);
    }

    public void sendSignalToViewCalibrationCertificate(){
        // Sends the certificate request with argument 0. The replies come back as the table and
        // certificate broadcasts, and the certificate broadcast closes the waiting dialog opened
        // next.
        CommandHandler.issueCommand(CommandFlags.GET_CALIBRATION_CERT_REQUEST, 0);
        DialogManager.displayWaitingDialog(this, getString(R.string.get_calibration_table));
    }


    /**
     * Recurses into submenus and unchecks only leaf items, so afterwards no selectable item stays
     * checked.
     */
    private void unSelectAllMenuItems(Menu menu) {
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            if (item.hasSubMenu()) {
                this.unSelectAllMenuItems(item.getSubMenu());
            } else {
                item.setChecked(false);
            }
        }
    }

    public void addFragmentOnTop(Fragment fragment, String pageName) {
        // Adds an unnamed back stack entry above home, which popBackStack(TAG, 0) removes when
        // another drawer item is chosen.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, pageName).addToBackStack(null).commit();
    }

    private void showCalibrationTableModal(){

        // Checks whether the home item is selected, which stands for the home fragment being on
        // screen.
        if(navigationView.getMenu().findItem(R.id.homeDisplay).isChecked()){
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

            View dialogView = getLayoutInflater().inflate(R.layout.dialog_calibration_table, null);

            // The dialog's views must be bound first, because the adapter and both labels write
            // into them.
            initialiseCalibrationTableComponents(dialogView);
            initialiseCalibrationTableAdapter();
            displayOperatorName();
            displayCalibratedAt();

            dialogBuilder.setView(dialogView);

            android.support.v7.app.AlertDialog calibrationDialog = dialogBuilder.create();
            calibrationDialog.show();
        }
    }

    private void initialiseCalibrationTableComponents(View view){
        lblOperatorsName = view.findViewById(R.id.lblOperatorsName);
        lblCalibratedAt = view.findViewById(R.id.lblCalibratedAt);
        lstVwCalibrationData = view.findViewById(R.id.lstVwCalibrationData);
    }

    private void initialiseCalibrationTableAdapter(){
        CalibrationTableAdapter calibrationTableAdapter = new CalibrationTableAdapter(this, R.layout.listview_calibration_display_data, calibrationTables);
        lstVwCalibrationData.setAdapter(calibrationTableAdapter);
    }

    private void displayOperatorName(){
        lblOperatorsName.setText(calibrationInfo.getOperator_name());
    }

    private void displayCalibratedAt(){
        // Example output: 05/03/2021 @ 14:30, with a literal @ between date and time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy '@' HH:mm", Locale.ENGLISH);
        String calibratedAt = "";
        try {
            // The stored date is in seconds and Date takes milliseconds, so 60 becomes 60000. A
            // null general-info object throws here and leaves the label empty.
            calibratedAt = sdf.format(new Date(datahandGeneralInfo.getCalibration_date() * 1000L));
        } catch (NullPointerException ex){
            //no general info received yet, leave empty
        }
        lblCalibratedAt.setText(calibratedAt);
    }

    @Override
    protected void onDestroy() {
        // Removes both receivers before the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        unregisterReceiver(bluetoothStateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the local receiver from updating views while paused; onResume registers it again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the preferences and rebuilds the header so a login or logout in another activity
        // shows here.
        loadSharePref();
        initialiseNavigationHeaderComponents();
        initialiseBluetoothBroadcastManager();
    }

    @Override
    public void onBackPressed() {
        // Any back press moves the checked state to home, since home is the screen left
        // underneath.
        unSelectAllMenuItems(navigationView.getMenu());
        navigationView.getMenu().findItem(R.id.homeDisplay).setChecked(true);
        FragmentManager fm = getSupportFragmentManager();

        // One entry means only the home fragment is left, so the activity finishes instead of
        // showing an empty container.
        if (fm.getBackStackEntryCount() == 1) {
            finish();
        } else {
            fm.popBackStack();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Pops every entry above the home entry but keeps it, so drawer fragments replace each
        // other instead of stacking up.
        getSupportFragmentManager().popBackStack(TAG, 0);
        Bundle bundle = new Bundle();
        if (item.getItemId() == R.id.engineerSetting) {
            EngineerSetting engineerSettings = new EngineerSetting();
            // This is null until the first general-info broadcast has arrived.
            bundle.putSerializable("datahand_info", datahandGeneralInfo);
            engineerSettings.setArguments(bundle);
            addFragmentOnTop(engineerSettings, "SETTINGS");
        } else if (item.getItemId() == R.id.calibration) {
            addFragmentOnTop(new Calibration(), "CALIBRATION");
        } else if (item.getItemId() == R.id.firmwareUpdate) {
            // Checks first that a network is present, then that the internet is reachable; each
            // failure has its own toast.
            if(RestUtility.isNetworkAvailable(this)){
                if(RestUtility.checkActiveInternetConnection()){
                    addFragmentOnTop(new Firmware(), "FIRMWARE");
                } else {
                    Toast.makeText(this, "Not online, try again later...",Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Please check your network connection",Toast.LENGTH_SHORT).show();
            }
        } else if (item.getItemId() == R.id.onlineCertificate) {
            addFragmentOnTop(new CertificateOnlineUpload(), "ONLINE CERT");
        } else if (item.getItemId() == R.id.checkListDisplay) {
            // Activity entries return early, so the drawer's checked item does not move to them.
            Intent intent = new Intent(getApplicationContext(), ChecklistActivity.class);
            startActivityForResult(intent, RequestCodeVariables.INTENT_RESULT_CHECKLIST);
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        } else if (item.getItemId() == R.id.reportDisplay) {
            Intent intent = new Intent(getApplicationContext(), ReportActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        } else if (item.getItemId() == R.id.userDisplay) {
            Intent intent = new Intent(getApplicationContext(), UserActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        } else if (item.getItemId() == R.id.correctiveActionDisplay) {
            Intent intent = new Intent(getApplicationContext(), CorrectiveActionActivity.class);
            startActivity(intent);
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        // Fragment entries end here: the chosen item becomes the single checked item and the
        // drawer closes.
        unSelectAllMenuItems(navigationView.getMenu());
        drawerLayout.closeDrawer(GravityCompat.START);
        item.setChecked(true);
        return true;
    }

    @Override
    public  boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.custom_dravonex_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.selectPairedBluetooth){
            // This local variable hides the field. A missing type defaults to CLASSIC, so the
            // classic scanner opens.
            SharedPreferences devicePref = getSharedPreferences("latest_bluetooth_device", Context.MODE_PRIVATE);
            int type = devicePref.getInt("bluetooth_type", SharePrefUtility.CLASSIC);
            boolean isBle = false;
            // type 1 is a BLE device
            if(type == SharePrefUtility.BLE){
                isBle = true;
            }
            Intent intent;
            if(isBle){
                intent = new Intent(getApplicationContext(), BluetoothScannerBle.class);
            } else {
                intent = new Intent(getApplicationContext(), BluetoothScannerClassic.class);
            }
            startActivity(intent);
        }
        // Other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Only the calibration info icon has this activity as its click listener.
        if(view.getId() == imgVwGetCalibrationInfo.getId()){
            sendSignalToViewCalibrationCertificate();
        }
    }
}
