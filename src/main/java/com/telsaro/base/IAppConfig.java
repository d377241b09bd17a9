package com.telsaro.base;

/**
 * What differs between the apps built on the base activity.
 */
public interface IAppConfig {

    Class<?> getAppActivityClass();

    Class<?> getLocalPushesReceiverClass();

    /**
     * The string resource id of the web client id for sign-in, or -1 for none.
     */
    int getAuthWebClientId();
}
