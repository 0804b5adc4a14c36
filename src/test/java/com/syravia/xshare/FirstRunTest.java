/*
 * Robolectric tests of the first screens. They cover the privacy prompt and intro pager of
 * NavigatorActivity, PrivacyActivity, AboutActivity, and the sample flow from the works list
 * through SampleListActivity and SampleDetailsActivity. started returns the intent it found, and
 * later steps build the next activity from it. Only the sample test needs the stub server.
 */
package com.syravia.xshare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syravia.stubs.PicstudioServer;
import com.syravia.xshare.activity.*;
import com.syravia.xshare.utils.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import static org.junit.Assert.*;
import static com.syravia.xshare.TestSupport.started;
import static com.syravia.xshare.TestSupport.tap;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Only the dot at index current may show the current-point drawable; the other two must show
     * the normal one.
     */
    private static void assertDots(Activity a, int current) {
        int[] ids = {R.id.welcome_point_01, R.id.welcome_point_02, R.id.welcome_point_03};
        for (int i = 0; i < 3; i++) {
            ImageView dot = a.findViewById(ids[i]);
            assertEquals(i == current ? R.drawable.navigator_point_current : R.drawable.navigator_point_normal,
                    shadowOf(dot.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void promptLinksToPrivacyAndRefusalGoesHomeAndExits() {
        Activity nav = Robolectric.setupActivity(NavigatorActivity.class);
        TextView desc = nav.findViewById(R.id.privacyDescTv);
        Spanned text = (Spanned) desc.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly one link is expected, covering only the policy phrase.
        assertEquals(1, links.length);
        assertEquals("隐私政策和用户协议",
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(desc);
        started(nav, PrivacyActivity.class);

        // Refusing must exit, and the next started activity must be the home screen intent.
        TestSupport.expectExit(() -> nav.findViewById(R.id.notAgreeBtn).performClick());
        Intent home = shadowOf(nav).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void agreeShowsThreeIntroPagesThenStartOpensWelcome() {
        Activity nav = Robolectric.setupActivity(NavigatorActivity.class);
        nav.findViewById(R.id.agreeBtn).performClick();
        // Agreeing hides the privacy panel, and the pager must hold three pages.
        assertEquals(View.GONE, nav.findViewById(R.id.privacyMain).getVisibility());
        ViewPager pager = nav.findViewById(R.id.welcome_pagers);
        assertEquals(3, pager.getAdapter().getCount());
        View start = nav.findViewById(R.id.start), points = nav.findViewById(R.id.points);
        // Pages are visited in the order 1, 2, 0, so the checks cover moving forward to the last
        // page and back; only page 2 shows start and hides the dots.
        for (int page : new int[] {1, 2, 0}) {
            pager.setCurrentItem(page);
            TestSupport.idleFor(1000);
            assertDots(nav, page);
            assertEquals(page == 2 ? View.VISIBLE : View.INVISIBLE, start.getVisibility());
            assertEquals(page == 2 ? View.GONE : View.VISIBLE, points.getVisibility());
        }
        // start is pressed from the last page, the only page where it is visible.
        pager.setCurrentItem(2);
        TestSupport.idleFor(1000);
        start.performClick();
        // The default of true makes this fail if the key was never written, so the click must
        // store has_welcome as false.
        assertFalse(new Settings(nav).getBoolean("has_welcome", true));
        started(nav, WelcomeActivity.class);
        assertTrue(nav.isFinishing());
    }

    @Test
    public void laterLaunchGoesStraightToWelcome() {
        // This is the same key the intro writes, set beforehand, so NavigatorActivity must go
        // straight to the welcome screen and finish.
        new Settings(org.robolectric.RuntimeEnvironment.getApplication()).set("has_welcome", false);
        Activity nav = Robolectric.setupActivity(NavigatorActivity.class);
        started(nav, WelcomeActivity.class);
        assertTrue(nav.isFinishing());
    }

    @Test
    public void privacyLoadsPolicyPageAndBackFinishes() {
        Activity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        WebView web = privacy.findViewById(R.id.privacy_view);
        assertEquals("https://www.photomaker.example/help/center/privacy_xshare.html",
                shadowOf(web).getLastLoadedUrl());
        tap(privacy, "返回");
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndOpensPrivacy() {
        Activity about = Robolectric.setupActivity(AboutActivity.class);
        // The version line must match exactly, including the spacing around v.
        assertEquals("当前版本号 v 1.0.0",
                ((TextView) about.findViewById(R.id.about_show_version)).getText().toString());
        TextView privacy = about.findViewById(R.id.about_show_privacy);
        // The privacy entry must be underlined.
        assertTrue((privacy.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        privacy.performClick();
        started(about, PrivacyActivity.class);
    }

    @Test
    public void samplesOpenDetailsAndMakeThenUnwindAfterSave() throws Exception {
        PicstudioServer server = TestSupport.startServer();
        try {
            Activity list = Robolectric.setupActivity(GalleryListActivity.class);
            tap(list, "样例");
            Intent toSamples = started(list, SampleListActivity.class);
            Settings settings = new Settings(list);
            settings.setFromMake(true); // left over from an earlier make
            ActivityController<SampleListActivity> samples =
                    Robolectric.buildActivity(SampleListActivity.class, toSamples).setup();
            // A flag left from an earlier make must not close the list on its first resume.
            assertFalse(samples.get().isFinishing());
            Intent toDetails = null;
            // Tapping each sample must start the details screen with its number in "type"; the
            // intent for 3 is kept for the next step.
            for (String type : new String[] {"1", "2", "3"}) {
                tap(samples.get(), "样例 " + type);
                toDetails = started(samples.get(), SampleDetailsActivity.class);
                assertEquals(type, toDetails.getStringExtra("type"));
            }
            ActivityController<SampleDetailsActivity> details =
                    Robolectric.buildActivity(SampleDetailsActivity.class, toDetails).setup();
            assertEquals("样例 3", ((TextView) details.get().findViewById(R.id.sampleTitle)).getText().toString());
            tap(details.get(), "用此样例制作");
            started(details.get(), AutoMakePhotosPickerActivity.class);

            // Sets the flag as the editor does after saving, then brings the details screen back
            // to the front; its onResume sees the flag and finishes.
            settings.setFromMake(true);
            details.pause().stop().restart().start().resume();
            assertTrue(details.get().isFinishing());
            // The list resumes next, as it would after the details screen closes, and must finish
            // on the same flag.
            samples.pause().stop().restart().start().resume();
            assertTrue(samples.get().isFinishing());
        } finally {
            // Runs even when an assertion fails, so the server always stops.
            server.stop();
        }
    }
}
