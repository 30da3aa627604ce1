// Stand-in for AndroidX's cached reflective view field (never set here).
package viewsupport;

import java.lang.reflect.Field;

public final class ViewFields {
    public static Field cachedField;
}
