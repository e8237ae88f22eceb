/*
 * Runs under Robolectric and checks that the package name, the app_name string and both launcher
 * icons resolve through the generated R class.
 */
package com.allalin.neat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void resourcesResolveThroughR() {
        // The application context comes from Robolectric's runtime, so no device or emulator is
        // needed.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.allalin.neat", context.getPackageName());
        assertEquals("Neat", context.getString(R.string.app_name));
        assertNotNull(context.getDrawable(R.mipmap.app_icon));
        assertNotNull(context.getDrawable(R.mipmap.app_icon_round));
    }
}
