// Stand-in for sing-box's libbox (Go mobile library); the code uses no members of it.
package io.nekohasekai.libbox;

/**
 * This class carries no fields here. libbox's notification holds a title, a body and further
 * details for the platform to show.
 */
public final class Notification {
}
