/*
 * Shows an indeterminate progress dialog over a bare activity while firmware is uploaded, keeping
 * that dialog in a static field shared by every instance. onCreate puts this activity in
 * Firmware's static loadingDialogActivity field, closes any dialog left by an earlier instance,
 * then opens a new one. Both the cancel listener and onDestroy dismiss the dialog and null the
 * field, so the next launch starts clean.
 */
package net.dravonex.nowlogapp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;
import net.dravonex.nowlogapp.fragments.Firmware;

public class LoadingDialog extends Activity {

    /**
     * Static, so a dialog from an earlier instance can still be reached and closed.
     */
    private static ProgressDialog progressDialog;

    /**
     * Displays a cancellable loading dialog prompting the user to wait while firmware is being uploaded.
     * Cancelling it issues CommandFlags.DEFAULT_REQUEST (-1) and closes this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Firmware.loadingDialogActivity = this;

        // The field is null on first launch or after a cancel, so the caught exception just skips
        // the dismiss.
        try {
            progressDialog.dismiss();
        } catch (NullPointerException e) {
        }

        // The final true makes the progress indicator indeterminate.
        progressDialog = ProgressDialog.show(this, getText(R.string.uploading_firmware),
                getText(R.string.please_wait), true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST);
                progressDialog.dismiss();
                progressDialog = null;

                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After a cancel the field is already null, so the exception is swallowed here as well.
        try {
            progressDialog.dismiss();
            progressDialog = null;
        } catch (NullPointerException e) {}
    }
}
