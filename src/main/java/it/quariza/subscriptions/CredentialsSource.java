/*
 * Contract for a host that holds subscription credentials, reports whether subscriptions are
 * enabled, and validates magazines against them.
 */
package it.quariza.subscriptions;

import it.quariza.entities.Magazine;
import it.quariza.security.SubscriptionAppSecurity;

public interface CredentialsSource {
    public SubscriptionAppSecurity.SubscriptionUserCredentials getCredentials();
    public void setCredentials(SubscriptionAppSecurity.SubscriptionUserCredentials cred);
    public boolean validateMag(Magazine mag);
    public Boolean isSubEnabled();
}
