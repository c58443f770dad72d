// Stand-in for the Fyber SDK's VirtualCurrencyRequester: instead of Fyber's currency server it keeps the
// coins credited per currency (by a run, standing for offers the user completed) and answers on the main
// thread with the coins earned since the last request, an error response for a currency it does not know,
// or DEVICE_NOT_CONNECTED without a network.
package com.fyber.requesters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VirtualCurrencyRequester {
    /** Coins credited and not yet requested, per known currency id. */
    public static final Map<String, Double> unclaimedCoins = new ConcurrentHashMap<>();

    private final VirtualCurrencyCallback callback;
    private String currencyId;
    private boolean notifyUser;

    private VirtualCurrencyRequester(VirtualCurrencyCallback callback) {
        this.callback = callback;
    }

    /** Credits coins in a currency, which the currency server then knows. */
    public static void credit(String currencyId, double coins) {
        unclaimedCoins.merge(currencyId, coins, Double::sum);
    }

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        return new VirtualCurrencyRequester(callback);
    }

    public VirtualCurrencyRequester forCurrencyId(String currencyId) {
        this.currencyId = currencyId;
        return this;
    }

    public VirtualCurrencyRequester notifyUserOnReward(boolean notifyUser) {
        this.notifyUser = notifyUser;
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
                Double coins = currencyId == null ? null : unclaimedCoins.replace(currencyId, 0.0);
                if (coins == null) {
                    callback.onError(new VirtualCurrencyErrorResponse("ERROR_INVALID_CURRENCY_ID", "Unknown currency id: " + currencyId));
                    return;
                }
                if (notifyUser && coins > 0) {
                    Toast.makeText(context, "You earned " + coins + " " + currencyId, Toast.LENGTH_SHORT).show();
                }
                callback.onSuccess(new VirtualCurrencyResponse(coins));
            }
        });
    }
}
