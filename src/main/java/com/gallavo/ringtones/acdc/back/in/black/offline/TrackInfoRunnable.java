/*
 * Shows track info for an item without fetching details: it clears the pending task and request,
 * takes title and description from the item, blanks the other fields and opens dialog 2.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class TrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio313812 audio;
    TrackInfoRunnable(final Audio313812 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.clearPendingTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
