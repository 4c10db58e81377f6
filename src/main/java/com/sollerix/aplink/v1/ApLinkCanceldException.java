/*
 * Checked exception, so callers must catch or declare it; message is optional.
 */
package com.sollerix.aplink.v1;

/**
 * Cancel apLink 异常
 */
public class ApLinkCanceldException extends Exception {

    public ApLinkCanceldException() {
    }

    public ApLinkCanceldException(String message) {
        super(message);
    }

}
