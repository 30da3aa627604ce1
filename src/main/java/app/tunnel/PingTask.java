/*
 * Runs on its own thread. It starts the system ping binary for the host, reads the combined output
 * line by line, and keeps each round-trip time that LatencyParser finds. It then posts a
 * PingResult to the main looper, where DispatchTask kind 0 answers the Flutter result. Exceptions
 * while starting or reading the process are swallowed, so a failed ping still gets a success reply
 * with fewer times, or none.
 */
package app.tunnel;

import io.flutter.plugin.common.MethodChannel;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

// Runs the system ping and reports the parsed round-trip times on the main thread.
public final class PingTask implements Runnable {
    public final TunnelPlugin plugin;
    public final String host;
    public final int samples;
    public final MethodChannel.Result result;

    public PingTask(TunnelPlugin tunnelPlugin, String str, int count, MethodChannel.Result result) {
        this.plugin = tunnelPlugin;
        this.host = str;
        this.samples = count;
        this.result = result;
    }

    @Override
    public final void run() {
        this.plugin.pinger.getClass();
        String host = this.host;
        boolean empty = StringsKt.isBlank(host);
        int count = this.samples;
        PingResult pingResult;
        // When the host is blank no process is started, and the requested count is reported
        // with no replies.
        if (empty) {
            pingResult = new PingResult(count, host, CollectionsKt.emptyList());
        } else {
            // Sends count probes 0.2 s apart and waits up to 3 s for each reply. For example,
            // samples 10 gives "-c 10".
            List command = CollectionsKt.listOf(new String[]{"/system/bin/ping", "-c", String.valueOf(count), "-i", "0.2", "-W", "3", host});
            ArrayList arrayList = new ArrayList();
            try {
                // Stderr is merged into stdout, so error lines also pass through the parser and
                // are dropped when no time is found in them.
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                InputStream inputStream = process.getInputStream();
                Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                Closeable reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                try {
                    // Each line yields at most one time. Lines for which parseLatency returns null
                    // are skipped.
                    Iterator lines = TextStreamsKt.lineSequence((BufferedReader) reader).iterator();
                    while (lines.hasNext()) {
                        Number latency = LatencyParser.parseLatency((String) lines.next());
                        if (latency != null) {
                            arrayList.add(Double.valueOf(latency.doubleValue()));
                        }
                    }
                } catch (Throwable e) {
                    // On a read failure the reader is closed with that failure attached, then the
                    // failure is rethrown to the outer catch.
                    CloseableKt.closeFinally(reader, e);
                    throw e;
                }
                reader.close();
                // waitFor is called only after the output has been drained and the reader closed.
                process.waitFor();
            } catch (Exception unused) {
                // Report whatever round-trip times were read before the failure.
            }
            // samples is the requested count, while replies holds only the parsed times, so the
            // two can differ. For example, 10 requested with 7 replies read gives samples 10 and 7
            // entries.
            pingResult = new PingResult(count, host, arrayList);
        }
        new Handler(Looper.getMainLooper()).post(new DispatchTask(0, this.result, pingResult));
    }
}
