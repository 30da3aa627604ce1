// Stand-in for sing-box's libbox (Go mobile library): the app owning a connection.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    public int userId;
    public StringIterator androidPackageNames;

    public void setUserId(int uid) {
        userId = uid;
    }

    public void setAndroidPackageNames(StringIterator names) {
        androidPackageNames = names;
    }
}
