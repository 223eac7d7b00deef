package stubs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, compiled with the app. No purchase is ever paid:
 * purchase answers false to every issue. It reports as bought only the issues that a test's own
 * call to setBought named.
 */
public final class Billing {
    private static final Set<String> bought = Collections.synchronizedSet(new HashSet<String>());

    private Billing() {
    }

    /** Asks to buy the product; the stand-in answers unpaid. */
    public static boolean purchase(String productId) {
        return false;
    }

    /** The products the service reports bought. */
    public static Set<String> getPurchases() {
        return new HashSet<String>(bought);
    }

    /** For tests only: whether the service reports the product bought. */
    public static void setBought(String productId, boolean isBought) {
        if (isBought) {
            bought.add(productId);
        } else {
            bought.remove(productId);
        }
    }
}
