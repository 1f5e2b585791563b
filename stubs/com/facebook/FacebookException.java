// Stand-in for the Facebook SDK's error (com.facebook.FacebookException): Facebook's sign-in service
// is not reachable here; only the members the app's Facebook wrapper calls.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
