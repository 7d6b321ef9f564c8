/*
 * Checks that CustomCheckboxPreference lets a long title wrap instead of cutting it to one line. A
 * small activity hosts a preference fragment whose screen holds only that preference, and the test
 * reads the title TextView from the fragment's list.
 */
package com.nortaza.saedqamedy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * CustomCheckboxPreference on a settings screen shows its title over several lines.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    public static class SettingsActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // AppCompatActivity needs an AppCompat theme, and it must be set before super.onCreate
            // so the window is built with it.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
            // commitNow attaches the fragment at once, so the test can find it by container id
            // right after setup.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Settings()).commitNow();
        }
    }

    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setKey("download_over_wifi_only");
            preference.setTitle("Download tracks only over Wi-Fi, so that mobile data is not used for large files");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void titleIsNotSingleLine() {
        // setup takes the activity through create, start and resume. Idling the main looper then
        // runs any pending list layout, so the preference row exists.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Settings settings = (Settings) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RecyclerView list = settings.getListView();
        // The screen holds one preference, so child 0 is its row.
        TextView title = (TextView) list.getChildAt(0).findViewById(android.R.id.title);
        // Integer.MAX_VALUE is the default line limit. A title forced to one line would report a
        // smaller limit and fail this.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
