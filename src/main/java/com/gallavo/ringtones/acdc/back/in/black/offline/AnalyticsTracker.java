package com.gallavo.ringtones.acdc.back.in.black.offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method here does nothing unless a.a() returns true.
 */
public final class AnalyticsTracker
{

    public static boolean isSessionActive()
    {
        return a.a();
    }

    public static void endSession()
    {
        if (a.a())
        {
            a.b();
        }
    }

    public static void logPageView(String s)
    {
        if (a.a())
        {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
            // A null or empty s leaves out the activity_type key rather than sending an empty
            // value.
            if (s != null && !s.equals(""))
            {
                map.put("activity_type", s);
            }
            // The event always carries package_name, plus activity_type when s is non-empty.
            a.a("page_view", map);
        }
    }

    public static void logBannerAd()
    {
        if (a.a())
        {
            Map<String, String> map = new HashMap<>();
            map.put("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
            a.a("banner_ad", map);
        }
    }
}
