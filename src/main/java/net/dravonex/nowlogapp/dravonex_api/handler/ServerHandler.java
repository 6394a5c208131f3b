/*
 * Sends a report or calibration certificate to the server. Each call starts a new background
 * thread, reads the credentials from the "login" shared preferences, fetches a token, posts the
 * item and then shows a short toast with the outcome. Both methods return at once, and callers get
 * no result.
 */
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
        // A one-element array lets the anonymous Runnable record the outcome, because captured
        // locals must be effectively final.
        final boolean[] result = {false};

        Thread sendEvent = new Thread(new Runnable() {
            @Override
            public void run() {
                RestUtility restUtility = new RestUtility();
                // Missing credentials default to empty strings, which are still passed to
                // getToken.
                String username = preferences.getString("username", "");
                String password = preferences.getString("password", "");
                String token = restUtility.getToken(username, password);
                // Logs only whether a token arrived, never the token itself.
                Log.i(TAG, "TOKEN received: " + (token != null));
                result[0] = restUtility.sendReport(report, token);
                showOutcome(activity, result[0], "success: log is sent", "error: log is not sent");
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
                // The certificate is logged after the send attempt.
                Log.i(TAG, certificate.toString());
                showOutcome(activity, result[0], "success: certificate is sent", "error: certificate is not sent");
            }
        });

        sendEvent.start();
    }

    /** Shows on the UI thread whether the send worked; the sending thread does not wait for it. */
    private static void showOutcome(final Activity activity, final boolean sent, final String success,
                                    final String failure) {
        // Toasts must be shown from the UI thread, so the message is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, sent ? success : failure, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
