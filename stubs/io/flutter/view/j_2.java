// Stand-in for Flutter's locale string attribute: `d` the language tag.
package io.flutter.view;

public class j_2 extends l_2 {
    public String d;
}
