// Stand-in for the ad SDK's ad listener: a() is "ad loaded", a(int) is "failed to load".
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a(int errorCode) {
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
