/*
 * Holds string constants for the Uber SSO bridge: option keys, result status values and the names
 * of the success, failure and access-token events.
 */
package com.dalrilia.reactnative;

/**
 *  Keys and event names used by the Uber SSO bridge.
**/
public class RNUberSSOConstants {

    static final String uberClientId = "clientId";
    static final String uberRedirectUri = "redirectUri";
    static final String uberEnvironment = "environment";
    static final String uberIsDebug = "isDebug";

    /**
     * Holds the same value as uberSuccess.
     */
    static final String SUCCESS = "success";
    static final String uberSuccess = "success";
    static final String uberFailure = "failure";

    static final String uberOnSSOSuccess = "onUberSSOSuccess";
    static final String uberOnSSOFailure = "onUberSSOFailure";
    static final String uberOnSSOAccessToken = "onSSOUberSSOAccessToken";
}
