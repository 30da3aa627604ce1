/*
 * Tests whether a network path carries traffic by sending plain HTTP requests and judging each one
 * by its status class. verifyRoute repeats probeRoute about once a second. It stops when a probe
 * passes, when the six-second window runs out, or when the supplied condition reports the attempt
 * superseded. Each probe returns a TrafficVerdict that has a readable detail along with the pass
 * flag. The context constructor only fetches the ConnectivityManager into delegate and sets kind
 * to 0; the probe methods use neither field.
 */
package compat;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import app.tunnel.GenerationCondition;
import app.tunnel.TrafficVerdict;

/**
 * Made with a context, it holds the ConnectivityManager ({@link #delegate}). Made with a kind, it
 * is the route checker: HTTP probes to the address in the system property
 * {@code velmetec.probe.url}, directly or through a local HTTP proxy; any 2xx answer passes.
 */
public final class NetworkHelper {
    private static final String DEFAULT_PROBE_URL = "http://connectivitycheck.gstatic.com/generate_204";
    /** verifyRoute keeps probing for this long, one probe a second at most. */
    private static final long VERIFY_WINDOW_MS = 6_000;
    private static final int PROBE_TIMEOUT_MS = 3_000;

    public final int kind;
    public final Object delegate;

    public NetworkHelper(Context context) {
        this.kind = 0;
        this.delegate = context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkHelper(int kind) {
        this.kind = kind;
        this.delegate = null;
    }

    /**
     * Probes until one probe passes or the window ends; gives up at once, not passing, when the
     * condition turns true (the attempt was superseded).
     */
    public TrafficVerdict verifyRoute(Integer proxyPort, GenerationCondition condition) throws InterruptedException {
        // The deadline is fixed once, before the first probe, so slow probes use up the window.
        // With 3 s timeouts, probes start near 0, 3000 and 6000 ms, and the last one runs past the
        // deadline.
        long deadline = System.currentTimeMillis() + VERIFY_WINDOW_MS;
        // The condition is checked before every probe. If it is already true, no probe is made and
        // the result is superseded. A null answer from d() would throw on unboxing.
        for (int attempt = 1; !(Boolean) condition.d(); attempt++) {
            // next is one second after this probe began. It spaces the probes and is the value
            // compared against the deadline, not the time at which the probe finished.
            long next = System.currentTimeMillis() + 1_000;
            TrafficVerdict verdict = probeRoute(proxyPort, PROBE_TIMEOUT_MS);
            // Returns the first passing verdict, or the last failing one once the next slot
            // reaches the deadline. With failures that return at once, probe 6 has next = 6000 ms
            // and ends the loop. Either way the attempt number is prefixed to the detail.
            if (verdict.carriesTraffic || next >= deadline)
                return new TrafficVerdict("probe " + attempt + ": " + verdict.detail, verdict.carriesTraffic);
            while (System.currentTimeMillis() < next && !(Boolean) condition.d()) Thread.sleep(100);
        }
        // Reached only when the condition turns true before the first probe or between probes,
        // even if earlier probes already failed.
        return new TrafficVerdict("superseded", false);
    }

    /** One probe, through 127.0.0.1:proxyPort when a port is given. */
    public TrafficVerdict probeRoute(Integer proxyPort, int timeoutMs) {
        // The property is read on every probe, so setting it takes effect on the next probe
        // without rebuilding anything.
        String url = System.getProperty("velmetec.probe.url", DEFAULT_PROBE_URL);
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            // A null port connects directly. Otherwise the request goes through an HTTP proxy on
            // loopback at that port, and a port outside 0-65535 throws IllegalArgumentException,
            // which the RuntimeException catch below turns into a failing verdict.
            connection = (HttpURLConnection) (proxyPort == null ? target.openConnection()
                    : target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort))));
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Redirects are not followed, so a 3xx answer is judged as it is and fails, rather
            // than being replaced by whatever its target returns.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // This call sends the request. A reply that is not valid HTTP gives -1, and -1 / 100 =
            // 0, so it fails.
            int code = connection.getResponseCode();
            // Integer division passes 200 to 299: 204 / 100 = 2 passes, while 301 / 100 = 3 fails.
            return new TrafficVerdict("HTTP " + code + " from " + url, code / 100 == 2);
        } catch (IOException | RuntimeException e) {
            // A malformed URL, a refused connection and a timeout are all IOExceptions and become
            // failing verdicts; probeRoute never throws these to its caller.
            return new TrafficVerdict(url + ": " + e, false);
        } finally {
            // Releases the connection on every path, including a failure after the connection was
            // opened.
            if (connection != null) connection.disconnect();
        }
    }
}
