/*
 * Enum of the two URI schemes, each holding the lowercase scheme string that value() returns.
 */
package com.vmware.transfer.util;

/**
 * Set of supported URI schemes
 */
public enum Schemes {
    HTTP("http"),
    HTTPS("https");

    private String value;

    private Schemes(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
