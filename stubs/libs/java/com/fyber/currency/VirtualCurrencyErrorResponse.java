// Stand-in for the Fyber SDK's VirtualCurrencyErrorResponse: the currency server's refusal.
package com.fyber.currency;

public class VirtualCurrencyErrorResponse {
    private final String errorCode;
    private final String errorMessage;

    public VirtualCurrencyErrorResponse(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
