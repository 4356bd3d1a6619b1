// Robolectric-side stand-in of the device: on a phone a TabActivity's TabHost starts each tab's
// activity inside the tab (LocalActivityManager). Robolectric's own TabActivity/TabHost shadows
// replace the layout's TabHost with a detached one and never start the tab activities. Tests of
// tabbed screens register these shadows (@Config(shadows = {ShadowTabHosting.class,
// ShadowTabHosting.Host.class, ShadowTabHosting.Spec.class, ShadowTabHosting.Sandbox.class})) so the
// framework's own TabActivity, TabHost and LocalActivityManager code runs; Sandbox answers the
// platform's SDK-sandbox check, which needs a system context Robolectric's ActivityThread lacks.
package android.app.shadows;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabActivity.class)
public class ShadowTabHosting extends ShadowActivityGroup {
    @RealObject
    private TabActivity tabActivity;

    /** The activity of the current tab, as the framework's ActivityGroup answers. */
    @Implementation
    @Override
    protected Activity getCurrentActivity() {
        return tabActivity.getLocalActivityManager().getCurrentActivity();
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }

    @Implements(value = android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(android.content.Context context, android.content.Intent intent) {
            // Always false, whatever the intent; the platform's method tells sandbox activity
            // intents apart from others.
            return false;
        }
    }
}
