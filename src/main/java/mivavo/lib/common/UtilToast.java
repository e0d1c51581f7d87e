/*
 * Shows a short toast with the text of a string resource over the given activity.
 */
package mivavo.lib.common;

import android.app.Activity;
import android.widget.Toast;

public class UtilToast {

    public static void showMessage(int messageId, Activity activity) {
        Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
    }
}
