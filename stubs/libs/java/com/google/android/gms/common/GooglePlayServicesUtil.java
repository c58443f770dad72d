// Stand-in for Google Play services' GooglePlayServicesUtil: the dialog for errors the user can fix by
// installing, updating or enabling Google Play services (its button opens the store for result), else null.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode, DialogInterface.OnCancelListener cancelListener) {
        String message;
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING: message = "This app needs Google Play services, which is missing."; break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: message = "This app needs an update of Google Play services."; break;
            case ConnectionResult.SERVICE_DISABLED: message = "This app needs Google Play services, which is disabled."; break;
            default: return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setOnCancelListener(cancelListener)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")), requestCode);
                    }
                })
                .create();
    }
}
