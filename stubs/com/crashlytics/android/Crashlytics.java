// Stand-in for Fabric and Crashlytics (crash reporting): it accepts its set-up call and reports
// nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
