package it.quariza.treenewsstand.utils;

public class Reply {
    /** Where an answer came from. */
    public enum Type {
        NETWORK,
        CACHE
    }
}
