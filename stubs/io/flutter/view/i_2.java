// Stand-in for Flutter's accessibility bridge: `t` ignore setting changes, `f` the content
// resolver, `k` the accessibility feature flags, `b` the controller holding the engine's FlutterJNI.
package io.flutter.view;

import android.content.ContentResolver;

import app.secure.storage.TunnelServiceController;

public class i_2 {
    public boolean t;
    public ContentResolver f;
    public int k;
    public TunnelServiceController b;
}
