// Stand-in for one of the engine's BroadcastReceivers, which no registry serves here.
package g0;

import android.content.BroadcastReceiver;

public abstract class a_2 extends BroadcastReceiver {
}
