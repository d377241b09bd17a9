// Stand-in for the Facebook Audience Network's settings (an ad service, not rebuilt): it keeps the test devices.
package com.facebook.ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdSettings {

    private static final List<String> TEST_DEVICES = new ArrayList<>();

    public static synchronized void addTestDevices(Collection<String> devices) {
        TEST_DEVICES.addAll(devices);
    }
}
