// Stand-in for the AmneziaWG library's config parser (not served here): reads and checks the
// wg-quick INI text, with the AmneziaWG obfuscation keys, and rejects what is malformed.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.amnezia.awg.crypto.PeerKey;

/**
 * Reads wg-quick text line by line, dropping everything after '#', into one [Interface] map and
 * one map per [Peer], then checks each section's values. The library's Config.parse builds typed
 * Interface and Peer objects instead, but this stub keeps every value as its raw string, keyed in
 * lower case.
 */
public final class WireGuardConfig {
    private static final Set<String> LISTS = Set.of("address", "dns", "allowedips", "includedapplications", "excludedapplications");
    private static final Set<String> NUMBERS = Set.of("listenport", "mtu", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "itime", "persistentkeepalive");
    private static final Set<String> INTERFACE_KEYS = Set.of("privatekey", "address", "dns", "listenport", "mtu",
            "includedapplications", "excludedapplications", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5", "j1", "j2", "j3", "itime");
    private static final Set<String> PEER_KEYS = Set.of("publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive");

    /** [Interface] attributes by lower-case key; list keys given twice are joined with ", ". */
    public final Map<String, String> iface = new LinkedHashMap<>();
    public final List<Map<String, String>> peers = new ArrayList<>();

    public static WireGuardConfig parse(BufferedReader reader) throws IOException {
        WireGuardConfig config = new WireGuardConfig();
        Map<String, String> section = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (line.equalsIgnoreCase("[Interface]")) {
                    if (section != null) throw bad("[Interface] must come once, first");
                    section = config.iface;
                } else if (line.equalsIgnoreCase("[Peer]") && section != null) {
                    section = new LinkedHashMap<>();
                    config.peers.add(section);
                } else {
                    throw bad("unexpected section " + line);
                }
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) throw bad("line outside a section or without '=': " + line);
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            if (!(section == config.iface ? INTERFACE_KEYS : PEER_KEYS).contains(key)) throw bad("unknown key " + key);
            String old = section.put(key, value);
            if (old != null && LISTS.contains(key)) section.put(key, old + ", " + value);
        }
        if (section == null) throw bad("no [Interface] section");
        check(config.iface, "privatekey");
        if (config.iface.containsKey("includedapplications") && config.iface.containsKey("excludedapplications"))
            throw bad("IncludedApplications and ExcludedApplications together");
        for (Map<String, String> peer : config.peers) check(peer, "publickey");
        return config;
    }

    private static void check(Map<String, String> section, String requiredKey) {
        if (!section.containsKey(requiredKey)) throw bad("missing " + requiredKey);
        for (Map.Entry<String, String> e : section.entrySet()) {
            String key = e.getKey(), value = e.getValue();
            try {
                if (key.endsWith("key")) PeerKey.fromBase64(value);
                else if (NUMBERS.contains(key)) number(value, 65535);
                else if (key.matches("h[1-4]")) for (String n : value.split("-", 2)) number(n, 0xFFFFFFFFL);
                else if (key.equals("address") || key.equals("allowedips")) for (String cidr : value.split(",")) address(cidr.trim(), true);
                else if (key.equals("endpoint")) endpoint(value);
            } catch (RuntimeException ex) {
                throw bad("bad " + key + " '" + value + "': " + ex.getMessage());
            }
        }
    }

    private static void number(String text, long max) {
        long n = Long.parseLong(text.trim());
        if (n < 0 || n > max) throw new IllegalArgumentException("out of range");
    }

    /** Checks an IP literal (never a host name, so nothing is looked up), with an optional prefix. */
    private static void address(String text, boolean prefix) {
        int slash = prefix ? text.indexOf('/') : -1;
        String ip = slash >= 0 ? text.substring(0, slash) : text;
        boolean v6 = ip.contains(":");
        if (!ip.matches(v6 ? "[0-9A-Fa-f:.]+" : "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)"))
            throw new IllegalArgumentException("not an IP address");
        try {
            InetAddress.getByName(ip);
        } catch (IOException e) {
            throw new IllegalArgumentException("not an IP address");
        }
        if (slash >= 0) number(text.substring(slash + 1), v6 ? 128 : 32);
    }

    private static void endpoint(String text) {
        int colon = text.lastIndexOf(':');
        if (colon <= 0) throw new IllegalArgumentException("no port");
        String host = text.substring(0, colon);
        if (host.startsWith("[") && host.endsWith("]")) address(host.substring(1, host.length() - 1), false);
        else if (host.contains(":") || !host.matches("[A-Za-z0-9.-]+")) throw new IllegalArgumentException("bad host");
        number(text.substring(colon + 1), 65535);
    }

    /**
     * Every rejection here is an unchecked IllegalArgumentException, whereas the library's parser
     * throws its checked BadConfigException.
     */
    private static IllegalArgumentException bad(String reason) {
        return new IllegalArgumentException("bad config: " + reason);
    }
}
