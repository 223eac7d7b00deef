/*
 * Wraps a click listener so that subclasses run code just before and just after the wrapped
 * listener handles the same view.
 */
package it.quariza.treenewsstand.utils;

import android.view.View;

public class ListenerUtils {

    /**
     * Calls willDelegateClick, the delegate's onClick, then didDelegateClick.
     */
    public static abstract class DelegatingOnClickListener implements View.OnClickListener {
        private final View.OnClickListener delegate;

        public DelegatingOnClickListener(View.OnClickListener delegate) {
            this.delegate = delegate;
        }

        public abstract void willDelegateClick(View v);

        public abstract void didDelegateClick(View v);

        @Override
        public void onClick(View v) {
            willDelegateClick(v);
            // If the delegate throws, didDelegateClick is not reached.
            delegate.onClick(v);
            didDelegateClick(v);
        }
    }
}
