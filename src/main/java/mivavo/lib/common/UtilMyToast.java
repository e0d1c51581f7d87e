/*
 * Shows a short toast with the given text through the given context.
 */
package mivavo.lib.common;

import android.content.Context;
import android.widget.Toast;

public class UtilMyToast {

    public static void showMyMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
