package com.weltadex.dashnet;

import com.weltadex.dash.web.MultiBrowserActivity;

/**
 * Dash Net's launcher: the full browser UI of MultiBrowserActivity.
 */
public class DashNetMainActivity extends MultiBrowserActivity {
}
