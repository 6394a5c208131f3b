/*
 * Shows or hides a progress panel inside the given root view. That view must contain views with
 * the ids layoutProgress and lblProgressMessage.
 */
package net.dravonex.nowlogapp.utility;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dravonex.nowlogapp.R;

public class ProgressBarUtil {

    /**
     * _messageRes is a string resource id, passed to TextView.setText(int).
     */
    public static void showProgress(View _rootView, int _messageRes) {

        LinearLayout layoutProgress = _rootView.findViewById(R.id.layoutProgress);
        TextView lblProgressMessage = _rootView.findViewById(R.id.lblProgressMessage);

        layoutProgress.setVisibility(View.VISIBLE);
        lblProgressMessage.setText(_messageRes);
    }

    public static void dismissProgress(View _rootView) {
        LinearLayout layoutProgress = _rootView.findViewById(R.id.layoutProgress);
        TextView lblProgressMessage = _rootView.findViewById(R.id.lblProgressMessage);

        // GONE removes the panel from the layout as well as hiding it.
        layoutProgress.setVisibility(View.GONE);
        lblProgressMessage.setText("");
    }

}
