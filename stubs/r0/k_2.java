// Stand-in for the engine's method result, which no registry serves here.
package r0;

public interface k_2 {
    // The success answer.
    void d(Object result);

    // The answer to a method that is not implemented.
    void b();
}
