/*
 * Holds one pending authentication request: the user id, the request uuid, the text shown to the
 * user, and which kind of check it is. Instances are Serializable so they can travel in Intent
 * extras. Equality compares only the uuid, ignoring case, which lets list lookups match a request
 * rebuilt from another source.
 */
package com.elratia.accessauthenticator.requests;

import java.io.Serializable;

public class AuthenticationRequest implements Serializable {
    private int aaUserId;
    private String uuid;
    private String message;
    private AuthenticationFunction function;

    public AuthenticationRequest() {}

    public AuthenticationRequest(int aaUserId, String uuid, String message, AuthenticationFunction function) {
        this.aaUserId = aaUserId;
        this.uuid = uuid;
        this.message = message;
        this.function = function;
    }

    public int getAaUserId() {
        return aaUserId;
    }

    public void setAaUserId(int aaUserId) {
        this.aaUserId = aaUserId;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AuthenticationFunction getFunction() {
        return function;
    }

    public void setFunction(AuthenticationFunction function) {
        this.function = function;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Any object that is not an AuthenticationRequest, including null, is unequal; this
        // object's own uuid must be non-null, or equalsIgnoreCase throws NullPointerException.
        if(!(obj instanceof  AuthenticationRequest)) {
            result = false;
        }else {
            AuthenticationRequest other = (AuthenticationRequest)obj;
            result = uuid.equalsIgnoreCase(other.getUuid());
        }

        return result;
    }

    /**
     * The number for each kind is its declaration position, so INVALID is 0 and YUBIKEY is 4;
     * reordering the constants changes the numbers sent and received.
     */
    public enum AuthenticationFunction {
        INVALID,
        OTP,
        PUSH,
        BIOMETRIC,
        YUBIKEY;

        public int toValue() {
            return ordinal();
        }

        public static AuthenticationFunction fromValue(int value) {
            for(AuthenticationFunction function: AuthenticationFunction.values()){
                if(function.ordinal() == value){
                    return function;
                }
            }

            // Values outside 0 to 4, such as -1 or 7, map to INVALID instead of throwing.
            return INVALID;
        }
    }
}
