// Stand-in for the engine's View, which no registry serves here.
package i0;

import android.content.Context;
import android.view.View;

public class q_2 extends View {
    public q_2(Context context) {
        super(context);
    }
}
