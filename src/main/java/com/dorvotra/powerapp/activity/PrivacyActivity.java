/*
 * Picks the user agreement or the privacy policy by the proviceType extra and shows that string
 * resource as padded text in a scroll view, under the matching title. The whole view is built in
 * code rather than from a layout.
 */
package com.dorvotra.powerapp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvotra.yygljar.R;

/**
 * Shows the user agreement (extra proviceType 0) or the privacy policy (1).
 */
public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any value other than 1, a missing extra (default 0) included, shows the user agreement.
        boolean privacy = getIntent().getIntExtra("proviceType", 0) == 1;
        setTitle(privacy ? R.string.privacy_policy_title : R.string.user_agreement_title);
        TextView text = new TextView(this);
        // 16dp turned into pixels: at density 2.0 the padding is 32px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText(privacy ? R.string.privacy_policy : R.string.user_agreement);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
