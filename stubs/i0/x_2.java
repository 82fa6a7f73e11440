// Stand-in for the engine's key-event response handler, which no registry serves here.
package i0;

public interface x_2 {
    void a(boolean handled);
}
