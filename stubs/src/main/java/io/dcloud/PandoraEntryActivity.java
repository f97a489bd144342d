// Stand-in for the uni-app host activity: the page container that the plug-ins run in.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
