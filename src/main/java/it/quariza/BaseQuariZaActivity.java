/*
 * Base activity giving access to the shared settings and able to lock the screen orientation from
 * the stored "orientation" value; a subclass has to call forceOrientation itself.
 */
package it.quariza;

import android.content.pm.ActivityInfo;
import android.support.v7.app.AppCompatActivity;

import it.quariza.preferences.AppSettingsManager;

public class BaseQuariZaActivity extends AppCompatActivity {

    public AppSettingsManager getAppSettingsManager() {
        return AppSettingsManager.getInstance(this);
    }

    /** Applies the setting "orientation" (portrait or landscape), if it names one. */
    public void forceOrientation() {
        Object orientation = getAppSettingsManager().getPreferenceForKey("orientation");
        // Any other value, including null or a non-string, leaves the requested orientation as it
        // was.
        if ("portrait".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
