/*
 * Signals that no auth manager could be reached; it carries no message or cause.
 */
package com.elratia.accessauthenticator.services;

public class CouldNotConnectException extends Exception {
    public CouldNotConnectException() {
        super();
    }
}
