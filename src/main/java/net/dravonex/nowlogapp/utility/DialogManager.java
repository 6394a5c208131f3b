/*
 * Shows one information dialog at a time, held in a static field, and closes it on request.
 * Tapping Cancel and cancelling with the back key both send CommandFlags.DEFAULT_REQUEST through
 * CommandHandler. closeDialog dismisses whichever dialog was shown last.
 */
package net.dravonex.nowlogapp.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import net.dravonex.nowlogapp.R;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandFlags;
import net.dravonex.nowlogapp.dravonex_api.handler.CommandHandler;

public class DialogManager {

    private static AlertDialog informationDialog;

    public static void displayWaitingDialog(final Context _context, String _body){

        informationDialog = new AlertDialog.Builder(_context).create();
        // A touch outside the dialog does not cancel it, but the back key still does and fires the
        // cancel listener below.
        informationDialog.setCanceledOnTouchOutside(false);

        informationDialog.setTitle(_context.getString(R.string.information));
        informationDialog.setMessage(_body);

        informationDialog.setButton(
                DialogInterface.BUTTON_NEUTRAL,
                _context.getText(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int i) {

                        CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST);

                        // dismiss does not trigger the OnCancelListener, so this path issues the
                        // command only once.
                        dialog.dismiss();
                    }
                });

        informationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                CommandHandler.issueCommand(CommandFlags.DEFAULT_REQUEST);
            }
        });

        informationDialog.show();

    }

    /**
     * Swallows the NullPointerException thrown when no dialog has been shown yet.
     */
    public static void closeDialog(){
        try {
            informationDialog.dismiss();
        } catch (NullPointerException e) {}
    }
}
