package com.gallavo.ringtones.acdc.back.in.black.offline;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method here does nothing unless an analytics session is active.
 */
public final class AnalyticsTracker
{

    public static boolean isSessionActive()
    {
        return FlurryAgent.isSessionActive();
    }

    public static void endSession()
    {
        if (FlurryAgent.isSessionActive())
        {
            FlurryAgent.onEndSession(AndromoApplication.getInstance());
        }
    }

    public static void logPageView(String activityType)
    {
        if (FlurryAgent.isSessionActive())
        {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
            // A null or empty activityType leaves out the activity_type key rather than sending an
            // empty value.
            if (activityType != null && !activityType.equals(""))
            {
                map.put("activity_type", activityType);
            }
            // The event always carries package_name, plus activity_type when activityType is
            // non-empty.
            FlurryAgent.logEvent("page_view", map);
        }
    }

    public static void logBannerAd()
    {
        if (FlurryAgent.isSessionActive())
        {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
            FlurryAgent.logEvent("banner_ad", map);
        }
    }
}
