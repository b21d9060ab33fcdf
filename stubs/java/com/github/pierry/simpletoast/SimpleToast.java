// Stand-in for the SimpleToast library (com.github.pierry.simpletoast): shows plain Toasts.
package com.github.pierry.simpletoast;

import android.content.Context;
import android.widget.Toast;

public class SimpleToast {

    private SimpleToast() {
    }

    public static void ok(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void info(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void warning(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    public static void error(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    /** The icon (an icon-font name such as "{fa-exclamation-triangle}") is not drawn: the text is the message alone. */
    public static void error(Context context, String message, String icon) {
        show(context, message, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
