/*
 * Checks the Playlist index rules on synthetic playlists: stepping under each repeat mode, lookups
 * that still find the current track after a shuffle, and the difference between isSame and
 * matches.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Playlist rules the screens and the player rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Track i gets the file "tone_i.wav" and the title "Tone i"; descriptions and types are passed
	 * as empty arrays.
	 */
	static Playlist tones(String id, int count) {
		String[] files = new String[count];
		String[] titles = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "tone_" + i + ".wav";
			titles[i] = "Tone " + i;
		}
		return new Playlist.PlaylistExpander(id, "Tones").addTracks(files, titles, new String[0], new String[0]).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = tones("a", 3);
		p.setCurrentIndex(2);
		// With repeat off, completing the last track returns false and leaves no current index,
		// -1.
		assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(-1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(2);
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the track on completion, yet a MANUAL next still moves on, from 0 to
		// 1.
		assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		p.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.setCurrentIndex(0);
		// With repeat off, previous at index 0 stays at 0, while under ALL_TRACKS it wrapped from
		// 0 to 2.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndTheLookupsFindIt() {
		Playlist p = tones("a", 20);
		p.setCurrentIndex(5);
		AudioItem current = p.getCurrentItem();
		// After the shuffle the same item object is still current and every lookup follows its new
		// index.
		p.shuffle();
		assertSame(current, p.getCurrentItem());
		assertEquals(p.getCurrentIndex(), p.indexOf(current));
		assertEquals(p.getCurrentIndex(), p.indexOfUri("tone_5.wav"));
		assertEquals(-1, p.indexOfUri("none.wav"));
		assertTrue(p.isCurrentIndex(p.getCurrentIndex()));
		// Indexes outside 0 to size - 1 give null, not an exception.
		assertNull(p.getItem(-1));
		assertNull(p.getItem(20));
		assertNull(p.getUri(20));
		assertFalse(p.isValidIndex(-1));
	}

	@Test
	public void sameListAndSameContentAreTold() {
		Playlist a = tones("a", 5);
		Playlist b = tones("a", 5);
		assertTrue(a.isSame(b));
		assertTrue(a.matches(b));
		assertFalse(a.isSame(null));
		assertFalse(a.isSame(tones("c", 5)));
		b.shuffle();
		// Reshuffling until the order differs makes the following checks independent of chance.
		while (a.hasSameOrder(b)) {
			b.shuffle();
		}
		assertTrue(a.isSame(b));
		// isSame holds for the same list in another order, while matches also needs the same
		// order.
		assertFalse(a.matches(b));
		assertFalse(a.getItem(0).isSameAs(AudioItem.empty()));
	}
}
