/*
 * Matches an optional minus sign, digits and an optional fraction, then at most one space before
 * ms.
 */
package text;

import java.util.regex.Pattern;

/** The time of one ping reply, such as {@code time=12.5 ms}; group 1 holds the number. */
public final class LatencyPattern {
    public final Pattern nativePattern = Pattern.compile("time=(-?\\d+(?:\\.\\d+)?) ?ms");
}
