/*
 * Holds one HTTP response's status, body text and headers; a null body becomes "" and null headers
 * an empty insertion-ordered map.
 */
package com.garratra.app;

import java.util.LinkedHashMap;
import java.util.Map;

final class HttpResult {
    final int status;
    final String body;
    final Map<String, String> headers;

    HttpResult(int status, String body) {
        this(status, body, null);
    }

    HttpResult(int status, String body, Map<String, String> headers) {
        this.status = status;
        this.body = body == null ? "" : body;
        this.headers = headers == null ? new LinkedHashMap<String, String>() : headers;
    }
}
