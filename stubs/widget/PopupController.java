// Stand-in for an AndroidX popup helper that TaskRunnable's default branch only touches.
package widget;

public final class PopupController {
}
