/*
 * Shows the installed app's version name and an underlined privacy link that opens
 * PrivacyActivity. goBack, bound from the layout, only closes the screen.
 */
package com.syravia.xshare.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syravia.xshare.R;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_xshare);

        TextView tvVersion = findViewById(R.id.about_show_version);
        // getVersion can throw PackageManager's checked NameNotFoundException. If it does, the
        // label keeps its layout text and the stack trace is only logged.
        try {
            tvVersion.setText("当前版本号 v " + getVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }

        TextView tvPrivacy = findViewById(R.id.about_show_privacy);
        // OR-ing in the underline flag keeps the paint's existing flags, such as antialiasing,
        // instead of replacing them.
        tvPrivacy.getPaint().setFlags(tvPrivacy.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, PrivacyActivity.class);
                startActivity(intent);

            }
        });
    }

    public void goBack(View view) {
        finish();
    }

    // 返回版本号
    private String getVersion() throws Exception {
        PackageManager manager = getPackageManager();
        PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
        return info.versionName;
    }
}
