/*
 * Lists the ways the audio screens can play; STREAM is the only one.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * How the audio screens play: STREAM plays each track from its source.
 */
public enum PlayerType {
	STREAM
}
