package com.garratra.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationCatalogTest {
    private static String at(String name) {
        LocationCatalog.Location location = LocationCatalog.resolve(name);
        return location.flag + "|" + location.country + "|" + location.city;
    }

    @Test
    public void knownCitiesResolveFromEitherScriptAndAnyCase() {
        assertEquals("🇩🇪|Германия|Франкфурт", at("FRANKFURT-2"));
        assertEquals("🇺🇸|США|Нью-Йорк", at("Нью Йорк VIP"));
        // The catalog's first entry wins when a name holds several cities.
        assertEquals("🇩🇪|Германия|Франкфурт", at("Paris via Frankfurt"));
        // A leading country flag replaces the catalog's flag; other leading symbols do not.
        assertEquals("🇺🇦|Нидерланды|Амстердам", at("🇺🇦 Amsterdam"));
        assertEquals("🇬🇧|Великобритания|Лондон", at("⚡ London"));
    }

    @Test
    public void unknownNamesKeepTheirTextAndOnlyACountryFlag() {
        assertEquals("🇯🇵|Tokyo 2|VPN-сервер", at("  🇯🇵 Tokyo 2 "));
        assertEquals("🌐|Tokyo|VPN-сервер", at("⭐ Tokyo"));
        assertEquals("🌐|★★|VPN-сервер", at("★★"));
        assertEquals("🌐|Сервер|VPN-сервер", at(null));
        assertEquals("🇩🇪", LocationCatalog.leadingFlag(" 🇩🇪  Berlin"));
        assertEquals("Berlin", LocationCatalog.stripLeadingSymbols(" 🇩🇪  Berlin"));
        assertEquals("", LocationCatalog.leadingFlag("Berlin 🇩🇪"));
    }
}
