/*
 * Subclasses the Appodeal banner view without adding behavior.
 */
package com.evlalor.myhurricanetracker.models;

import android.content.Context;
import android.util.AttributeSet;

public class BannerView extends com.appodeal.ads.BannerView {

    /**
     * XML layout inflation calls this constructor, passing the layout's attributes.
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
