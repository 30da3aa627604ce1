// Stand-in for Flutter's accessibility string attribute: `a` start, `b` end, `c` its type.
package io.flutter.view;

public class l_2 {
    /** The attribute types, in the engine's order. */
    public enum Type { SPELLOUT, LOCALE }

    public int a;
    public int b;
    public Type c;
}
