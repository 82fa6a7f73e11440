// Stand-in for the engine's method-call handler, which no registry serves here.
package s0;

import M.Q_2;
import r0.k_2;

public interface n_2 {
    void j(Q_2 call, k_2 result);
}
