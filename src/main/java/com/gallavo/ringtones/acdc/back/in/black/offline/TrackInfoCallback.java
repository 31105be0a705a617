/*
 * Handles details that arrive for one item: it removes dialog 3, clears the track-info task, fills
 * the track-info fields of Audio313812 and then shows dialog 2.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

final class TrackInfoCallback implements DetailsListener {

    final AudioItem item;
    final Audio313812 audio;

    TrackInfoCallback(final Audio313812 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDetails(final TrackDetails td) {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // Null details still lead to the dialog, with title and description from the item and
        // artist, album and year left empty.
        if (td != null) {
            audio.trackInfoArtist = td.artist;
            audio.trackInfoAlbum = td.album;
            audio.trackInfoYear = td.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearPendingTrackInfo();
        audio.showDialog(2);
    }
}
