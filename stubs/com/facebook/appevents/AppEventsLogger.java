/*
 * Stand-in for the Facebook SDK's AppEventsLogger (facebook-core, an AAR that Maven can't put on a
 * class path; the real one uploads events to Facebook's servers). It keeps every event and purchase
 * in order in the static list `logged`, which the example and tests read, and writes each to
 * Logcat. A purchase is kept as an event named "fb_mobile_purchase" with its amount and currency.
 * flush has nowhere to send them, so it only logs how many are kept.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    /** One logged event or purchase; amount and currency are null for plain events. */
    public static class Event {
        public final String name;
        public final Bundle parameters;
        public final BigDecimal amount;
        public final Currency currency;

        Event(String name, Bundle parameters, BigDecimal amount, Currency currency) {
            this.name = name;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
            this.amount = amount;
            this.currency = currency;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name);
            if (amount != null) sb.append(' ').append(amount.toPlainString()).append(' ').append(currency);
            sb.append(" {");
            String sep = "";
            for (String key : parameters.keySet()) {
                sb.append(sep).append(key).append('=').append(parameters.get(key));
                sep = ", ";
            }
            return sb.append('}').toString();
        }
    }

    /** Every event and purchase logged so far, in order. */
    public static final List<Event> logged = new ArrayList<>();

    private AppEventsLogger() { }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        keep(new Event(eventName, parameters, null, null));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        keep(new Event("fb_mobile_purchase", parameters, purchaseAmount, currency));
    }

    public void flush() {
        synchronized (logged) {
            Log.d(TAG, "flush: " + logged.size() + " events kept, no server to send them to");
        }
    }

    private static void keep(Event event) {
        Log.d(TAG, "event " + event);
        synchronized (logged) {
            logged.add(event);
        }
    }
}
