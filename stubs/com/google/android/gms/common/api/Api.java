// Stand-in for Google Play services' API key type (com.google.android.gms.common.api.Api): only
// what the app's Play Games wrapper passes to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
