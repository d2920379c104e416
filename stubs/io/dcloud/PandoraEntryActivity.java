/*
 * Stand-in for the host runtime's screen. No registry serves the host runtime, so this bare
 * Activity lets the update module compile and run without it; it is not the host itself.
 */
package io.dcloud;

import android.app.Activity;

/**
 * Empty body, a plain Activity, unlike the real class, which starts the host runtime.
 */
public class PandoraEntryActivity extends Activity {
}
