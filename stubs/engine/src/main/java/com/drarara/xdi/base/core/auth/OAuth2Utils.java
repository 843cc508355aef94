// Stand-in for the runtime engine: helpers for OAuth2 settings.
package com.drarara.xdi.base.core.auth;

import java.util.Properties;

public final class OAuth2Utils {

    private OAuth2Utils() {
    }

    /**
     * The clientCredentialPolicy property: "header" (any case, or the constant's name) sends the
     * client id and secret as a Basic authorization header; anything else, or none, as form parameters.
     */
    public static OAuth2.CredentialMode computeClientCredentialPolicy(Properties properties) {
        String policy = properties.getProperty("clientCredentialPolicy", "");
        return policy.equalsIgnoreCase("header") || policy.equals(OAuth2.CredentialMode.BASIC_AUTH_HEADER.name())
                ? OAuth2.CredentialMode.BASIC_AUTH_HEADER : OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET;
    }
}
