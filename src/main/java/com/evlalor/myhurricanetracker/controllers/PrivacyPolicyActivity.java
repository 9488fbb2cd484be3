/*
 * Shows the privacy policy string resource as a padded TextView inside a ScrollView, built in code
 * with no layout file, so text longer than the screen can be scrolled.
 */
package com.evlalor.myhurricanetracker.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evlalor.myhurricanetracker.R;

// Shows the privacy policy
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        text.setText(R.string.privacy_policy_text);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
