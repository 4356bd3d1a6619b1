/*
 * Runs the base application startup, then registers the asset font under the name MONOSPACE.
 */
package com.lorranix.android;

import com.lorranix.android.util.ProjectUtil;

public class BHHSApplication extends AppApplication {

	@Override
    public void onCreate() {
        super.onCreate();
        ProjectUtil.loadTypefaceFromAsset(this, "MONOSPACE", "fonts/app_font.ttf");
    }
	
}
