// Stand-in for Kotlin's no-argument function type, in the form the code calls it.
package callbacks;

public interface Factory {
    Object create();
}
