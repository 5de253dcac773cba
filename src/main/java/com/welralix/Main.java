package com.welralix;

/**
 * Main — entry point that delegates to {@link Application}.
 */
public class Main {

    /**
     * Passes the arguments unchanged; all startup logic lives in Application.
     */
    public static void main(String[] args) {
        Application.main(args);
    }
}
