/*
 * Builds a vertical screen in code, title then subtitle then one button, and on a press hands a
 * market: URI for the pro package to the system so a store app can show its page.
 */
package com.evlalor.myhurricanetracker.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlalor.myhurricanetracker.R;

import utils.ProUtils;

// Offers the pro version, without ads
public class ProUpgradeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);

        TextView title = new TextView(this);
        title.setText(R.string.donate_title);
        title.setTextSize(22);
        layout.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText(R.string.donate_subtitle);
        layout.addView(subtitle);

        Button button = new Button(this);
        button.setText(R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the pro version page
                try {
                    // With no app able to view a market: URI, startActivity throws; the catch
                    // prints the trace and leaves this screen open instead of crashing.
                    startActivity(
                        new Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse("market://details?id=" + ProUtils.PRO_PACKAGE)
                        )
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The button is the layout's third child, index 2, which the settings tests click by
        // position, so adding views before it changes that index.
        layout.addView(button);

        setContentView(layout);
    }
}
