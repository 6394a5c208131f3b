/*
 * Talks JSON over HttpURLConnection to one server whose base URL is read again on every request.
 * getToken trades a user name and password for a token, and sendReport and
 * sendCalibrationCertificate post a body with that token as a bearer token. All three build a
 * JSONObject, open a connection through openConnection and hand it to send, which writes the body,
 * checks for 200 and reads the reply. I/O and JSON failures become "" or false rather than
 * exceptions. The two static checks separate having a network at all from the server actually
 * answering.
 */
package net.dravonex.nowlogapp.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.dravonex.nowlogapp.domain.CalibrationCertificate;
import net.dravonex.nowlogapp.domain.CalibrationTable;
import net.dravonex.nowlogapp.domain.DataHand;
import net.dravonex.nowlogapp.domain.Report;

public class RestUtility {

    private static final String TAG = "REST_UTILITY";

    // The base URL comes from the system property "nowlog.server".
    private static final String SERVER_PROPERTY = "nowlog.server";
    /**
     * Used when the property is unset; getServerUrl adds a trailing slash to whichever value it
     * gets.
     */
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8085/";

    private static final String TOKEN_PATH = "api/token";
    private static final String PING_PATH = "api/ping";
    private static final String REPORT_PATH = "api/report";
    private static final String CERTIFICATE_PATH = "api/certificate";

    /**
     * Milliseconds, set separately on the connect and on the read, so one request can wait longer
     * than this in total.
     */
    private static final int TIMEOUT = 5000;
    private static final int PING_TIMEOUT = 2000;

    public RestUtility() {
    }

    /**
     * Returns the token the server hands out for this user name and password, or "" when the
     * server refuses them or cannot be reached. Never null.
     */
    public String getToken(String username, String password) {
        try {
            JSONObject login = new JSONObject();
            login.put("username", username);
            login.put("password", password);

            // There is no token yet, so send gets null and adds no Authorization header.
            HttpURLConnection connection = openConnection(TOKEN_PATH, "POST", TIMEOUT);
            String response = send(connection, login, null);
            if (response != null) {
                // A reply that is not JSON throws JSONException and ends in "", as does a reply
                // without a token field.
                return new JSONObject(response).optString("token", "");
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean sendReport(Report report, String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("to", report.getTo());
            body.put("base64", report.getBase64());

            HttpURLConnection connection = openConnection(REPORT_PATH, "POST", TIMEOUT);
            // send returns null for any status other than 200, so a 201 or 204 also counts as a
            // failure.
            return send(connection, body, token) != null;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendCalibrationCertificate(CalibrationCertificate certificate, String token) {
        try {
            // Dereferenced without a check, so the certificate must carry a DataHand; a null one
            // throws NullPointerException, which the catch below does not cover.
            DataHand dataHand = certificate.getDataHand();
            JSONObject dataHandJson = new JSONObject();
            dataHandJson.put("uid", dataHand.getUid());
            dataHandJson.put("label", dataHand.getLabel());
            dataHandJson.put("type", dataHand.getType());

            JSONObject body = new JSONObject();
            body.put("operator_name", certificate.getOperator_name());
            body.put("cert_ref_instrument", certificate.getCert_ref_instrument());
            body.put("date_of_issue", certificate.getDate_of_issue());
            body.put("datahand", dataHandJson);
            // Each table becomes an array of rows holding reference_temp and datahand_temp.
            body.put("probe_cal_table", toJsonArray(certificate.getProbeCalTable()));
            body.put("ir_cal_table", toJsonArray(certificate.getIrCalTable()));

            HttpURLConnection connection = openConnection(CERTIFICATE_PATH, "POST", TIMEOUT);
            return send(connection, body, token) != null;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Only says a network is up, not that the server answers; checkActiveInternetConnection
        // covers that.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * True when the server answers its ping. Callers run this on the main thread, so the request
     * runs on its own thread and this waits for it.
     */
    public static boolean checkActiveInternetConnection() {
        // A one-element array, because the anonymous Runnable can capture only final locals but
        // must hand its answer back.
        final boolean[] result = {false};
        Thread ping = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = openConnection(PING_PATH, "GET", PING_TIMEOUT);
                    // Any status but 200, a 204 or 500 for instance, reports the server as down;
                    // an IOException leaves the false in place.
                    result[0] = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    connection.disconnect();
                } catch (IOException e) {
                    Log.i(TAG, "SERVER NOT REACHABLE: " + e.getMessage());
                }
            }
        });

        try {
            ping.start();
            // Blocks the caller until the ping ends, bounded by PING_TIMEOUT for the connect and
            // again for the read; an interrupt ends the wait early with whatever result holds at
            // that point.
            ping.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result[0];
    }

    private static String getServerUrl() {
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER_URL);
        // A property value without a trailing slash gains one, so "api/ping" is appended as a path
        // segment instead of running straight into the port.
        return url.endsWith("/") ? url : url + "/";
    }

    private static HttpURLConnection openConnection(String path, String method, int timeout) throws IOException {
        URL url = new URL(getServerUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The method must be set before the connection is opened, which happens later in send or
        // at getResponseCode.
        connection.setRequestMethod(method);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        return connection;
    }

    /**
     * Posts the JSON body (with the token as a bearer token when given) and returns the response
     * body, or null when the server does not answer 200.
     */
    private String send(HttpURLConnection connection, JSONObject body, String token) throws IOException {
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // getToken passes null here; the two other posts pass whatever token they were given.
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }

            // WRITE THE REQUEST
            OutputStream out = connection.getOutputStream();
            // Encoded as UTF-8 to match the charset declared in Content-Type.
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            // A 4xx or 5xx answer comes back as a code rather than an exception, which lets the
            // check below log it.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, connection.getURL() + " ANSWERED " + responseCode);
                return null;
            }

            // READ THE RESPONSE
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int length;
            // Copies the reply in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((length = in.read(data)) != -1) {
                buffer.write(data, 0, length);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            // Runs on every path, including the non-200 return and thrown IOExceptions, which
            // still reach the caller's catch.
            connection.disconnect();
        }
    }

    private JSONArray toJsonArray(ArrayList<CalibrationTable> calibrationTables) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // A null list is sent as an empty array.
        if (calibrationTables != null) {
            for (CalibrationTable calibrationTable : calibrationTables) {
                JSONObject row = new JSONObject();
                // Boxed as Float so the JSON keeps the float's own digits (0.1, not 0.10000000149).
                row.put("reference_temp", Float.valueOf(calibrationTable.getReferenceInstrumentValue()));
                row.put("datahand_temp", Float.valueOf(calibrationTable.getDataHandValue()));
                jsonArray.put(row);
            }
        }
        return jsonArray;
    }
}
