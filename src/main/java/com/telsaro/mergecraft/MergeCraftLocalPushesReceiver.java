/*
 * Supplies the MergeCraft app configuration to the shared local-push receiver.
 */
package com.telsaro.mergecraft;

import com.telsaro.base.IAppConfig;
import com.telsaro.base.localpushes.LocalPushesReceiver;

public class MergeCraftLocalPushesReceiver extends LocalPushesReceiver {
    @Override
    protected IAppConfig getAppConfig() {
        return MergeCraftAppConfig.INSTANCE;
    }
}
