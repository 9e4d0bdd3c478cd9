// Stand-in for Fabric and Crashlytics (crash reporting): it accepts its set-up call and reports
// nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
