/*
 * Implements the transport with HttpURLConnection, opening every connection through
 * NetworkBypass.open and sharing one pair of timeouts. send makes general requests with an
 * optional JSON body and bearer token, lets the connection follow redirects itself and reads the
 * whole body. fetchSubscription follows redirects by hand so that every hop is checked by UrlGuard
 * and must stay on the same origin, and it caps the body size. Both pass the joined response
 * headers through SubscriptionHeaders.filter before building an HttpResult. effectiveHost issues a
 * HEAD request only to learn the host reached after redirects.
 */
package com.garratra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class HttpUrlTransport implements HttpTransport {
    /**
     * The connect limit is 15 seconds and the read limit 20 seconds, applied to every request made
     * here.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * With a limit of 5, the loop below runs at most six times: the original URL plus five
     * redirect targets.
     */
    private static final int MAX_SUBSCRIPTION_REDIRECTS = 5;
    /**
     * The limit is 5 MiB, which is 5242880 bytes.
     */
    private static final int MAX_SUBSCRIPTION_BYTES = 5 * 1024 * 1024;

    /**
     * Caller headers are set first, so the Authorization and Content-Type values below replace any
     * caller header of the same name, because setRequestProperty overwrites.
     */
    @Override
    public HttpResult send(String method, String rawUrl, String bearerToken, JSONObject body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) NetworkBypass.open(new URL(rawUrl));
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (bearerToken != null && !bearerToken.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (body != null) {
                // setDoOutput must be set before getOutputStream, and the JSON is sent as UTF-8
                // bytes.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                OutputStream output = connection.getOutputStream();
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                output.close();
            }
            int status = connection.getResponseCode();
            // For error statuses HttpURLConnection throws from getInputStream, so the error stream
            // is read instead; it can be null when there is no body, which gives "".
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? "" : readAll(stream);
            return new HttpResult(status, text, SubscriptionHeaders.filter(responseHeaders(connection)));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A redirect seen when redirects is 5 throws, so at most five redirects are followed.
     */
    @Override
    public HttpResult fetchSubscription(String rawUrl, Map<String, String> headers)
            throws IOException {
        String currentUrl = rawUrl;
        for (int redirects = 0; redirects <= MAX_SUBSCRIPTION_REDIRECTS; redirects++) {
            // The check runs before each connection, so every redirect target is checked too, not
            // just the first URL.
            if (!UrlGuard.resolvesToPublicAddresses(currentUrl)) {
                throw new IOException("Subscription host is not publicly reachable");
            }
            HttpURLConnection connection =
                    (HttpURLConnection) NetworkBypass.open(new URL(currentUrl));
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // Automatic redirects are off so each hop goes back through the checks at the top
                // of the loop.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }

                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (redirects == MAX_SUBSCRIPTION_REDIRECTS
                            || location == null
                            || location.trim().isEmpty()) {
                        throw new IOException("Subscription redirect could not be followed");
                    }
                    String next = new URL(new URL(currentUrl), location).toExternalForm();
                    if (!UrlGuard.isValidExternalSubscriptionUrl(next)
                            || !UrlGuard.sameOrigin(currentUrl, next)) {
                        throw new IOException("Subscription redirect was rejected");
                    }
                    currentUrl = next;
                } else {
                    InputStream stream = status >= 400
                            ? connection.getErrorStream()
                            : connection.getInputStream();
                    // The bounded reader rejects an error body too if it exceeds the size cap.
                    String responseBody = stream == null ? "" : readAllBounded(stream);
                    return new HttpResult(
                            status,
                            responseBody,
                            SubscriptionHeaders.filter(responseHeaders(connection))
                    );
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("Subscription redirect limit exceeded");
    }

    /**
     * Joins the values of a repeated header with ", ", skipping null values, so ["a", null, "b"]
     * becomes "a, b". The null key HttpURLConnection uses for the status line is skipped.
     */
    private static Map<String, String> responseHeaders(HttpURLConnection connection) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String name = entry.getKey();
            List<String> values = entry.getValue();
            if (name == null || values == null || values.isEmpty()) {
                continue;
            }
            StringBuilder value = new StringBuilder();
            for (String item : values) {
                if (item == null) {
                    continue;
                }
                if (value.length() > 0) {
                    value.append(", ");
                }
                value.append(item);
            }
            headers.put(name, value.toString());
        }
        return headers;
    }

    /**
     * Returns the host a URL reaches after following redirects with a HEAD request,
     * or "" when the request fails.
     */
    static String effectiveHost(String rawUrl) {
        // Any failure, including a malformed URL, an open error or a timeout, gives "" rather than
        // an exception.
        try {
            HttpURLConnection connection = (HttpURLConnection) NetworkBypass.open(new URL(rawUrl));
            try {
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setInstanceFollowRedirects(true);
                // The final URL is only known once the request has been made.
                connection.getResponseCode();
                // After the response has been read, getURL reports the URL the followed redirects
                // ended at, not rawUrl.
                return connection.getURL().getHost();
            } finally {
                connection.disconnect();
            }
        } catch (Exception error) {
            return "";
        }
    }

    /**
     * Reads with no size limit, closes the stream, and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = stream.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
        stream.close();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readAllBounded(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = stream.read(buffer)) != -1) {
            // The check runs before writing, so a body of exactly 5242880 bytes is accepted and
            // one byte more throws.
            if (output.size() + length > MAX_SUBSCRIPTION_BYTES) {
                stream.close();
                throw new IOException("Subscription response is too large");
            }
            output.write(buffer, 0, length);
        }
        stream.close();
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
