/*
 * Collects a user name and password and checks them with a REST token request on a worker thread.
 * A non-empty token saves both strings to the private "login" preferences and closes the screen.
 * onCreate must bind both text boxes and open the preferences before loginUser or onResume use
 * them. onResume also closes the screen whenever a username is already stored.
 */
package net.dravonex.nowlogapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.utility.RestUtility;

public class LoginActivity extends AppCompatActivity {

    private SharedPreferences loginPref;
    private RestUtility restUtility = new RestUtility();

    private EditText txtBxUserName;
    private EditText txtBxPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initialiseComponents();
        initialiseSharePref();
    }

    private void initialiseComponents() {
        txtBxUserName = findViewById(R.id.txtBxUserName);
        txtBxPassword = findViewById(R.id.txtBxPassword);
    }

    private void initialiseSharePref() {
        loginPref = getSharedPreferences("login", MODE_PRIVATE);
    }

    public void loginUser(View view) {
        // A one-element array, because anonymous classes capture only effectively final locals,
        // yet the worker must pass the token on to the UI runnable.
        final String[] token = {""};
        Thread authenticateUser = new Thread(new Runnable() {
            @Override
            public void run() {
                // The network request runs off the main thread, since Android rejects network
                // access there.
                token[0] = restUtility.getToken(txtBxUserName.getText().toString(),
                        txtBxPassword.getText().toString());
                // The answer is handled on the UI thread, which does not wait for the server.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty token counts as a failed login and keeps the screen open.
                        if (token[0].equals(""))
                            Toast.makeText(LoginActivity.this, R.string.invalid_login, Toast.LENGTH_SHORT).show();
                        else {
                            // Rereads the text boxes at this moment, so edits made during the
                            // request are the values saved.
                            storeUsernameAndPassword();
                            finish();
                        }
                    }
                });
            }
        });

        authenticateUser.start();
    }

    private void storeUsernameAndPassword() {
        SharedPreferences.Editor editor = loginPref.edit();

        String username = txtBxUserName.getText().toString();
        String password = txtBxPassword.getText().toString();

        editor.putString("username", username);
        editor.putString("password", password);

        // apply writes to disk in the background without blocking the UI.
        editor.apply();
    }

    private void goToMainMenu() {
        Intent mainMenu = new Intent(this, MainActivity.class);
        // These flags clear the current task, so the main menu becomes its only activity.
        mainMenu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mainMenu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The empty default means a missing key keeps the login form shown.
        if (!loginPref.getString("username", "").equals("")) {
            finish();
        }
    }
}
