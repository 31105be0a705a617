/*
 * Passes live stats for the item it was built with to Audio313812.trackLoaded, and on some error
 * codes stores the failing url in lastBadStatsUrl.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class TrackLoadListener implements LiveStatsListener {
    final AudioItem item;
    final Audio313812 audio;

    TrackLoadListener(final Audio313812 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onStatsReceived(final LiveStats s)
    {
        // The item captured at construction goes along, so trackLoaded knows which item the stats
        // belong to.
        audio.trackLoaded(item, s);
    }

    @Override
    public final void onError(final String url, final int err)
    {
        // Only codes -3 and -1 store url in lastBadStatsUrl. Any other code is ignored.
        switch (err)
        {
            case -3:
            case -1:
                audio.lastBadStatsUrl = url;
                break;
        }
    }
}
