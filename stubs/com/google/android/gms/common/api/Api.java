// Stand-in for Google Play services' API key that GoogleApiClient.Builder.addApi takes.
package com.google.android.gms.common.api;

/**
 * Not generic, unlike Google Play services' Api<O>.
 */
public final class Api {
}
