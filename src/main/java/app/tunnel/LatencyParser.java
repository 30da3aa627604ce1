/*
 * Extracts one latency value from a text line, returning null for anything it cannot accept.
 */
package app.tunnel;

import java.util.regex.Matcher;

import text.LatencyPattern;

public final class LatencyParser {
    public static final LatencyPattern pattern = new LatencyPattern();

    // Duplicate replies are ignored; accepted values lie in (0, 10000].
    public static Double parseLatency(String line) {
        Double d;
        if (line.contains("DUP!")) {
            return null;
        }
        Matcher matcher = pattern.nativePattern.matcher(line);
        if (!matcher.find(0)) {
            return null;
        }
        // Only the first capture group of the first match is used. For example, a captured 12.5
        // yields 12.5, while 0 or 10000.5 yield null.
        String str = matcher.group(1);
        try {
            d = Double.valueOf(Double.parseDouble(str));
        } catch (NumberFormatException e) {
            d = null;
        }
        if (d == null || d.doubleValue() <= 0.0d || d.doubleValue() > 10000.0d) {
            return null;
        }
        return d;
    }
}
