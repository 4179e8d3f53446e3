// Stand-in for Google Play services' ConnectionResult: the stand-in client never fails to connect,
// so it only needs to exist for OnConnectionFailedListener.
package com.google.android.gms.common;

public final class ConnectionResult {
}
