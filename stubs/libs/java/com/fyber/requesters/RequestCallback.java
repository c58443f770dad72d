// Stand-in for the Fyber SDK's RequestCallback: how an ad requester hands back its ad or its error.
package com.fyber.requesters;

import android.content.Intent;

public interface RequestCallback {
    void onAdAvailable(Intent intent);

    void onRequestError(RequestError requestError);
}
