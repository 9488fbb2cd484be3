// Stand-in for the Appodeal ad SDK's banner view, which no registry here serves: a plain
// FrameLayout that shows no ads and only lets the app's own BannerView be built and inflated.
package com.appodeal.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
