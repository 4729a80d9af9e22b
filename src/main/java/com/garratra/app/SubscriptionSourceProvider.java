/*
 * Supplies subscription text, either from a requested scan or from pasted input.
 */
package com.garratra.app;

interface SubscriptionSourceProvider {
    boolean requestScan();

    String scannedText();

    String pasteText();
}
