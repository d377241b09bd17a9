/*
 * One shared configuration naming this app's activity, its local-push receiver and the string
 * resource for the sign-in web client id; the private constructor keeps INSTANCE the only
 * instance.
 */
package com.telsaro.mergecraft;

import com.telsaro.base.IAppConfig;

public class MergeCraftAppConfig implements IAppConfig {

    public static final MergeCraftAppConfig INSTANCE = new MergeCraftAppConfig();

    private MergeCraftAppConfig() {
    }

    @Override
    public Class<?> getAppActivityClass() {
        return MergeCraftAppActivity.class;
    }

    @Override
    public Class<?> getLocalPushesReceiverClass() {
        return MergeCraftLocalPushesReceiver.class;
    }

    @Override
    public int getAuthWebClientId() {
        return R.string.default_web_client_id;
    }
}
