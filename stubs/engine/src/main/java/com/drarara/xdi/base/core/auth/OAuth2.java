// Stand-in for the runtime engine: a plain OAuth2 sign-in client. The resource-owner password grant
// is a real form POST to the token endpoint; for other flows the access token already in the
// metadata is returned.
package com.drarara.xdi.base.core.auth;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class OAuth2 {

    public enum CredentialMode {
        PARAMETER_CLIENT_ID_AND_SECRET, BASIC_AUTH_HEADER
    }

    private OAuth2() {
    }

    /** The flow is the password grant when its name says so ("Resource Owner Password Credentials Grant" or "password"). */
    public static String getToken(OAuth2Metadata md) throws Exception {
        String flow = md.flowType == null ? "" : md.flowType.toLowerCase();
        if (!flow.contains("password")) {
            return md.accessToken;
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "password");
        form.put("username", md.login);
        // The security token, when there is one, follows the password as the password grant expects.
        form.put("password", md.password == null ? null : md.password + (md.securityToken == null ? "" : md.securityToken));
        if (md.scope != null) {
            form.put("scope", md.scope);
        }
        if (md.additionnalParameters != null) {
            form.putAll(md.additionnalParameters);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder();
        if (md.clientCredentialPolicy == CredentialMode.BASIC_AUTH_HEADER) {
            String basic = md.clientId + ":" + md.clientSecret;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
        } else {
            form.put("client_id", md.clientId);
            form.put("client_secret", md.clientSecret);
        }
        String body = form.entrySet().stream().filter(e -> e.getValue() != null)
                .map(e -> enc(e.getKey()) + "=" + enc(e.getValue())).collect(Collectors.joining("&"));
        if ("GET".equalsIgnoreCase(md.tokenEndpointHttpMethod)) {
            request.uri(URI.create(md.tokenEndpoint + (md.tokenEndpoint.contains("?") ? "&" : "?") + body)).GET();
        } else {
            request.uri(URI.create(md.tokenEndpoint)).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body));
        }
        HttpClient.Builder client = HttpClient.newBuilder();
        if (md.proxyHost != null) {
            client.proxy(ProxySelector.of(new InetSocketAddress(md.proxyHost, md.proxyPort < 0 ? 80 : md.proxyPort)));
            if (md.proxyUser != null) {
                client.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(md.proxyUser,
                                (md.proxyPassword == null ? "" : md.proxyPassword).toCharArray());
                    }
                });
            }
        }
        HttpResponse<String> response = client.build().send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonNode json = response.body().isBlank() ? null : new ObjectMapper().readTree(response.body());
        if (response.statusCode() >= 400 || json == null || json.has("error") || !json.has("access_token")) {
            throw new Exception("OAuth2 token request to " + md.tokenEndpoint + " failed (HTTP " + response.statusCode() + "): " + response.body());
        }
        return json.get("access_token").asText();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
