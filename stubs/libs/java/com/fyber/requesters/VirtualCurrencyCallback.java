// Stand-in for the Fyber SDK's VirtualCurrencyCallback: the answers of a virtual currency request.
package com.fyber.requesters;

import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;

public interface VirtualCurrencyCallback {
    void onRequestError(RequestError requestError);

    void onSuccess(VirtualCurrencyResponse response);

    void onError(VirtualCurrencyErrorResponse errorResponse);
}
