package it.quariza.treenewsstand;

/** Told when a subscriber has logged in. */
public interface LoginEventSource {
    void didLoggedIn(String username);
}
