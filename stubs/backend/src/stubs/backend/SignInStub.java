// Stand-in for the publisher's OpenID Connect sign-in server (not rebuilt): discovery, an authorize
// step that signs in the user of stubs/backend/content/user.json at once, the code-for-tokens
// exchange, and end session.
package stubs.backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints under /auth/realms/app:
 * GET  /.well-known/openid-configuration        the discovery document
 * GET  /protocol/openid-connect/auth?...        302 to redirect_uri with a new code and the state
 * POST /protocol/openid-connect/token           tokens for a code (or a refresh token) it issued
 * GET  /protocol/openid-connect/logout          ends the session of the id_token_hint
 * The ID token is not signed: the app reads its claims only.
 */
final class SignInStub {
    static final String REALM = "/auth/realms/app";
    private static final String OIDC = REALM + "/protocol/openid-connect";
    private static final long LIFETIME_SECONDS = 300;

    private final ContentStore store;
    /** code or refresh token: the nonce of its authorization request ("" when none) */
    private final Map<String, String> grants = new ConcurrentHashMap<>();
    /** The ID tokens of sessions not ended. */
    private final Map<String, Boolean> sessions = new ConcurrentHashMap<>();

    SignInStub(ContentStore store) {
        this.store = store;
    }

    /** The answer to this request as {status, content type, body, location}; null when not an auth path. */
    String[] answer(String method, String path, Map<String, String> params, String base) {
        String issuer = base + REALM;
        if (path.equals(REALM + "/.well-known/openid-configuration")) {
            return json(200, "{\"issuer\":\"" + issuer + "\",\"authorization_endpoint\":\"" + base + OIDC + "/auth\","
                    + "\"token_endpoint\":\"" + base + OIDC + "/token\",\"end_session_endpoint\":\"" + base + OIDC + "/logout\","
                    + "\"jwks_uri\":\"" + base + OIDC + "/certs\",\"response_types_supported\":[\"code\"],"
                    + "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
        }
        if (path.equals(OIDC + "/auth") && method.equals("GET")) {
            String redirect = params.get("redirect_uri");
            if (redirect == null || !"code".equals(params.get("response_type"))) return json(400, "{\"error\":\"invalid_request\"}");
            String code = UUID.randomUUID().toString();
            grants.put(code, params.getOrDefault("nonce", ""));
            String state = params.get("state");
            String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                    + (state != null ? "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) : "");
            return new String[] {"302", "text/plain", "", location};
        }
        if (path.equals(OIDC + "/token") && method.equals("POST")) {
            String grant = "refresh_token".equals(params.get("grant_type")) ? params.get("refresh_token") : params.get("code");
            String nonce = grant == null ? null : grants.remove(grant);
            if (nonce == null) return json(400, "{\"error\":\"invalid_grant\"}");
            return json(200, tokens(issuer, params.get("client_id"), nonce));
        }
        if (path.equals(OIDC + "/logout") && method.equals("GET")) {
            String hint = params.get("id_token_hint");
            return sessions.remove(hint == null ? "" : hint) != null ? json(200, "{}") : json(400, "{\"error\":\"invalid_request\"}");
        }
        return path.startsWith(REALM + "/") ? json(404, "{\"error\":\"not_found\"}") : null;
    }

    /** The user ("sub") of an ID token this server issued and has not ended the session of; else null. */
    String subjectOf(String idToken) {
        if (idToken == null || !sessions.containsKey(idToken)) return null;
        String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
        return field(payload, "sub");
    }

    private String tokens(String issuer, String clientId, String nonce) {
        String user = store.get("user");
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"iss\":\"" + issuer + "\",\"aud\":\"" + clientId + "\",\"sub\":\"" + field(user, "sub") + "\","
                + "\"name\":\"" + field(user, "name") + "\",\"email\":\"" + field(user, "email") + "\","
                + "\"iat\":" + now + ",\"exp\":" + (now + LIFETIME_SECONDS)
                + (nonce.isEmpty() ? "" : ",\"nonce\":\"" + nonce + "\"") + "}";
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = base64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".unsigned";
        String refreshToken = UUID.randomUUID().toString();
        grants.put(refreshToken, "");
        sessions.put(idToken, true);
        return "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":" + LIFETIME_SECONDS
                + ",\"refresh_token\":\"" + refreshToken + "\",\"id_token\":\"" + idToken + "\"}";
    }

    /** The first string field of that name in the JSON, or "". */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : "";
    }

    private static String[] json(int status, String body) {
        return new String[] {String.valueOf(status), "application/json; charset=utf-8", body, null};
    }
}
