package com.sollerix.aplink;

/**
 * The round a linker runs.
 */
public enum LinkingProgress {
    /** Handing the router's SSID and password to the module through its AP. */
    CONFIGURING_MODULE,
    /** Looking for the configured module on the router's network. */
    SEARCHING_DEVICE
}
