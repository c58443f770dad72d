// Stand-in for myAppFree's AppValidator: instead of asking myAppFree's server whether this install unlocks
// the in-app purchases, it validates only packages a run has put in validatedPackages (none by default),
// and shows its dialog as a plain AlertDialog.
package com.myappfree.appvalidator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class AppValidator {
    public interface OnAppValidatorListener {
        void validated();
    }

    public static boolean DEBUG;
    /** Packages whose install myAppFree has validated. */
    public static final Set<String> validatedPackages = new CopyOnWriteArraySet<>();

    public static void isIapToUnlock(Activity activity, OnAppValidatorListener listener) {
        if (validatedPackages.contains(activity.getPackageName())) {
            listener.validated();
        }
    }

    public static void showDialog(Activity activity, DialogInterface.OnDismissListener listener, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }
}
