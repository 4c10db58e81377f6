/*
 * Holds the MAC and address of a module that answered a round, both fixed at construction; only
 * the MAC has a getter, and toString prints both.
 */
package com.sollerix.aplink;

/**
 * The module that answered a linker's round.
 */
public class LinkedModule {
    private final String mac;
    private final String address;

    public LinkedModule(String mac, String address) {
        this.mac = mac;
        this.address = address;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public String toString() {
        return "LinkedModule{mac=" + mac + ", address=" + address + "}";
    }
}
