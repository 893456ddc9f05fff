package com.beltatro.university.oidc;

import android.net.Uri;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Builds the OpenID Connect authorization request URL for each flow. The three builders differ only
 * in the response_type; state and nonce are fresh random values on every call.
 */
public class OIDCUtils {

    public static String codeFlowAuthenticationUrl(String authorizationEndpoint, String clientId, String redirectUrl, String[] scopes) {
        return authenticationUrl(authorizationEndpoint, "code", clientId, redirectUrl, scopes);
    }

    public static String implicitFlowAuthenticationUrl(String authorizationEndpoint, String clientId, String redirectUrl, String[] scopes) {
        return authenticationUrl(authorizationEndpoint, "id_token", clientId, redirectUrl, scopes);
    }

    public static String hybridFlowAuthenticationUrl(String authorizationEndpoint, String clientId, String redirectUrl, String[] scopes) {
        return authenticationUrl(authorizationEndpoint, "code id_token", clientId, redirectUrl, scopes);
    }

    /**
     * Appends the request parameters to the endpoint; Uri.Builder encodes them, so the
     * space-separated scopes and response types arrive as %20.
     */
    private static String authenticationUrl(String authorizationEndpoint, String responseType, String clientId, String redirectUrl, String[] scopes) {
        return Uri.parse(authorizationEndpoint).buildUpon()
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", redirectUrl)
                .appendQueryParameter("scope", TextUtils.join(" ", scopes))
                .appendQueryParameter("state", UUID.randomUUID().toString())
                .appendQueryParameter("nonce", UUID.randomUUID().toString())
                .build().toString();
    }
}
