package it.quariza.security;

public class Security {
    /** What the user is known by; private folders need some. */
    public interface Credentials {
    }
}
