// Stand-in for Kotlin's one-argument function type, in the form the code calls it.
package function;

public interface Transform {
    Object apply(Object obj);
}
