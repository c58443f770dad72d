// Stand-in for Google Play services' Api: names a service a GoogleApiClient connects to.
package com.google.android.gms.common.api;

public final class Api {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
