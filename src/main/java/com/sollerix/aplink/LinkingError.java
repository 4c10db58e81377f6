package com.sollerix.aplink;

/**
 * Why a linker's round failed.
 */
public enum LinkingError {
    /** The Wi-Fi has no address to reach the module from. */
    NO_WIFI_ADDRESS,
    /** The module refused the request: its AP name or key did not match. */
    MODULE_REFUSED,
    /** Sending or receiving failed. */
    NETWORK_FAILED
}
