/*
 * Names SharedPreferences files and keys, and provides writers that save the last Bluetooth
 * device, engineering mode, the issuer's name and the certified instrument name. Each writer opens
 * its named file in private mode, puts its values and calls apply. apply updates the in-memory
 * copy at once and writes to disk in the background, so a failed disk write is not reported to the
 * caller. A reader must use the same file name and key to see a value.
 */
package net.dravonex.nowlogapp.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefUtility {

    public static final int CLASSIC = 0, BLE = 1;
    public static final String LOGIN_PREF = "login";
    public static final String USERNAME_PREF = "username";
    public static final String PASSWORD_PREF = "password";

    //LAST USED BLUETOOTH DEVICE
    public static final String LATEST_BLUETOOTH_DEVICE = "latest_bluetooth_device";
    /**
     * Keys inside the LATEST_BLUETOOTH_DEVICE file, written by the two Bluetooth methods below.
     */
    public static final String BLUETOOTH_MAC_ADDRESS = "bluetooth_mac_address";
    public static final String BLUETOOTH_NAME = "bluetooth_name";
    public static final String BLUETOOTH_TYPE = "bluetooth_type";

    //ENGINEERING MODE
    public static final String ENGINEER_MODE_PREF = "engineer_mode";
    public static final String IS_ENGINEER = "is_engineer";

    //ISSUED BY
    public static final String ISSUED_BY_PREF = "issued_by";
    public static final String ISSUED_BY_FIRST_NAME = "first_name";
    public static final String ISSUED_BY_SURNAME = "surname";

    //BUSINESS INFORMATION
    public static final String BUSINESS_PREF = "business_pref";
    public static final String BUSINESS_NAME =  "business_name";
    public static final String ADDRESS_1 =  "address_1";
    public static final String ADDRESS_2 =  "address_2";
    public static final String CITY =  "city";
    public static final String PHONE_NUMBER =  "phone_number";
    public static final String EMAIL_ADDRESS =  "email_address";

    //CERTIFIED INSTRUMENT
    public static final String CERTIFIED_INSTRUMENT_PREF = "cert_instrument_pref";
    public static final String CERTIFIED_INSTRUMENT_NAME = "cert_instrument_name";


    /**
     * Writes address, name and type together in one edit, replacing any device saved earlier.
     */
    public static void storeLastUsedBluetoothDevice(Context _context, String _address, String _name, int type) {
        SharedPreferences preferences = _context.getSharedPreferences(LATEST_BLUETOOTH_DEVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = preferences.edit();

        sharedPreferenceEditor.putString(BLUETOOTH_MAC_ADDRESS, _address);
        sharedPreferenceEditor.putString(BLUETOOTH_NAME, _name);
        sharedPreferenceEditor.putInt(BLUETOOTH_TYPE, type);
        sharedPreferenceEditor.apply();
    }

    /**
     * Overwrites only the type key in the same file that storeLastUsedBluetoothDevice writes,
     * leaving the stored address and name unchanged.
     */
    public static void storeLastBluetoothModule(Context _context, int module) {
        SharedPreferences preferences = _context.getSharedPreferences(LATEST_BLUETOOTH_DEVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = preferences.edit();
        sharedPreferenceEditor.putInt(BLUETOOTH_TYPE, module);
        sharedPreferenceEditor.apply();
    }

    public static void storeEngineeringMode(Context _context, boolean isEngineer) {
        SharedPreferences preferences = _context.getSharedPreferences(ENGINEER_MODE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = preferences.edit();
        sharedPreferenceEditor.putBoolean(IS_ENGINEER, isEngineer);
        sharedPreferenceEditor.apply();
    }

    /**
     * Both parts of the name go into one edit, so a single apply saves them together.
     */
    public static void storeIssuedBy(Context _context, String _firstName, String _surname) {
        SharedPreferences preferences = _context.getSharedPreferences(ISSUED_BY_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = preferences.edit();
        sharedPreferenceEditor.putString(ISSUED_BY_FIRST_NAME, _firstName);
        sharedPreferenceEditor.putString(ISSUED_BY_SURNAME, _surname);
        sharedPreferenceEditor.apply();
    }

    public static void storeCertifiedReferenceInstrument(Context _context, String _instrumentName) {
        SharedPreferences preferences = _context.getSharedPreferences(CERTIFIED_INSTRUMENT_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferenceEditor = preferences.edit();
        sharedPreferenceEditor.putString(CERTIFIED_INSTRUMENT_NAME, _instrumentName);
        sharedPreferenceEditor.apply();
    }

}
