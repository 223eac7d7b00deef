package it.quariza.services;

import it.quariza.utils.DLog;

/** Stand-in for the analytics service: events are only logged. */
public class Analytics {
    public void trackEvent(String category, String action, String label, Long value) {
        DLog.d("Analytics", category + "/" + action + "/" + label + "/" + value);
    }
}
