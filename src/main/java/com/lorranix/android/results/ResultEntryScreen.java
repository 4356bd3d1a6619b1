/*
 * Redirects on each resume to a search results screen. It copies every intent extra into a
 * parameter map and starts either the map or the list screen with CLEAR_TOP. The choice comes from
 * the "defaultView" extra, or from the stored preference when the extra is missing.
 */
package com.lorranix.android.results;

import android.content.Intent;
import android.os.Bundle;

import com.lorranix.android.AppActivity;
import com.lorranix.android.util.ProjectUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResultEntryScreen extends AppActivity {
    public ResultEntryScreen() {
        loggingEnabled = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle extra = getIntent().getExtras();
        int defaultView = -1;
        if (extra != null) {
            defaultView = extra.getInt("defaultView", -1);
        }
        Map<String,Object> searchParams = new HashMap<String,Object>();
        if (extra != null) {
            for (String param : extra.keySet()) {
                searchParams.put(param, extra.get(param));
            }
        }

        // -1 means no extra was given, so the saved preference decides.
        if (defaultView == -1) {
            // check what user preference is
            defaultView = ProjectUtil.getSharedInt(this, "default_view_new");
        }
        Set<Integer> activityFlags = new HashSet<Integer>();
        activityFlags.add(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Only the value 2 opens the map screen; every other value opens the list.
        ProjectUtil.startActivityWithFlags(this, (defaultView == 2)? "SearchResultsMap": "SearchResultsList", searchParams,
                activityFlags, true);

    }
}
