package com.gallavo.ringtones.acdc.back.in.black.offline;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchCallback implements FlurryAgentListener
{

    @Override
    public final void onSessionStarted()
    {
        // package_name is set as a session property and sent again inside the app_launch event map.
        FlurryAgent.addSessionProperty("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
        Map<String, String> map = new HashMap<>();
        map.put("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
        FlurryAgent.logEvent("app_launch", map);
    }
}
