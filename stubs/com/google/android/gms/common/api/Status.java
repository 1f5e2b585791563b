// Stand-in for Google Play services' result status (com.google.android.gms.common.api.Status): the
// sign-in services are not served or reachable here; only the members the app's wrappers call.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
