/*
 * Launcher activity that plugs the shared MergeCraftAppConfig singleton into the inherited
 * activity setup.
 */
package com.telsaro.mergecraft;

import com.telsaro.android.AndroidAppActivity;
import com.telsaro.base.IAppConfig;

/**
 * The launcher activity.
 */
public class MergeCraftAppActivity extends AndroidAppActivity {

    @Override
    public IAppConfig getAppConfig() {
        return MergeCraftAppConfig.INSTANCE;
    }
}
