package com.garratra.app;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Last check on what crosses from Java to the web page: no share-link secrets in values and no
 * secret-named keys. Ordinary https links, e-mails and UUIDs (hwids) pass.
 */
final class NativeBoundaryGuard {
    // Share-link schemes, as ServerConfigParser knows them.
    private static final Pattern SHARE_LINK = Pattern.compile(
        "(?i)(?<![a-z0-9])(vless|vmess|trojan|ss|hysteria2?|hy2|tuic)://");
    // Credentials before the host of any link: scheme://user:pass@host.
    private static final Pattern USERINFO = Pattern.compile("://[^/?#\\s@]*@");
    // Link query parameters that carry credentials or Reality keys.
    private static final Pattern SECRET_PARAM = Pattern.compile(
        "(?i)(?<![a-z0-9_])(uuid|password|pbk|sid|auth)=[^&\\s]");
    // The same values as JSON keys, e.g. a notice cut from an unparsable Xray profile.
    private static final Pattern SECRET_JSON_KEY = Pattern.compile(
        "(?i)\"(id|uuid|password|publicKey|privateKey|shortId|auth)\"\\s*:");
    // Base64 of a JSON object: a vmess link body or a bearer token.
    private static final Pattern BASE64_JSON = Pattern.compile("eyJ[A-Za-z0-9+/_=-]{16,}");

    private NativeBoundaryGuard() {
    }

    static boolean hasForbiddenValueFragment(String text) {
        if (text == null || text.isEmpty()) return false;
        return SHARE_LINK.matcher(text).find()
            || USERINFO.matcher(text).find()
            || SECRET_PARAM.matcher(text).find()
            || SECRET_JSON_KEY.matcher(text).find()
            || BASE64_JSON.matcher(text).find();
    }

    /**
     * Walks objects, arrays and strings; numbers, booleans and nulls always pass.
     */
    static void assertSafe(Object result) throws SecurityException {
        if (result instanceof JSONObject) {
            JSONObject object = (JSONObject) result;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (isSecretKey(key)) throw new SecurityException("secret-named key");
                assertSafe(object.opt(key));
            }
        } else if (result instanceof JSONArray) {
            JSONArray array = (JSONArray) result;
            for (int index = 0; index < array.length(); index++) assertSafe(array.opt(index));
        } else if (result instanceof String && hasForbiddenValueFragment((String) result)) {
            throw new SecurityException("forbidden value");
        }
    }

    private static boolean isSecretKey(String key) {
        // access_token, refreshToken, new-password, client_secret, private_key and the like.
        String name = key == null ? "" : key.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        return name.endsWith("token") || name.endsWith("password") || name.endsWith("secret")
            || name.contains("privatekey");
    }
}
