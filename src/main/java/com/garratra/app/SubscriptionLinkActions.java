/*
 * Two callbacks that copy or share text and report whether it worked.
 */
package com.garratra.app;

interface SubscriptionLinkActions {
    boolean copy(String text);
    boolean share(String text);
}
