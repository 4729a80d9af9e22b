/*
 * HTTP access: send makes a general request, and fetchSubscription retrieves subscription content.
 */
package com.garratra.app;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

interface HttpTransport {
    HttpResult send(String method, String url, String bearerToken, JSONObject body, Map<String, String> headers) throws IOException;

    HttpResult fetchSubscription(String url, Map<String, String> headers) throws IOException;
}
