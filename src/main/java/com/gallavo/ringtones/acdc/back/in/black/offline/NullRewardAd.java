/*
 * A ViewAdHelperBase whose isEnabled, loadAd and attachToView all return false and whose getAdType
 * returns 0. No reward ad is ever loaded or attached.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullRewardAd extends ViewAdHelperBase
{

    @Override
    protected final boolean isEnabled()
    {
        return false;
    }

    @Override
    public final boolean loadAd(Activity activity, ViewGroup container, int adType)
    {
        return false;
    }

    @Override
    protected final boolean attachToView(Activity activity, View view)
    {
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return 0;
    }
}
