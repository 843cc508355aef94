// Stand-in for the runtime engine: the settings of an OAuth2 sign-in, filled by the callers.
package com.drarara.xdi.base.core.auth;

import java.util.Map;

public class OAuth2Metadata {
    public String flowType;
    public String login;
    public String password;
    public String securityToken;
    public String clientId;
    public String clientSecret;
    public String tokenEndpoint;
    public String tokenEndpointHttpMethod = "POST";
    public String authEndpoint;
    public String refreshToken;
    public String accessToken;
    public String scope;
    public String state;
    public OAuth2.CredentialMode clientCredentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET;
    public String proxyHost;
    public int proxyPort = -1;
    public String proxyUser;
    public String proxyPassword;
    public Map<String, String> additionnalParameters;
}
