// Stand-in for an AndroidX holder whose content `g` UiTask's last kind reads.
package m;

public class b_2 {
    public Object g;
}
