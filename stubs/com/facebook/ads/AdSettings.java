// Stand-in for the Facebook Audience Network's settings (an ad service, not rebuilt): no ads are served
// through it, so the test devices are not kept.
package com.facebook.ads;

import java.util.Collection;

public class AdSettings {

    public static void addTestDevices(Collection<String> devices) {
    }
}
