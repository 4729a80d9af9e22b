/*
 * Carries a machine-readable error code beside a user-facing message, so callers can branch on the
 * code and pass both on as JSON through toJson. fromIo maps network exceptions to OFFLINE or
 * SERVER_UNAVAILABLE.
 */
package com.garratra.app;

import org.json.JSONObject;

final class CabinetException extends Exception {
    static final String OFFLINE = "OFFLINE";
    static final String SERVER_UNAVAILABLE = "SERVER_UNAVAILABLE";
    static final String SESSION_EXPIRED = "SESSION_EXPIRED";
    static final String SUBSCRIPTION_UNAVAILABLE = "SUBSCRIPTION_UNAVAILABLE";
    static final String VALIDATION_ERROR = "VALIDATION_ERROR";
    static final String UNKNOWN = "UNKNOWN";

    final String code;

    CabinetException(String code, String message) {
        super(message);
        this.code = code;
    }

    CabinetException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            // A null message is written as an empty string, so consumers read a string rather than
            // null.
            result.put("message", getMessage() == null ? "" : getMessage());
        } catch (Exception ignored) {
        }
        return result;
    }

    static CabinetException fromIo(Exception error) {
        String className = error == null ? "" : error.getClass().getSimpleName();
        // The match is a substring of the simple class name, so UnknownHostException maps to
        // OFFLINE. A null error, or any other class, maps to SERVER_UNAVAILABLE.
        if (className.contains("UnknownHost"))
            return new CabinetException(OFFLINE, "Нет связи с сервером", error);
        return new CabinetException(SERVER_UNAVAILABLE, "Сервер не отвечает", error);
    }
}
