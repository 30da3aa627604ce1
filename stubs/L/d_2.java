// Stand-in for the helper the item animator hands each pending item to, before it gives up.
package L;

public final class d_2 {
    public static void k(Object item) {
    }
}
