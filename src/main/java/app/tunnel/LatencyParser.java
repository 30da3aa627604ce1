package app.tunnel;

import java.util.regex.Matcher;

import match.RegexMatch;
import text.GroupValues;
import text.LatencyPattern;
import text.Numbers;
import text.Strings;

public final class LatencyParser {
    public static final LatencyPattern pattern = new LatencyPattern();

    // Duplicate replies are ignored; accepted values lie in (0, 10000].
    public static Double parseLatency(String line) {
        Double d;
        if (Strings.contains(line, "DUP!")) {
            return null;
        }
        Matcher matcher = pattern.nativePattern.matcher(line);
        // Only the first match in the line is used, and its group 1 holds the number.
        RegexMatch latencyMatch = matcher.find(0) ? new RegexMatch(matcher, line) : null;
        if (latencyMatch == null) {
            return null;
        }
        // Group values are built on first use and cached on the match.
        if ((GroupValues) latencyMatch.groupValues == null) {
            latencyMatch.groupValues = new GroupValues(latencyMatch);
        }
        String str = (String) ((GroupValues) latencyMatch.groupValues).get(1);
        try {
            d = Numbers.isParsableDouble(str) ? Double.valueOf(Double.parseDouble(str)) : null;
        } catch (NumberFormatException e) {
            d = null;
        }
        // For example, 12.5 passes, while 0, any negative value or 10000.1 gives null.
        if (d == null || d.doubleValue() <= 0.0d || d.doubleValue() > 10000.0d) {
            return null;
        }
        return d;
    }
}
