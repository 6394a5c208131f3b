package net.dravonex.nowlogapp.dravonex_api.handler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import net.dravonex.nowlogapp.domain.CalibrationCertificate;
import net.dravonex.nowlogapp.domain.Report;
import net.dravonex.nowlogapp.utility.RestUtility;

public class ServerHandler {

    private static final String TAG = "SERVER_HANDLER";

    public static void sendReport(final Activity activity, final Report report) {
        final SharedPreferences preferences = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        final boolean[] result = {false};

        Thread sendEvent = new Thread(new Runnable() {
            @Override
            public void run() {
                RestUtility restUtility = new RestUtility();
                String username = preferences.getString("username", "");
                String password = preferences.getString("password", "");
                String token = restUtility.getToken(username, password);
                Log.i(TAG, "TOKEN received: " + (token != null));
                result[0] = restUtility.sendReport(report, token);
                // The outcome is shown on the UI thread, which does not wait for the upload.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result[0]) {
                            Toast.makeText(activity, "success: log is sent", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "error: log is not sent", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        sendEvent.start();
    }

    public static void sendDatahandCertificate(final Activity activity, final CalibrationCertificate certificate) {
        final SharedPreferences preferences = activity.getSharedPreferences("login", Context.MODE_PRIVATE);
        final boolean[] result = {false};

        Thread sendEvent = new Thread(new Runnable() {
            @Override
            public void run() {
                RestUtility restUtility = new RestUtility();
                String username = preferences.getString("username", "");
                String password = preferences.getString("password", "");
                String token = restUtility.getToken(username, password);
                result[0] = restUtility.sendCalibrationCertificate(certificate, token);
                Log.i(TAG, certificate.toString());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result[0]) {
                            Toast.makeText(activity, "success: certificate is sent", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(activity, "error: certificate is not sent", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        sendEvent.start();
    }

}
