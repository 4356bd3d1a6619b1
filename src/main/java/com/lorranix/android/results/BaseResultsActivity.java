/*
 * Abstract activity base for result screens, adding nothing beyond AppActivity.
 */
package com.lorranix.android.results;

import com.lorranix.android.AppActivity;

public abstract class BaseResultsActivity extends AppActivity {
}
