// Stand-in for the Facebook SDK's AppEventsLogger: instead of sending app events to Facebook it keeps
// every event and purchase logged, and which context has the app activated, where a run can read them.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    /** One logged event: its name, the value to sum and its parameters. */
    public static final class Event {
        public final String name;
        public final double valueToSum;
        public final Bundle parameters;

        Event(String name, double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    /** Every event logged by any logger, in order. */
    public static final List<Event> events = new CopyOnWriteArrayList<>();
    /** The context that activated the app last, or null while it is deactivated. */
    public static volatile Context activeContext;

    private AppEventsLogger() {}

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        events.add(new Event(eventName, valueToSum, parameters));
    }

    /** A purchase is the event "fb_mobile_purchase" summing the amount, with the currency as a parameter. */
    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Bundle parameters = new Bundle();
        parameters.putString("fb_currency", currency.getCurrencyCode());
        logEvent("fb_mobile_purchase", purchaseAmount.doubleValue(), parameters);
    }

    public static void activateApp(Context context) {
        activeContext = context;
    }

    public static void deactivateApp(Context context) {
        if (activeContext == context) {
            activeContext = null;
        }
    }
}
