/*
 * Holds the ad network id constants; the class cannot be instantiated.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Ad network ids; 0 is none.
 */
final class AdTypes {

	static final int ADMOB = 1;

	private AdTypes() {
	}
}
