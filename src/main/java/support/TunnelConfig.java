/*
 * Static helpers with no state. buildConfig parses the server config, swaps in two generated
 * inbounds and serializes the result. includeOnly makes the apps list for a single-package run.
 */
package support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The sing-box config that SingBoxService runs, and the app list of a one-package start.
 */
public final class TunnelConfig {
    private TunnelConfig() {
    }

    /**
     * The server's config with the app's own inbounds in place of any it had: a `tun` inbound
     * that routes only the given apps, and a `mixed` proxy inbound on 127.0.0.1 and port, which
     * the route check probes through. Text that is not a JSON object throws.
     */
    public static String buildConfig(int port, String config, List apps) throws JSONException {
        JSONObject tun = new JSONObject()
                .put("type", "tun")
                .put("tag", "tun-in")
                .put("address", new JSONArray().put("172.19.0.1/30"))
                .put("auto_route", true)
                .put("include_package", new JSONArray(apps));
        // Listens on loopback only. The port is written unchecked, so any int reaches the config.
        JSONObject mixed = new JSONObject()
                .put("type", "mixed")
                .put("tag", "mixed-in")
                .put("listen", "127.0.0.1")
                .put("listen_port", port);
        // put replaces only the inbounds key, so every other top-level key of the server config is
        // kept. toString produces compact JSON.
        return new JSONObject(config).put("inbounds", new JSONArray().put(tun).put(mixed)).toString();
    }

    public static List includeOnly(String packageName) {
        // Returns an immutable one-element list, so adding to it throws
        // UnsupportedOperationException.
        return Collections.singletonList(packageName);
    }
}
