/*
 * Loads and shows an AdMob interstitial for one ad unit, and pauses the app's audio through
 * AudioService while the ad is on screen. loadInterstitial builds a new InterstitialAd, attaches a
 * listener and starts a load with a request that registers test devices. showInterstitial runs
 * only once that ad is loaded: it keeps the activity in adContext and sends a pause intent. The
 * listener's onAdClosed later uses adContext and pausedAudioItem to send a play intent, then
 * notifies. interstitialAd is set back to null on close, load failure, reset and destroy, so each
 * show needs a fresh load.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase
{

    /**
     * The interstitial ad.
     */
    InterstitialAd interstitialAd;
    /**
     * Set once by the constructor and given to every InterstitialAd that loadInterstitial creates.
     */
    private String adUnitId;

    public AdMobInterstitial(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds the test devices in list order and returns the same builder. When builder is null or
     * list is empty it returns builder untouched. Only builder is null-checked, so list must not
     * be null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list)
    {
        if (builder == null || list.isEmpty())
        {
            return builder;
        }
        for (int i = 0; i < list.size(); i++)
        {
            builder.addTestDevice(list.get(i));
        }

        return builder;
    }

    @Override
    protected final int getAdType()
    {
        return AdTypes.ADMOB;
    }

    @Override
    protected final void reset()
    {
        if (interstitialAd != null)
        {
            interstitialAd = null;
        }
    }

    /**
     * The second addTestDevices call returns the builder it was given, so withTestDevices and
     * builder are the same object.
     */
    private static AdRequest buildAdRequest()
    {
        List<String> localList;
        AdRequest.Builder builder;
        AdRequest.Builder withTestDevices;
        builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        withTestDevices = addTestDevices(builder, Arrays.asList(new String[] {
                                                                 "C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446", "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D", "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92", "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E", "C59B8D0CED3705D8942A7832FB2A3C28"
                                                                 }));
        // Extra test devices from a comma-separated list, empty in this build
        if (!"".isEmpty())
        {
            localList = new ArrayList<>();
            if (!"".isEmpty())
            {
                localList = Arrays.asList("".split("\\s*,\\s*"));
            }
            withTestDevices = addTestDevices(withTestDevices, localList);
        }
        // The built request carries every test device registered on the shared builder above.
        return withTestDevices.build();
    }

    @Override
    protected final boolean loadInterstitial(Activity activity)
    {
        if (activity == null)
        {
            return false;
        } else
        {
            // Each call replaces any earlier interstitialAd, so an ad that loaded but was never
            // shown is dropped. The ad is built on the application context, so it does not hold
            // the activity; the activity is kept only in adContext while the ad is showing.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);
            if (interstitialAd != null)
            {
                if (!interstitialAd.isLoaded())
                {
                    AdRequest adrequest = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener()
                    {

                        @Override
                        public final void onAdClosed()
                        {
                            // Clearing the ad first makes isLoaded report false until
                            // loadInterstitial runs again.
                            interstitialAd = null;
                            Context context = adContext;
                            // Audio is handled only when showInterstitial kept a context and its
                            // pause intent reached AudioService. If the service was missing,
                            // adContext is already null here.
                            if (context != null && audioServiceExists)
                            {
                                cleanUpAfterShow(context);
                                // If an item was recorded as paused, it goes back to AudioService
                                // in a PLAY_IF_PAUSED intent and the field is cleared. Otherwise
                                // only the pausingAudio flag is reset.
                                if (pausedAudioItem != null)
                                {
                                    Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.audio.action.PLAY_IF_PAUSED", null, context, AudioService.class);
                                    intent.putExtra("com.gallavo.ringtones.acdc.back.in.black.offline.extra.AUDIO_ITEM", pausedAudioItem);
                                    context.startService(intent);
                                    pausedAudioItem = null;
                                } else
                                {
                                    pausingAudio = false;
                                }
                            }
                            // The context is dropped before notifying, so the activity is not kept
                            // after the ad closes.
                            adContext = null;
                            notifyAdClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode)
                        {
                            // A failed load leaves no ad, so isLoaded stays false. The listener is
                            // told, and no retry is made here.
                            interstitialAd = null;
                            notifyAdFailed();
                            return;
                        }

                        @Override
                        public final void onAdLoaded()
                        {
                        }

                        @Override
                        public final void onAdOpened()
                        {
                        }
                    });
                    interstitialAd.loadAd(adrequest);
                }
                // True means a load was started, not that it finished; the result arrives later
                // through the listener.
                return true;
            } else
            {
                return false;
            }
        }
    }

    @Override
    protected final boolean isLoaded()
    {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final boolean showInterstitial(Activity activity)
    {
        // When no ad is loaded, this returns false and changes no shared state.
        if (interstitialAd != null && interstitialAd.isLoaded())
        {
            adContext = activity;
            prepareForShow(activity);
            pausingAudio = true;
            Intent intent = new Intent("com.gallavo.ringtones.acdc.back.in.black.offline.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            // startService returns null when no matching service is found, and that null result
            // sets audioServiceExists to false.
            audioServiceExists = activity.startService(intent) != null;
            // Without the service, the pause state is undone at once and cleanup runs now, since
            // onAdClosed will skip it.
            if (!audioServiceExists)
            {
                adContext = null;
                pausingAudio = false;
                cleanUpAfterShow(activity);
            }
            // The ad is shown whether or not the audio pause succeeded.
            interstitialAd.show();
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    protected final void destroy()
    {
        if (interstitialAd != null)
        {
            interstitialAd = null;
        }
    }
}
