package net.dravonex.nowlogapp.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.activity.BluetoothScannerBle;
import net.dravonex.nowlogapp.dravonex_api.domain.DatahandGeneralInfo;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.utility.DialogManager;
import net.dravonex.nowlogapp.utility.SharePrefUtility;

@SuppressLint("InflateParams")
public class EngineerSetting extends Fragment implements View.OnClickListener{

    private static final String TAG = "SETTINGS_ACTIVITY";
    private AlertDialog.Builder alertDialogBuilder;
    private DatahandGeneralInfo datahandGeneralInfo;
    private RadioGroup rdGrpUnitType,rdGrpLaserEnable;

    private EditText txtBxStringValue, txtBxIntInput;
    private ImageView imgBtnUnitType, imgBtnUid, imgBtnBluetoothName;
    private TextView lblVersionDisplay,  lblUID, lblNameExt, lblUnitType, lblStandbyToSleep, lblRunToStandby, lblTimeoutLabel,lblBluetoothMode, lblEnableLaser, lblBluetoothType;
    private ImageButton imgBluetoothMode,imgBtnEnableLaser, imgBtnRunToStandby, imgBtnStandbyToSleep;

    private Button btnFactoryReset;
    private android.support.v7.app.AlertDialog  unitTypeDialog, enableLaserDialog;
    private SwitchCompat switchBluetoothType;

    private final int CHANGE_UID = 0;
    private final int CHANGE_NAME_EXT = 1;
    private final int CHANGE_TIMEOUT_STANDBY_SLEEP = 2;

    //receives messages broadcast from the bluetooth module
    private BroadcastReceiver bluetoothMsgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {



            // function to change the datahand unit type to fahrenheit or celsius
            if("unit_broadcast".equals(intent.getAction())) {

                // unitTypeDialog is only assigned in displayUnitTypeModal, so this line expects
                // the unit type modal to have been opened before the device confirms the change.
                unitTypeDialog.dismiss();

                //close waiting dialog
                DialogManager.closeDialog();
                // perform necessary actions
                Toast.makeText(getContext(), getText(R.string.unit_type_changed), Toast.LENGTH_SHORT).show();
            }

            // function to change bluetooth name ext
            if("bluetooth_name_broadcast".equals(intent.getAction())) {
                //close waiting dialog
                DialogManager.closeDialog();
                // perform necessary actions
                Toast.makeText(getContext(), getText(R.string.name_ext_changed), Toast.LENGTH_SHORT).show();
            }

            // function to change uid of the datahand
            if("uid_broadcast".equals(intent.getAction())) {
                //close waiting dialog
                DialogManager.closeDialog();
                // perform necessary actions
                Toast.makeText(getContext(), getText(R.string.uid_changed), Toast.LENGTH_SHORT).show();
            }

            // function to receive datahand general information
            if("datahand_general_broadcast".equals(intent.getAction())) {
                //as the data is passed process the received information and initialise datahand general info object
                datahandGeneralInfo = (DatahandGeneralInfo) intent.getSerializableExtra("datahand_general_data");

                //refresh all displayed settings
                setVersionDisplay();
                setUIDDisplay();
                setNameExtDisplay();
                setUnitType();
                setLaserEnable();
                setTimeOutDisplay();
                // A full general info reply sets the mode label to classic; only a
                // "ble_temp_broadcast" switches it to BLE. The mode button in onClick decides
                // which command to send by reading this label's text.
                setBluetoothModeDisplay(R.string.classic);
            }


            // function to change timeout standby = 0 or !0 and sleep
            if("timeout_standby_broadcast".equals(intent.getAction()) ||
                    "timeout_sleep_broadcast".equals(intent.getAction())) {
                //close waiting dialog
                DialogManager.closeDialog();
                //display confirmation
                Toast.makeText(getContext(), getText(R.string.timeout_settings_changed), Toast.LENGTH_SHORT).show();
            }

            if("ble_mode_broadcast".equals(intent.getAction())) {
                //close waiting dialog
                DialogManager.closeDialog();
                Toast.makeText(getContext(), getText(R.string.ble_mode), Toast.LENGTH_SHORT).show();
            }

            if("ble_temp_broadcast".equals(intent.getAction())) {
                // This label text is what onClick compares against R.string.ble, so it must stay
                // the same string resource.
                setBluetoothModeDisplay(R.string.ble);
            }

            // Every intent this receiver gets comes through the filter registered in
            // onMessageReceiveFromBluetoothReceive, so each action string handled here must also
            // be added there, and the reverse.
            if("factory_reset_broadcast".endsWith(intent.getAction())) {
                //close waiting dialog
                DialogManager.closeDialog();
                Toast.makeText(getContext(), getText(R.string.factory_reset), Toast.LENGTH_SHORT).show();
            }



            if("enable_laser_broadcast".equals(intent.getAction())) {
                //close waiting dialog
                enableLaserDialog.dismiss();
                DialogManager.closeDialog();
                Toast.makeText(getContext(), getText(R.string.laser_enable_changed), Toast.LENGTH_SHORT).show();
            }

            //set bluetooth type whenever app receives any bluetooth related activities
            setBluetoothConnectionType();
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_engineer_settings, container, false);

        Log.i(TAG,"ENGINEER SETTINGS START");

        //initialise dialog
        initialiseDialogBuilder();

        //initialise all text view components
        initialiseTextViewComponents(view);

        //initialise all image button components
        initialiseImageButtonComponents(view);

        //initialise all button components
        initialiseButtonComponents(view);

        //initialise all switch component
        initialiseSwitchComponents(view);

        //set corresponding bluetooth method as per settings stored
        setBluetoothConnectionType();

        //get general information from datahand to display on the settings page
        initialiseDatahandGeneralInfo();

        //manage all actions upon receiving bt msgs from datahand
        onMessageReceiveFromBluetoothReceive();


        return view;
    }

    //initiate alert dialog
    private void initialiseDialogBuilder(){

        //initiate an alert dialog
        alertDialogBuilder = new AlertDialog.Builder(getContext());

        //initiate cancel button on dialog to generic for all the modal that this dialog handles
        alertDialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

    }

    private void initialiseTextViewComponents(View view){

        //initialise all text view objects to be displayed to the user
        lblUID =  view.findViewById(R.id.lblUID);
        lblNameExt =  view.findViewById(R.id.lblNameExt);
        lblUnitType =  view.findViewById(R.id.lblUnitType);
        lblStandbyToSleep =  view.findViewById(R.id.lblStandbyToSleep);
        lblRunToStandby =  view.findViewById(R.id.lblRunToStandby);
        lblTimeoutLabel =  view.findViewById(R.id.lblTimeoutLabel);
        lblBluetoothMode =  view.findViewById(R.id.lblBluetoothMode);
        lblEnableLaser =  view.findViewById(R.id.lblEnableLaser);
        lblVersionDisplay = view.findViewById(R.id.lblVersionDisplay);
        lblBluetoothType =  view.findViewById(R.id.lblBluetoothType);


    }

    //initialise all image button and assign on click listener to them
    private void initialiseImageButtonComponents(View view){

        imgBtnUnitType =  view.findViewById(R.id.imgBtnUnitType);
        imgBtnUid =  view.findViewById(R.id.imgBtnUid);
        imgBtnRunToStandby = view.findViewById(R.id.imgBtnRunToStandby);
        imgBtnStandbyToSleep = view.findViewById(R.id.imgBtnStandbyToSleep);
        imgBtnBluetoothName = view.findViewById(R.id.imgBtnBluetoothName);
        imgBluetoothMode = view.findViewById(R.id.imgBluetoothMode);
        imgBtnEnableLaser = view.findViewById(R.id.imgBtnEnableLaser);

        //set on click listener for image button
        imgBtnRunToStandby.setOnClickListener(this);
        imgBtnStandbyToSleep.setOnClickListener(this);
        imgBtnUnitType.setOnClickListener(this);
        imgBtnUid.setOnClickListener(this);
        imgBtnBluetoothName.setOnClickListener(this);
        imgBluetoothMode.setOnClickListener(this);
        imgBtnEnableLaser.setOnClickListener(this);

    }

    //initialise button components
    private void initialiseButtonComponents(View view){

        btnFactoryReset = view.findViewById(R.id.btnFactoryReset);
        //set an onclick listener to btnFactoryReset
        btnFactoryReset.setOnClickListener(this);
    }

    //initialise switch component
    private void initialiseSwitchComponents(View view){

        switchBluetoothType = view.findViewById(R.id.switchBluetoothType);
        switchBluetoothType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as 1 for BLE and 0 for classic, matching what setBluetoothConnectionType
                // reads back.
                int bluetooth_type = isChecked ? 1 : 0;
                SharePrefUtility.storeLastBluetoothModule(getContext(), bluetooth_type);
                displayBluetoothType(isChecked);
            }
        });
    }

    private void displayBluetoothType(boolean isBle) {

        if (isBle) {
            lblBluetoothType.setText(R.string.ble);
        } else {
            lblBluetoothType.setText(R.string.classic);
        }
    }

    private void setBluetoothConnectionType() {
        // Reads the same preference key that SharePrefUtility.storeLastBluetoothModule is expected
        // to write: 1 means BLE and anything else, including a missing value, means classic.
        int bluetooth_type = getActivity().getSharedPreferences("latest_bluetooth_device", Context.MODE_PRIVATE).getInt("bluetooth_type", 0);
        boolean isBle = bluetooth_type == 1;
        switchBluetoothType.setChecked(isBle);
    }

    //initialise data hand general information object to display within the layout
    private void initialiseDatahandGeneralInfo(){
        //get the info passed in the fragment arguments
        datahandGeneralInfo = (DatahandGeneralInfo) getArguments().getSerializable("datahand_info");


        if(datahandGeneralInfo != null) {

            setVersionDisplay();
            setUIDDisplay();
            setNameExtDisplay();
            setUnitType();
            setLaserEnable();
            setTimeOutDisplay();
        }

    }

    private void setBluetoothModeDisplay(int bluetoothDisplay) {
        lblBluetoothMode.setText(bluetoothDisplay);
    }

    private void setVersionDisplay(){
        String version = "Version: "+datahandGeneralInfo.getFirmware_version();
        lblVersionDisplay.setText(version);
    }

    //set bluetooth uid display
    private void setUIDDisplay() {

        String uid_display =   datahandGeneralInfo.getUid() + "";

        lblUID.setText(uid_display);
    }

    //set name ext display
    private void setNameExtDisplay() {
        lblNameExt.setText(datahandGeneralInfo.getBluetooth_name());
    }

    //set unit type
    private void setUnitType() {

        // Unit type 2 is shown as Fahrenheit and 1 as Celsius, the same codes sent by the unit
        // type radio group. Any other value leaves the label unchanged.
        if(datahandGeneralInfo.getUnit_type() == DatahandGeneralInfo.FAHRENHEIT){
            lblUnitType.setText(R.string.fahrenheit);
        }else if(datahandGeneralInfo.getUnit_type() == DatahandGeneralInfo.CELSIUS){
            lblUnitType.setText(R.string.celsius);
        }
    }

    private void setLaserEnable(){

        // Laser state 1 means enabled and 0 disabled, matching the values sent with command 13.
        // Any other value leaves the label unchanged.
        if(datahandGeneralInfo.getLaserEnabled() == DatahandGeneralInfo.LASER_ENABLED){
            lblEnableLaser.setText(R.string.laser_enabled);
        }else if(datahandGeneralInfo.getLaserEnabled() == DatahandGeneralInfo.LASER_DISABLED){
            lblEnableLaser.setText(R.string.laser_disabled);
        }
    }


    //set timeout display
    private void setTimeOutDisplay(){

        // calculate timeout in minutes
        if(datahandGeneralInfo.getTimeout_standby() ==  1){
            lblRunToStandby.setText(R.string.disabled);
            lblTimeoutLabel.setText(R.string.timeout_run_to_sleep);
        }else{
            // The device reports timeouts in seconds; toMinutes truncates, so 90 seconds is shown
            // as "1 min" and values under 60 show "0 min".
            String timeout_standby_val =   TimeUnit.SECONDS.toMinutes(datahandGeneralInfo.getTimeout_standby()) + " min";
            lblRunToStandby.setText(timeout_standby_val);
            lblTimeoutLabel.setText(R.string.timeout_standby_to_sleep);
        }

        // The sleep timeout is converted the same way, for example 600 seconds shows as "10 min".
        String timeout_sleep_val = TimeUnit.SECONDS.toMinutes(datahandGeneralInfo.getTimeout_sleep()) + " min";
        lblStandbyToSleep.setText(timeout_sleep_val);

    }

    //change bluetooth name extension
    private void changeNameExt(){


        //initiate the new bluetooth name
        String bluetooth_name = txtBxStringValue.getText().toString();

        CommandHandler.issueCommand(CommandFlags.SET_NAME_EXT_REQUEST, bluetooth_name);

        DialogManager.displayWaitingDialog(getContext(),getString(R.string.change_new_ext));
    }

    //display dialog label
    private void displayDialogLabel(int type){


        // The type values match CHANGE_UID (0), CHANGE_NAME_EXT (1) and
        // CHANGE_TIMEOUT_STANDBY_SLEEP (2), and each branch sets the hint on the field that
        // showInputDialog inflated for that type.
        if(type == CHANGE_NAME_EXT){
            //set the dialog title
            alertDialogBuilder.setTitle(R.string.update_name_ext);

            //set txtFld hint/
            txtBxStringValue.setHint(R.string.enter_new_bluetooth_name);
        }else if(type ==  CHANGE_UID){

            //set the dialog title
            alertDialogBuilder.setTitle(R.string.update_uid);

            //set txtFld hint/
            txtBxIntInput.setHint(R.string.enter_new_uid);
        }else if(type ==  CHANGE_TIMEOUT_STANDBY_SLEEP){

            //set the dialog title
            alertDialogBuilder.setTitle(R.string.timeout_standby_sleep);


            //set txtFld hint/
            txtBxIntInput.setHint(R.string.new_timeout_standby_sleep_value);
        }


    }


    //show input dialog
    private void showInputDialog(final int type){

        View layout = null;
        // The uid and the standby-to-sleep timeout both use the integer input layout; the name
        // extension uses the string layout. The fields found here are the ones read by the OK
        // handler.
        if(type == CHANGE_UID || type == CHANGE_TIMEOUT_STANDBY_SLEEP){

            // add a custom layout to the AlertDialog
            LayoutInflater factory = LayoutInflater.from(getContext());

            layout = factory.inflate(R.layout.input_integer_value, (ViewGroup) getView(), false);

            //layout id
            txtBxIntInput = layout.findViewById(R.id.txtBxIntInput);
        }else if(type == CHANGE_NAME_EXT){
            // add a custom layout to the AlertDialog
            LayoutInflater factory = LayoutInflater.from(getContext());

            layout = factory.inflate(R.layout.input_string_value, (ViewGroup) getView(), false);

            //layout id
            txtBxStringValue = layout.findViewById(R.id.txtBxStringValue);

        }


        // The builder is shared by all input dialogs, so the positive button, title and view are
        // set again every time to match the current type.
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    //initiate listener for ok button
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // check action type
                        if(type == CHANGE_UID){
                            //change uid
                            changeUid();
                        }else if(type == CHANGE_TIMEOUT_STANDBY_SLEEP){
                            changeTimeOutStandbySleep();
                        }else if(type == CHANGE_NAME_EXT){
                            //change bluetooth ext
                            changeNameExt();
                        }
                    }
                });

        //dialog label
        displayDialogLabel(type);


        //set the custom layout to the dialog box class
        alertDialogBuilder.setView(layout);

        //display alert dialog
        alertDialogBuilder.show();
    }

    //apply changed from input to uid
    private void changeUid(){
        try{


            // Only a value that parses as an int is sent as the new uid with command 1.
            int new_uid = Integer.parseInt(txtBxIntInput.getText().toString());

            CommandHandler.issueCommand(CommandFlags.SET_UID_REQUEST, new_uid);
            // Only a command sent waits for the device's answer.
            DialogManager.displayWaitingDialog(getContext(),getString(R.string.change_uid));


        }catch (NumberFormatException e) {
            // invalid input: no command is sent
        }
    }

    //apply timeout value and sleep value
    private void changeTimeOutStandbySleep(){


        //convert timeout input from minutes to seconds
        int timeout_standby_sleep;
        try {
            timeout_standby_sleep = (int) TimeUnit.MINUTES.toSeconds(Integer.parseInt(txtBxIntInput.getText().toString()));
        } catch (NumberFormatException e) {
            // invalid input: no command is sent
            return;
        }

        CommandHandler.issueCommand(CommandFlags.SET_TIMEOUT_SLEEP_REQUEST, timeout_standby_sleep);
        DialogManager.displayWaitingDialog(getContext(),getString(R.string.setting_timeout_settings));
    }


    private void onMessageReceiveFromBluetoothReceive(){

        // Creating a intent filter to accept custom intents
        IntentFilter intent_filter = new IntentFilter();

        // Adding a action filter into the intent
        intent_filter.addAction("uid_broadcast");
        intent_filter.addAction("bluetooth_name_broadcast");
        intent_filter.addAction("unit_broadcast");
        intent_filter.addAction("datahand_general_broadcast");
        intent_filter.addAction("timeout_standby_broadcast");
        intent_filter.addAction("timeout_sleep_broadcast");
        intent_filter.addAction("ble_mode_broadcast");
        intent_filter.addAction("ble_temp_broadcast");
        intent_filter.addAction("factory_reset_broadcast");
        intent_filter.addAction("enable_laser_broadcast");

        // receiver to receive from custom created bt msg receiver
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(bluetoothMsgReceiver, intent_filter);
    }

    //handle custom dialog modal for unit type
    private void displayUnitTypeModal(){

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        // inflate the dialog layout
        View v = getLayoutInflater().inflate(R.layout.dialog_change_unit_type, null);

        //initialise all radio button in dialog
        initialiseUnitTypeModalComponents(v);

        //add action listener for each radio group
        addRadioGroupListener();

        builder.setView(v);
        unitTypeDialog = builder.create();
        unitTypeDialog.show();
    }

    //handle custom dialog modal for enable laser
    public void displayEnableLaserModal(){

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        // inflate the dialog layout
        View v = getLayoutInflater().inflate(R.layout.dialog_change_laser_enable, null);

        //initialise all radio button in dialog
        initialiseLaserEnableModalComponents(v);

        //add action listener for each radio group
        addLaserRadioGroupListener();

        builder.setView(v);
        enableLaserDialog = builder.create();
        enableLaserDialog.show();
    }


    private void showRunToStandbyDialog(boolean disabledTimeout){

        // A one-element array lets the button listeners, created before the dialog exists, dismiss
        // the dialog that is assigned further down.
        final android.support.v7.app.AlertDialog standbyDialog[] =  new android.support.v7.app.AlertDialog[1];

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_timeout_standby, null);

        //initialise input dialog components
        final CheckBox chkBxEnableStandby = dialogView.findViewById(R.id.chkBxEnableStandby);
        // This local field shadows the class member of the same name, so changeUid and
        // changeTimeOutStandbySleep never read this dialog's input.
        final EditText txtBxIntInput = dialogView.findViewById(R.id.txtBxIntInput);
        Button btnOk = dialogView.findViewById(R.id.btnOk);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        //set controlling on check box = disable/enable to text field
        chkBxEnableStandby.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                txtBxIntInput.setEnabled(b);
            }
        });

        // set text field en/dis status based on the timeout value
        chkBxEnableStandby.setChecked(!disabledTimeout);
        txtBxIntInput.setEnabled(!disabledTimeout);

        //when user clicks on the ok button
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // upon clicking on the ok button, action  will be different depending on the checkbox status
                if(chkBxEnableStandby.isChecked()){
                    // checkbox enabled. then, send standby timeout value

                    //convert timeout input from minutes to seconds; invalid input sends nothing
                    // and leaves the dialog open
                    int timeout_standby;
                    try {
                        timeout_standby = (int) TimeUnit.MINUTES.toSeconds(Integer.parseInt(txtBxIntInput.getText().toString()));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    CommandHandler.issueCommand(CommandFlags.SET_TIMEOUT_STANDBY_REQUEST, timeout_standby);
                    DialogManager.displayWaitingDialog(getContext(),getString(R.string.setting_timeout_settings));

                }else{
                    // checkbox disabled. then send a spcl timeout value of 1 to indicate that run to sleep will be enabled
                    CommandHandler.issueCommand(CommandFlags.SET_TIMEOUT_STANDBY_REQUEST, 1);
                    DialogManager.displayWaitingDialog(getContext(),getString(R.string.setting_timeout_settings));
                }

                standbyDialog[0].dismiss();

            }
        });

    //apply cancel button on this dialog
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //close the dialog
                standbyDialog[0].dismiss();
            }
        });

        //show dialog input
        dialogBuilder.setView(dialogView);
        standbyDialog[0] = dialogBuilder.create();
        standbyDialog[0].show();

    }


    private void initialiseUnitTypeModalComponents(View view){
        rdGrpUnitType = view.findViewById(R.id.rdGrpUnitType);
    }

    private void initialiseLaserEnableModalComponents(View view){
        rdGrpLaserEnable = view.findViewById(R.id.rdGrpEnableLaser);
    }

    private void addRadioGroupListener(){

        rdGrpUnitType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selectedRadioId) {

                // -1 stays only if neither known radio button is selected; the codes 2 and 1 match
                // those read back in setUnitType.
                int unit_type = -1;

                //get corresponding unit_type value as per value selected
                if(selectedRadioId == R.id.rdBtnFahrenheit){
                    unit_type = DatahandGeneralInfo.FAHRENHEIT;
                }else if(selectedRadioId == R.id.rdBtnCelsius){
                    unit_type = DatahandGeneralInfo.CELSIUS;
                }

                CommandHandler.issueCommand(CommandFlags.SET_UNIT_REQUEST, unit_type);
                DialogManager.displayWaitingDialog(getContext(),getString(R.string.change_unit_type));

            }
        });
    }

    private void addLaserRadioGroupListener(){

        rdGrpLaserEnable.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selectedRadioId) {

                // -1 stays only if neither known radio button is selected; 1 and 0 match the laser
                // states read in setLaserEnable.
                int enable_laser = -1;

                //get corresponding laser enable value as per value selected
                if(selectedRadioId == R.id.rdBtnLaserEnable){
                    enable_laser = DatahandGeneralInfo.LASER_ENABLED;
                }else if(selectedRadioId == R.id.rdBtnLaserDisable){
                    enable_laser = DatahandGeneralInfo.LASER_DISABLED;
                }

                CommandHandler.issueCommand(CommandFlags.SET_LASER_ENABLE_REQUEST, enable_laser);
                DialogManager.displayWaitingDialog(getContext(),getString(R.string.change_laser_enable));

            }
        });
    }

    //apply onclick listener to it corresponding image button components
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {

        //if view id is unit type image button
        if(view.getId() == imgBtnUnitType.getId()){

            //display unit type modal
            displayUnitTypeModal();

        } else if(view.getId() == imgBtnUid.getId()){

            //display input dialog to change uid
            showInputDialog(CHANGE_UID);


        }else if (view.getId() == imgBtnBluetoothName.getId()){

            //display input dialog to change bluetooth name ext
            showInputDialog(CHANGE_NAME_EXT);

        }else if(view.getId() == imgBtnRunToStandby.getId()){
            //check whether timeout standby was disabled previously or not
            if(datahandGeneralInfo != null){
                // if standby timeout was previously disabled
                if(datahandGeneralInfo.getTimeout_standby() == 1){
                    showRunToStandbyDialog(true);
                }else{
                    showRunToStandbyDialog(false);
                }
            }else{
                showRunToStandbyDialog(false);
            }




        }else if(view.getId() == imgBtnStandbyToSleep.getId()){

            //display input dialog to change timout 2 sleep
            showInputDialog(CHANGE_TIMEOUT_STANDBY_SLEEP);

        }else if(view.getId() == imgBluetoothMode.getId()){

            //get selected label mode
            String selectedLabelMode = lblBluetoothMode.getText().toString();

            if(selectedLabelMode.equals(getString(R.string.ble))){

                // switch the device back to classic mode
                changeToClassic(BluetoothScannerBle.globalGatt);
                Toast.makeText(getContext(),R.string.classic_mode,Toast.LENGTH_SHORT).show();

            }else if(selectedLabelMode.equals(getString(R.string.classic))){
                //change bluetooth mode to ble
                CommandHandler.issueCommand(CommandFlags.SET_BLE_MODE);
                DialogManager.displayWaitingDialog(getContext(),getString(R.string.change_ble_mode));
            }else{
                // The label holds neither mode string until device info has been received.
                Toast.makeText(getContext(), R.string.connect_to_device,Toast.LENGTH_SHORT).show();
            }


        }else if(view.getId() == btnFactoryReset.getId()){

            CommandHandler.issueCommand(CommandFlags.SET_FACTORY);

            DialogManager.displayWaitingDialog(getContext(), getString(R.string.setting_factory_reset));

        } else if(view.getId() == imgBtnEnableLaser.getId()){

            displayEnableLaserModal();

        }

    }

    private void changeToClassic(BluetoothGatt mBluetoothGatt){
        UUID CHARACTERISTICS_UUID_709 = UUID.fromString("45544942-4c55-4554-4845-524db87ad709");
        UUID SERVICE_UUID = UUID.fromString("45544942-4c55-4554-4845-524db87ad700");

        // Looks up the service and characteristic on the current connection; getService returns
        // null when the connected device does not offer that service.
        BluetoothGattService mBluetoothGattService = mBluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic characteristic_709 = mBluetoothGattService.getCharacteristic(CHARACTERISTICS_UUID_709);

        // Notifications are enabled on the same characteristic before the write so its replies can
        // be received.
        mBluetoothGatt.setCharacteristicNotification(characteristic_709,true);

        //write the switch-to-classic command
        byte retMsgBT2EXT[] = new byte[2];
        retMsgBT2EXT[0] = 0x1F;
        retMsgBT2EXT[1] = 0x00;
        characteristic_709.setValue(retMsgBT2EXT);
        mBluetoothGatt.writeCharacteristic(characteristic_709);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView; without it a destroyed view would keep
        // receiving broadcasts and update views that no longer exist.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(bluetoothMsgReceiver);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
