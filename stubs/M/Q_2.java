// Stand-in for the engine's method call, which no registry serves here: f is the method name, g its arguments.
package M;

public final class Q_2 {
    public final Object f;
    public final Object g;

    public Q_2(Object f, Object g) {
        this.f = f;
        this.g = g;
    }
}
