package utils;

import android.content.Context;
import android.provider.Settings;

import com.evlalor.myhurricanetracker.R;

public class AdManager {
    private static AdManager instance;
    private final Context context;

    private AdManager(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's context is kept, as its application context, so an activity passed
     * here is not held after it closes.
     */
    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    // The device's advertising id, null where the device keeps none
    public String getAdvertisingId() {
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    // The ad networks that the app's ads use
    public String[] getAdNetworks() {
        return context.getResources().getStringArray(R.array.ad_networks);
    }
}
