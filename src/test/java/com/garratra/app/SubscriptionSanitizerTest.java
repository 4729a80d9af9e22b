/*
 * Checks SubscriptionSanitizer, which turns backend replies into objects that keep only listed
 * keys with the expected JSON types. Missing text fields are filled with empty strings, and lists
 * are bounded. Each case feeds a raw reply and compares the exact serialized result, so key order
 * and dropped keys are checked too. isImportAllowed decides from the raw overview whether servers
 * may be imported.
 */
package com.garratra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionSanitizerTest {
    /**
     * Every apostrophe becomes a double quote, so sample text must not contain apostrophes.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    private static boolean importable(String text) throws Exception {
        return SubscriptionSanitizer.isImportAllowed(json(text));
    }

    @Test
    public void overviewKeepsListedTypedFieldsAndImportRule() throws Exception {
        // subscription_url is dropped by name. is_active and device_limit are dropped because they
        // arrive as strings. Of the traffic purchases only the object with a numeric traffic_gb
        // survives, stripped to that one key.
        JSONObject subscription = SubscriptionSanitizer.overview(json("{'subscription':{'status':'active','is_active':'yes',"
            + "'device_limit':'5','traffic_limit_gb':100,'subscription_url':'https://sub.service.example/sub/k',"
            + "'traffic_purchases':[{'traffic_gb':10,'price':1},{'traffic_gb':'5'},{'traffic_gb':null},7]}}"), "h")
            .getJSONObject("subscription");
        assertFalse(subscription.has("subscription_url") || subscription.has("is_active") || subscription.has("device_limit"));
        assertEquals(100, subscription.getInt("traffic_limit_gb"));
        assertEquals("", subscription.getString("tariff_name"));
        assertEquals("[{\"traffic_gb\":10}]", subscription.getJSONArray("traffic_purchases").toString());
        // A null reply still yields a subscription key, set to null.
        assertTrue(SubscriptionSanitizer.overview(null, "").isNull("subscription"));

        // The cases below show the rules. Import needs a subscription object. An explicit
        // has_subscription=false or is_active=false refuses it, and so does a non-active status.
        // Status matches case-insensitively, trial counts, and an empty object passes.
        assertFalse(SubscriptionSanitizer.isImportAllowed(null));
        assertFalse(importable("{'has_subscription':true}"));
        assertFalse(importable("{'has_subscription':false,'subscription':{'status':'active'}}"));
        assertFalse(importable("{'subscription':{'status':'active','is_active':false}}"));
        assertFalse(importable("{'subscription':{'status':'expired'}}"));
        assertTrue(importable("{'subscription':{'status':'ACTIVE','is_active':true}}"));
        assertTrue(importable("{'has_subscription':true,'subscription':{'status':'trial'}}"));
        assertTrue(importable("{'subscription':{}}"));
    }

    @Test
    public void devicesNameTitleAndCurrent() throws Exception {
        // When items is present the devices key is ignored. Entries with a blank hwid are dropped.
        // The local name is trimmed and given only to the device whose hwid matches the second
        // argument.
        JSONArray devices = SubscriptionSanitizer.devices(json("{'devices':[{'hwid':'ignored'}],'items':["
            + "{'hwid':'abcdef1234','platform':'Android','device_model':'unknown','name':'null'},{'hwid':'  ','name':'x'},"
            + "{'hwid':'x1','platform':'Неизвестная платформа','device_name':' Ноутбук ','created_at':'2024'},"
            + "{'hwid':'y2','platform':'iOS','device_model':'iPhone 13','label':'Работа'}]}"), "abcdef1234", " Мой ");
        assertEquals(3, devices.length());
        // The placeholder values unknown and null count as absent, so the title falls back to the
        // platform.
        assertEquals("{\"hwid\":\"abcdef1234\",\"name\":\"Мой\",\"title\":\"Android\",\"subtitle\":\"Android · ABCDEF12\","
            + "\"createdAt\":\"\",\"isCurrent\":true}", devices.getJSONObject(0).toString());
        // For the placeholder platform the title becomes the generic device word and the subtitle
        // is the hwid alone. device_name is trimmed into the name.
        assertEquals("{\"hwid\":\"x1\",\"name\":\"Ноутбук\",\"title\":\"Устройство\",\"subtitle\":\"X1\","
            + "\"createdAt\":\"2024\",\"isCurrent\":false}", devices.getJSONObject(1).toString());
        assertEquals("Работа iPhone 13", devices.getJSONObject(2).getString("name") + " " + devices.getJSONObject(2).getString("title"));
        // Only the current device takes the local name.
        assertEquals("", SubscriptionSanitizer.devices(json("{'devices':[{'hwid':'z'}]}"), "o", "Мой").getJSONObject(0).getString("name"));
    }

    @Test
    public void offersAndPriceLabels() throws Exception {
        // The name comes from title or country, and the code from country_code, or empty when
        // absent. The entry with only a code is dropped.
        assertEquals("[{\"code\":\"FI\",\"name\":\"Финляндия\"},{\"code\":\"\",\"name\":\"Чехия\"}]", SubscriptionSanitizer.countries(
            json("{'items':[{'title':'Финляндия','country_code':'FI'},{'code':'XX'},{'country':'Чехия'}]}")).toString());
        assertNull(SubscriptionSanitizer.trial(null));
        // A string duration is not a number, so it becomes null like the missing fields.
        assertEquals("{\"isAvailable\":true,\"durationDays\":null,\"trafficLimitGb\":null,\"deviceLimit\":null}",
            SubscriptionSanitizer.trial(json("{'is_available':true,'duration_days':'3'}")).toString());

        JSONObject tariff = SubscriptionSanitizer.purchaseOptions(json("{'tariffs':[{'name':'Базовый','device_limit':'3',"
            + "'is_current':1,'secret':'s','periods':[{'period_days':30,'price_kopeks':19900,'price_label':'199 ₽','url':'u'}]}]}"))
            .getJSONArray("tariffs").getJSONObject(0);
        // device_limit arrives as a string and is_current as a number, so both are dropped for
        // their types. secret is dropped for its name.
        assertFalse(tariff.has("id") || tariff.has("device_limit") || tariff.has("is_current") || tariff.has("secret"));
        // Periods keep only the label, the kopeks and the days; url is removed.
        assertEquals("[{\"price_label\":\"199 ₽\",\"price_kopeks\":19900,\"period_days\":30}]", tariff.getJSONArray("periods").toString());

        JSONArray renewal = SubscriptionSanitizer.renewalOptions(json("{'periods':[{'price_kopeks':12345},{'price_rubles':99.5},"
            + "{'price_label':'бесплатно','price_kopeks':0},{'id':4}]}"));
        // A label is built when none is given: 12345 kopeks gives 123.45 ₽, and 99.5 rubles gives
        // 99.50 ₽. A given label is kept even for a zero price, and an option with no price gets
        // an empty label.
        assertEquals("123.45 ₽", renewal.getJSONObject(0).getString("price_label"));
        assertEquals("99.50 ₽", renewal.getJSONObject(1).getString("price_label"));
        assertEquals("бесплатно", renewal.getJSONObject(2).getString("price_label"));
        assertEquals("", renewal.getJSONObject(3).getString("price_label"));

        // A ready-made priceLabel wins. Otherwise amount_kopeks wins over price_rubles: 250 kopeks
        // gives 2.50 ₽, not the 9 rubles.
        assertEquals("7 ₽", SubscriptionSanitizer.devicePrice(json("{'priceLabel':'7 ₽','price_kopeks':100}")).getString("price_label"));
        assertEquals("2.50 ₽", SubscriptionSanitizer.devicePrice(json("{'price_rubles':9,'amount_kopeks':250}")).getString("price_label"));

        // A non-boolean can_reduce becomes null, and the string min_device_limit is dropped.
        assertEquals("{\"can_reduce\":null,\"current_device_limit\":3,\"reason\":\"\"}", SubscriptionSanitizer.deviceReduction(
            json("{'can_reduce':'yes','is_available':true,'current_device_limit':3,'min_device_limit':'1'}")).toString());
        // With no can_reduce at all, is_available supplies it.
        assertTrue(SubscriptionSanitizer.deviceReduction(json("{'is_available':true}")).getBoolean("can_reduce"));
    }

    @Test
    public void balanceAndDocumentsBounded() throws Exception {
        // One valid row, a null, then 60 more rows.
        JSONArray rows = new JSONArray().put(json("{'amount_kopeks':250,'description':'Бонус'}")).put(JSONObject.NULL);
        for (int index = 0; index < 60; index++) rows.put(json("{'amount_rubles':50,'amount_kopeks':5000,'token':'t'}"));
        JSONObject balance = SubscriptionSanitizer.balance(json("{'balance_kopeks':5000,'balance_rubles':'50'}"),
            new JSONObject().put("items", rows));
        // The kopeks balance survives, while the string rubles value is dropped for its type.
        assertEquals(5000, balance.getInt("balance_kopeks"));
        assertFalse(balance.has("balance_rubles"));
        JSONArray items = balance.getJSONArray("items");
        // The null is skipped and the list stops at 50. The first row keeps kopeks; the later rows
        // keep rubles over kopeks and lose their token.
        assertEquals(50, items.length());
        assertEquals("{\"description\":\"Бонус\",\"type\":\"\",\"created_at\":\"\",\"amount_kopeks\":250}", items.getJSONObject(0).toString());
        assertEquals("{\"description\":\"\",\"type\":\"\",\"created_at\":\"\",\"amount_rubles\":50}", items.getJSONObject(1).toString());
        String text = "  " + "a".repeat(21_000);
        // Content is trimmed and capped at 20000 characters.
        assertEquals(20_000, SubscriptionSanitizer.document(new JSONObject().put("content", text)).getString("content").length());
        assertEquals("Оферта", SubscriptionSanitizer.document(json("{'content':' Оферта \\n'}")).getString("content"));
    }
}
