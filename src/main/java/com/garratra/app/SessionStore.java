/*
 * Declares storage for an access and refresh token pair, with saving and clearing.
 */
package com.garratra.app;

interface SessionStore {
    String accessToken();
    String refreshToken();
    void saveTokens(String accessToken, String refreshToken);
    void clear();
}
