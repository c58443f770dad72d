// Stand-in for the Fyber SDK's OfferWallRequester: instead of asking Fyber's servers, a request answers
// on the main thread with an Intent for the offer wall screen, or DEVICE_NOT_CONNECTED without a network.
package com.fyber.requesters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers without contacting any server: connectivity is checked when request is called, and the
 * Intent, built when the posted task runs, names its activity class only by string.
 */
public class OfferWallRequester {
    private final RequestCallback callback;
    private boolean closeOnRedirect;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester closeOnRedirect(boolean closeOnRedirect) {
        this.closeOnRedirect = closeOnRedirect;
        return this;
    }

    public void request(final Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean connected = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!connected) {
                    callback.onRequestError(RequestError.DEVICE_NOT_CONNECTED);
                    return;
                }
                Intent intent = new Intent().setComponent(new ComponentName(context, "com.fyber.ads.ofw.OfferWallActivity"));
                callback.onAdAvailable(intent.putExtra("closeOnRedirect", closeOnRedirect));
            }
        });
    }
}
