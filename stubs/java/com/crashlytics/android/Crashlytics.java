// Stand-in for the crash reporting kit: an inert object handed to the kit loader.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
