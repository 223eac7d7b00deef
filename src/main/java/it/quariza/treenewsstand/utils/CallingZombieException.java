package it.quariza.treenewsstand.utils;

/**
 * Thrown when an adapter or listener needs its activity and the activity is gone.
 */
public class CallingZombieException extends RuntimeException {
}
