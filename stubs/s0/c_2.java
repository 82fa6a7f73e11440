// Stand-in for the engine's message reply, which no registry serves here.
package s0;

public interface c_2 {
    void n(Object reply);
}
