/*
 * Loads the public offer or the privacy policy by mapping a document type to a fixed endpoint. The
 * document is fetched without authentication through the client and passed through
 * SubscriptionSanitizer.document.
 */
package com.garratra.app;

import org.json.JSONObject;

final class DocumentRepository {
    static final String DOCUMENT_OFFER = "offer";
    static final String DOCUMENT_PRIVACY = "privacy";
    private static final String PATH_OFFER = "/cabinet/info/public-offer";
    private static final String PATH_PRIVACY = "/cabinet/info/privacy-policy";

    private final CabinetClient client;

    DocumentRepository(CabinetClient client) {
        this.client = client;
    }

    JSONObject load(String type) throws CabinetException {
        String path = pathFor(type);
        // An unknown type fails with VALIDATION_ERROR before any request is made.
        if (path == null)
            throw new CabinetException(CabinetException.VALIDATION_ERROR, "Неизвестный документ");
        return SubscriptionSanitizer.document(client.getUnauthenticated(path));
    }

    static String pathFor(String type) {
        // Matching ignores case and surrounding spaces, so " Offer " maps to the offer path. Null
        // or any other word maps to no path.
        String normalized = type == null ? "" : type.trim().toLowerCase();
        if (DOCUMENT_OFFER.equals(normalized)) return PATH_OFFER;
        if (DOCUMENT_PRIVACY.equals(normalized)) return PATH_PRIVACY;
        return null;
    }
}
