// Stand-in for the crash-report SDK's kit registry (vendor.kit.sdk.core.KitRegistry), which no
// registry serves: only the member the app calls. It records each kit started in the log.
package vendor.kit.sdk.core;

import android.content.Context;
import android.util.Log;

public final class KitRegistry {
    private KitRegistry() {
    }

    public static void start(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("KitRegistry", "started " + kit.getClass().getName());
        }
    }
}
