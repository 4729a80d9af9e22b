/*
 * Rewrites a JSON tunnel profile of outbounds, routing rules, DNS and log sections to match user
 * settings. apply works on a deep copy: it sets the log level and the domainStrategy of proxy
 * outbounds, puts split-tunnel rules to the direct outbound ahead of the profile's own rules, and
 * then calls applyDns. applyDns puts a port-53 rule and a dns outbound in front of everything
 * else. applyDpiMask is separate and edits the object it is given: it adds a fragmenting freedom
 * outbound and sends eligible TLS or REALITY TCP outbounds through it. apply turns any failure
 * into a CabinetException, while applyDpiMask and applyDns swallow theirs.
 */
package com.garratra.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TunnelConfigTuning {
    /**
     * Shared by the port-53 routing rule and the dns outbound that rule targets, so both must use
     * this value.
     */
    private static final String DNS_OUT_TAG = "foxly-dns";
    /**
     * Used both to find an already added fragment outbound and as the dialerProxy value that
     * routes other outbounds through it.
     */
    private static final String FRAGMENT_TAG = "foxly-fragment";

    private TunnelConfigTuning() {
    }

    /**
     * Returns a new object and leaves source unchanged. Any exception inside the try, including
     * one from settings, becomes the same generic VALIDATION_ERROR, so the cause is not passed on.
     */
    static JSONObject apply(JSONObject source, TunnelSettings settings) throws CabinetException {
        if (source == null) {
            throw new CabinetException("VALIDATION_ERROR", "Пустой профиль туннеля");
        }
        try {
            // Serialising and reparsing gives a deep copy, so the nested objects edited below are
            // not the caller's.
            JSONObject config = new JSONObject(source.toString());
            JSONObject log = config.optJSONObject("log");
            if (log == null) {
                log = new JSONObject();
            }
            log.put("loglevel", settings.logLevel());
            config.put("log", log);

            JSONArray outbounds = config.optJSONArray("outbounds");
            if (outbounds != null) {
                for (int i = 0; i < outbounds.length(); i++) {
                    JSONObject outbound = outbounds.optJSONObject(i);
                    if (outbound == null) {
                        continue;
                    }
                    String protocol = outbound.optString("protocol");
                    // Direct and blocking outbounds keep their own domainStrategy.
                    if ("freedom".equals(protocol) || "blackhole".equals(protocol)) {
                        continue;
                    }
                    // Any ipPreference other than "ipv4" or "ipv6" leaves every domainStrategy as
                    // it was.
                    if ("ipv4".equals(settings.ipPreference())) {
                        outbound.put("domainStrategy", "UseIPv4");
                    } else if ("ipv6".equals(settings.ipPreference())) {
                        outbound.put("domainStrategy", "UseIPv6");
                    }
                }
            }

            JSONObject routing = config.optJSONObject("routing");
            if (routing == null) {
                routing = new JSONObject();
            }
            JSONArray existing = routing.optJSONArray("rules");
            if (existing == null) {
                existing = new JSONArray();
            }
            // A fresh array is built so the rules added here come before the profile's existing
            // rules, which are appended afterwards in their original order.
            JSONArray rules = new JSONArray();
            List<String> domains = new ArrayList<>();
            for (String value : settings.splitDomains()) {
                // A value that already contains a colon, such as "geosite:x" or "full:a.b", is
                // kept as is, while a bare "a.b" becomes "domain:a.b".
                domains.add(value.contains(":") ? value : "domain:" + value);
            }
            // Each of the three rules is added only when it has content, and all of them route to
            // the tag chosen by directTag.
            if (!domains.isEmpty()) {
                rules.put(new JSONObject()
                    .put("type", "field")
                    .put("domain", new JSONArray(domains))
                    .put("outboundTag", directTag(config)));
            }
            // IP entries are passed through unchanged, with no prefixing.
            List<String> ips = settings.splitIps();
            if (!ips.isEmpty()) {
                rules.put(new JSONObject()
                    .put("type", "field")
                    .put("ip", new JSONArray(ips))
                    .put("outboundTag", directTag(config)));
            }
            if (settings.bypassLan()) {
                rules.put(new JSONObject()
                    .put("type", "field")
                    .put("ip", new JSONArray().put("geoip:private"))
                    .put("outboundTag", directTag(config)));
            }
            for (int i = 0; i < existing.length(); i++) {
                rules.put(existing.get(i));
            }
            routing.put("rules", rules);
            config.put("routing", routing);
            // Runs after the split rules are in place, so its port-53 rule ends up first of all.
            applyDns(config, settings.dnsMode(), settings.dnsAddress(), settings.dohUrl(), settings.domesticDns());
            return config;
        } catch (Exception error) {
            throw new CabinetException("VALIDATION_ERROR", "Не удалось применить настройки к профилю");
        }
    }

    /**
     * Works on source itself and returns the same reference. Nothing changes when settings are
     * null or disabled, or when there is no outbounds array. An exception partway through leaves
     * any changes already made and still returns source.
     */
    static JSONObject applyDpiMask(JSONObject source, DpiMaskSettings settings) {
        if (source == null || settings == null || !settings.enabled) {
            return source;
        }
        try {
            JSONArray outbounds = source.optJSONArray("outbounds");
            if (outbounds == null) {
                return source;
            }
            // If a fragment outbound is already present, for example on a second call, no
            // duplicate is added and its settings are not refreshed.
            boolean exists = false;
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                if (outbound != null && FRAGMENT_TAG.equals(outbound.optString("tag"))) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                JSONObject fragment = new JSONObject()
                    .put("ipsBlocked", new JSONArray())
                    .put("fragment", settings.fragment());
                JSONArray noises = settings.noises();
                // The noises key is written only when there is at least one entry.
                if (noises.length() > 0) {
                    fragment.put("noises", noises);
                }
                outbounds.put(new JSONObject()
                    .put("tag", FRAGMENT_TAG)
                    .put("protocol", "freedom")
                    .put("settings", fragment));
            }
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                // The fragment outbound itself is skipped so it is never pointed at itself.
                if (outbound == null || FRAGMENT_TAG.equals(outbound.optString("tag"))) {
                    continue;
                }
                if (!splittableProtocol(outbound.optString("protocol", ""))) {
                    continue;
                }
                JSONObject stream = outbound.optJSONObject("streamSettings");
                if (stream == null) {
                    continue;
                }
                // A missing security value counts as "none" and is skipped, so only "tls" and
                // "reality" qualify, in any letter case.
                String security = stream.optString("security", "none");
                if (!"tls".equalsIgnoreCase(security) && !"reality".equalsIgnoreCase(security)) {
                    continue;
                }
                // A missing network value counts as tcp, and "raw" is accepted alongside it.
                String network = stream.optString("network", "tcp");
                if (!"tcp".equalsIgnoreCase(network) && !"raw".equalsIgnoreCase(network)) {
                    continue;
                }
                // An outbound that already dials through another proxy keeps that chain.
                if (!stream.optString("dialerProxy", "").trim().isEmpty()) {
                    continue;
                }
                stream.put("dialerProxy", FRAGMENT_TAG);
            }
            return source;
        } catch (Exception ignored) {
            return source;
        }
    }

    private static boolean splittableProtocol(String protocol) {
        // Matches only these three protocol names, ignoring case.
        return "vless".equalsIgnoreCase(protocol)
            || "vmess".equalsIgnoreCase(protocol)
            || "trojan".equalsIgnoreCase(protocol);
    }

    /**
     * A null or "system" mode is a no-op. "doh" builds a domestic server limited to the two
     * geosite lists, followed by a remote DoH server, while any other mode uses the single plain
     * server. If neither yields an address, config is left untouched. Otherwise existing dns
     * servers are replaced.
     */
    static void applyDns(JSONObject config, String dnsMode, String server, String dohUrl, String domesticDns) {
        if (config == null || dnsMode == null || "system".equals(dnsMode)) {
            return;
        }
        try {
            JSONArray dnsServers = new JSONArray();
            if ("doh".equals(dnsMode)) {
                String domestic = trim(domesticDns);
                if (!domestic.isEmpty()) {
                    dnsServers.put(new JSONObject()
                        .put("address", domestic)
                        .put("domains", new JSONArray()
                            .put("geosite:geolocation-ru")
                            .put("geosite:category-ru")));
                }
                // Returns "" for anything but an https URL, so a non-https DoH setting adds no
                // remote server.
                String remote = dohAddress(dohUrl);
                if (!remote.isEmpty()) {
                    dnsServers.put(new JSONObject().put("address", remote));
                }
            } else {
                String address = trim(server);
                if (!address.isEmpty()) {
                    dnsServers.put(new JSONObject().put("address", address));
                }
            }
            if (dnsServers.length() == 0) {
                return;
            }
            JSONObject dns = config.optJSONObject("dns");
            dns = dns == null ? new JSONObject() : dns;
            dns.put("servers", dnsServers);
            // A queryStrategy already set in the profile is kept, and only a blank one is filled
            // with UseIP.
            if (trim(dns.optString("queryStrategy", "")).isEmpty()) {
                dns.put("queryStrategy", "UseIP");
            }
            config.put("dns", dns);

            JSONArray outbounds = config.optJSONArray("outbounds");
            // The dns outbound is added only when the profile already has an outbounds array.
            if (outbounds != null) {
                boolean hasDns = false;
                for (int i = 0; i < outbounds.length(); i++) {
                    JSONObject outbound = outbounds.optJSONObject(i);
                    if (outbound != null && "dns".equals(outbound.optString("protocol"))
                        && DNS_OUT_TAG.equals(outbound.optString("tag"))) {
                        hasDns = true;
                        break;
                    }
                }
                // A dns outbound is added only when the profile has none with protocol "dns" under
                // the tag that the port-53 rule names.
                if (!hasDns) {
                    outbounds.put(new JSONObject()
                        .put("tag", DNS_OUT_TAG)
                        .put("protocol", "dns"));
                }
            }

            JSONObject routing = config.optJSONObject("routing");
            routing = routing == null ? new JSONObject() : routing;
            JSONArray existing = routing.optJSONArray("rules");
            // The port-53 rule goes first, so DNS traffic reaches the dns outbound before any
            // other rule can match it. The existing rules follow unchanged.
            JSONArray rules = new JSONArray()
                .put(new JSONObject()
                    .put("type", "field")
                    .put("port", "53")
                    .put("outboundTag", DNS_OUT_TAG));
            if (existing != null) {
                for (int i = 0; i < existing.length(); i++) {
                    rules.put(existing.opt(i));
                }
            }
            routing.put("rules", rules);
            config.put("routing", routing);
        } catch (Exception ignored) {
        }
    }

    static String dohAddress(String template) {
        String value = trim(template);
        if (value.isEmpty()) {
            return "";
        }
        if (value.regionMatches(true, 0, "https://", 0, 8)) {
            return "https+local://" + value.substring(8);
        }
        return "";
    }

    private static String trim(String value) {
        // Maps null to "", so callers can test isEmpty without a null check.
        return value == null ? "" : value.trim();
    }

    /**
     * Returns the tag of the first freedom outbound. If that outbound has a missing or empty tag,
     * or if there is no freedom outbound, it returns "direct".
     */
    private static String directTag(JSONObject config) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds != null) {
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject outbound = outbounds.optJSONObject(i);
                if (outbound != null && "freedom".equals(outbound.optString("protocol"))) {
                    String tag = outbound.optString("tag", "direct");
                    return tag.isEmpty() ? "direct" : tag;
                }
            }
        }
        return "direct";
    }
}
