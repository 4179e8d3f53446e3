// Stand-in for Crashlytics, Fabric's crash-reporting kit: not served, so a plain no-op.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
