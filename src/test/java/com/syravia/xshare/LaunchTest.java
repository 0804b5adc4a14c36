/*
 * Checks that the package's launch intent targets NavigatorActivity, and that starting it from
 * that intent shows the privacy prompt and its agree button.
 */
package com.syravia.xshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.syravia.xshare.activity.NavigatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartsToThePrivacyPrompt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(NavigatorActivity.class.getName(), launch.getComponent().getClassName());

        // The activity is built from the real launch intent, so the prompt is shown on a first
        // start.
        Activity activity = Robolectric.buildActivity(NavigatorActivity.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privacyMain).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.agreeBtn).getVisibility());
    }
}
