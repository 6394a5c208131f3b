package net.dravonex.nowlogapp.utility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtility {

    /**
     * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult.
     */
    public static void requestPermission(Activity activity, int requestCode, String... permissions) {
        // This returns at once. Nothing is granted yet when it returns.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * True when every one of the permissions is granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // With no permissions passed the loop never runs, so the result is true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
