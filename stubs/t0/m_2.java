// Stand-in for Flutter's MethodCallHandler.
package t0;

public interface m_2 {
    void q(N.P_2 call, d0.j_2 result);
}
