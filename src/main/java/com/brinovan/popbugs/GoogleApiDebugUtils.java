/*
 * Turns Google Play services connection codes and Games activity result codes into readable names
 * for logs. When sign-in fails because the app is misconfigured, it also logs the package name,
 * the SHA-1 fingerprint of the signing certificate and the app_id string resource.
 * printMisconfiguredDebugInfo drives the three lookups. Each lookup starts from a placeholder text
 * and keeps it when the exception it catches is thrown, so a failed lookup still yields a log
 * line. The Signature overload does the hashing and hex formatting for the Context overload.
 */
package com.brinovan.popbugs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Utilities for debugging purposes. */
class GoogleApiDebugUtils {
    /** Converts Activity (result) response code to the corresponding string. */
    static String activityResponseCodeToString(int respCode) {
        // Known codes map to their names; any other value falls through the switch to the plain
        // number below.
        switch (respCode) {
            case Activity.RESULT_OK: return "RESULT_OK";
            case Activity.RESULT_CANCELED: return "RESULT_CANCELED";
            case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
                return "RESULT_RECONNECT_REQUIRED";
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED: return "SIGN_IN_FAILED";
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED: return "RESULT_LICENSE_FAILED";
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                return "RESULT_APP_MISCONFIGURED";
            case GamesActivityResultCodes.RESULT_LEFT_ROOM: return "RESULT_LEFT_ROOM";
        }
        // Unmatched codes come back as decimal text, e.g. 12345 gives "12345", so callers get a
        // string for every int.
        return String.valueOf(respCode);
    }

    /** Converts Google Play services error code to the corresponding string. */
    static String errorCodeToString(int errorCode) {
        // Same idea as above, but unknown codes are marked, e.g. 99 gives "Error: 99".
        switch (errorCode) {
        case ConnectionResult.SUCCESS:
            return "SUCCESS";
        case ConnectionResult.SERVICE_MISSING:
            return "SERVICE_MISSING";
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            return "SERVICE_VERSION_UPDATE_REQUIRED";
        case ConnectionResult.SERVICE_DISABLED:
            return "SERVICE_DISABLED";
        case ConnectionResult.SIGN_IN_REQUIRED:
            return "SIGN_IN_REQUIRED";
        case ConnectionResult.INVALID_ACCOUNT:
            return "INVALID_ACCOUNT";
        case ConnectionResult.RESOLUTION_REQUIRED:
            return "RESOLUTION_REQUIRED";
        case ConnectionResult.NETWORK_ERROR:
            return "NETWORK_ERROR";
        case ConnectionResult.INTERNAL_ERROR:
            return "INTERNAL_ERROR";
        case ConnectionResult.SERVICE_INVALID:
            return "SERVICE_INVALID";
        case ConnectionResult.DEVELOPER_ERROR:
            return "DEVELOPER_ERROR";
        case ConnectionResult.LICENSE_CHECK_FAILED:
            return "LICENSE_CHECK_FAILED";
        default:
            return "Error: " + errorCode;
        }
    }

    /** Prints debugging information to help the developer determine why he wasn't able to
     *  sign in. */
    static void printMisconfiguredDebugInfo(Context ctx) {
        Log.w("GoogleApiHelper", "!!! App misconfigered for Google APIs");
        // With a null context only the heading is logged, because each lookup below needs a
        // Context.
        if (ctx != null) {
            Log.w("GoogleApiHelper", "    Package Details:");
            Log.w("GoogleApiHelper", "        Name:   " + ctx.getPackageName());
            Log.w("GoogleApiHelper", "        Cert:   " + getSHA1CertFingerprint(ctx));
            Log.w("GoogleApiHelper", "        App ID: " + getAppIdFromResource(ctx));
        }

    }

    /** Retrieves the App ID from the app_id resource. */
    static String getAppIdFromResource(Context ctx) {
        // Stays "???" when the resource lookup throws.
        String id = "???";
        try {
            Resources res = ctx.getResources();
            String pkgName = ctx.getPackageName();
            // getIdentifier returns 0 when no string named app_id exists; getString(0) then
            // throws, which is caught below and leaves "???".
            int res_id = res.getIdentifier("app_id", "string", pkgName);
            id = res.getString(res_id);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    /** Retrieves a string with the SHA1 fingerprint of the signature of this app. */
    static String getSHA1CertFingerprint(Context ctx) {
        // Kept only if the package lookup throws NameNotFoundException.
        String s = "(ERROR: package not found)";
        try {
            // get the signatures from the package manager:
            PackageManager pm = ctx.getPackageManager();
            // GET_SIGNATURES is what fills pkgInfo.signatures read on the next line.
            PackageInfo pkgInfo = pm.getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_SIGNATURES);
            Signature[] sigs = pkgInfo.signatures;
            // Only a single signature is fingerprinted; zero or several give a marker text
            // instead.
            if (sigs.length == 0) {
                s = "<unsigned>";
            } else if (sigs.length > 1) {
                s = "<multiple signatures>";
            }
            else {
                s = getSHA1CertFingerprint(sigs[0]);
            }
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        return s;
    }

    /** Retrieves a string with the SHA1 fingerprint of the given certificate. */
    static String getSHA1CertFingerprint(Signature sig) {
        String s = "(ERROR: SHA1 algorithm not found)";
        try {
            // SHA-1 yields 20 bytes, so the result is 20 hex pairs joined by 19 colons, 59
            // characters in all.
            byte[] sha1sig = MessageDigest.getInstance("SHA1").digest(sig.toByteArray());
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < sha1sig.length; ++i) {
                // Puts a colon before every byte except the first, giving the form "AB:CD:...".
                if (i > 0) hexString.append(":");
                // Java bytes are signed, so masking maps them to 0..255; e.g. byte -1 becomes 255,
                // hi 15 and lo 15, giving "FF", while 0x0A gives "0A" with its leading zero kept.
                int b = sha1sig[i] & 0xff;
                int hi = b >> 4;
                int lo = b & 0xf;
                hexString.append("0123456789ABCDEF".charAt(hi));
                hexString.append("0123456789ABCDEF".charAt(lo));
            }
            s = hexString.toString();
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return s;
    }
}
