/*
 * Predicate that decides whether an installed app passes the system-app rule.
 */
package app.tunnel;

import android.content.pm.ApplicationInfo;

import function.Transform;

public final class SystemAppFilter implements Transform {
    public final boolean showAll;

    public SystemAppFilter(boolean showAll, AppInfoLoader loader) {
        this.showAll = showAll;
    }

    @Override
    public final Object apply(Object obj) {
        // For example, with showAll false an app flagged FLAG_SYSTEM alone yields false. An app
        // flagged both FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP yields true.
        ApplicationInfo app = (ApplicationInfo) obj;
        // Without showAll, system apps are kept only when they were updated.
        return Boolean.valueOf(showAll || ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 || (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
    }
}
