package com.gallavo.ringtones.acdc.back.in.black.offline;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchCallback implements com.flurry.android.b
{

    @Override
    public final void a()
    {
        // package_name is passed to a.a directly and again inside the app_launch event map.
        com.flurry.android.a.a("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
        Map<String, String> map = new HashMap<>();
        map.put("package_name", "com.gallavo.ringtones.acdc.back.in.black.offline");
        a.a("app_launch", map);
    }
}
