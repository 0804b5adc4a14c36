/*
 * Runs the first-launch flow: while the stored "has_welcome" setting is true, which is its
 * default, a privacy consent panel is shown first. Agreeing hides the panel and builds a
 * three-page ViewPager whose dot indicators follow the selected page; declining opens the home
 * screen and ends the process. on_start_app stores "has_welcome" as false and moves on to
 * WelcomeActivity, so later launches skip straight past the panel and pages.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syravia.xshare.R;
import com.syravia.xshare.utils.Settings;

import java.util.LinkedList;
import java.util.List;

public class NavigatorActivity extends Activity {
    private ViewPager pager;
    private Button startButton;
    private LinkedList<View> pageViews;
    private LinkedList<ImageView> pagePoints;
    private View mPointView;
    private RelativeLayout privacyLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigator);
        privacyLayout = findViewById(R.id.privacyMain);
        Settings settings = new Settings(this);
        boolean first = settings.getBoolean("has_welcome", true);
        if (first) {
            initPrivacyView();
        } else {
            // Already welcomed: nothing is shown and the activity moves straight on and finishes.
            on_start_app(null);
        }
    }

    private void initPrivacyView() {
        TextView simpleMsg = findViewById(R.id.privacyDescTv);
        FrameLayout noBtn = findViewById(R.id.notAgreeBtn);
        FrameLayout yesBtn = findViewById(R.id.agreeBtn);
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("请您务必认真阅读、充分理解“隐私政策和用户协议”各条款。如果同意，请点击“同意”开始使用我们的软件。");
        // Characters 14 up to 23 are exactly the quoted policy title inside the message, so only
        // that text opens PrivacyActivity and is colored blue.
        style.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent privacyIntent = new Intent(NavigatorActivity.this, PrivacyActivity.class);
                        NavigatorActivity.this.startActivity(privacyIntent);
                    }
                }, 14, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        style.setSpan(new ForegroundColorSpan(Color.parseColor("#6495ED")), 14, 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A ClickableSpan gets taps only when the TextView uses a link movement method.
        simpleMsg.setMovementMethod(LinkMovementMethod.getInstance());
        //设置点击后的颜色
        simpleMsg.setHighlightColor(getResources().getColor(android.R.color.transparent));
        simpleMsg.setText(style);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigatorActivity.this.closeApp();
            }
        });

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager and dots are set up only after consent, so they stay uninitialized
                // while the panel is shown.
                NavigatorActivity.this.privacyLayout.setVisibility(View.GONE);
                NavigatorActivity.this.initMainView();
            }
        });
    }

    /**
     * Pages and dots are added in matching order, so page index i corresponds to dot index i,
     * which onPageSelected relies on.
     */
    private void initMainView() {
        pager = findViewById(R.id.welcome_pagers);
        startButton = findViewById(R.id.start);
        mPointView = findViewById(R.id.points);
        pagePoints = new LinkedList<ImageView>();
        pageViews = new LinkedList<View>();
        View pageView = View.inflate(this, R.layout.navigator_page_1, null);
        pageViews.add(pageView);
        pageView = View.inflate(this, R.layout.navigator_page_2, null);
        pageViews.add(pageView);
        pageView = View.inflate(this, R.layout.navigator_page_3, null);
        pageViews.add(pageView);
        pagePoints.add((ImageView) findViewById(R.id.welcome_point_01));
        pagePoints.add((ImageView) findViewById(R.id.welcome_point_02));
        pagePoints.add((ImageView) findViewById(R.id.welcome_point_03));
        pager.setAdapter(new PagerAdapterEx(pageViews));
        pager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * Persisting false makes later launches skip the panel; finish removes this activity so back
     * does not return to it.
     */
    public void on_start_app(View v) {
        Settings settings = new Settings(this);
        settings.set("has_welcome", false);
        Intent it = new Intent(this, WelcomeActivity.class);
        startActivity(it);
        finish();
    }

    /**
     * Moves to the home screen before ending the process, so the app's window does not stay in
     * front.
     */
    private void closeApp() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        System.exit(0);
    }

    /**
     * Adds and removes pre-built page views; instantiateItem returns the view itself as the page
     * key, which is why isViewFromObject compares by identity.
     */
    public static class PagerAdapterEx extends PagerAdapter {

        private List<View> listViews;

        public PagerAdapterEx(List<View> views) {
            listViews = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(listViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            if (listViews == null)
                return 0;
            return listViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(listViews.get(position), 0);
            return listViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No adapter state is kept across recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * Resets every dot, then highlights the selected one; index 2, the third and last page,
         * swaps the dots for the start button.
         */
        public void onPageSelected(int pos) {
            for (ImageView p : pagePoints) {
                p.setImageResource(R.drawable.navigator_point_normal);
            }
            pagePoints.get(pos).setImageResource(R.drawable.navigator_point_current);
            if (pos == 2) {
                NavigatorActivity.this.mPointView.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
            } else {
                NavigatorActivity.this.mPointView.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
