/*
 * Receives the adapter position of a clicked item, or -1 when the item is no longer bound.
 */
package com.gallavo.ringtones.acdc.back.in.black.offline;

/**
 * Told the adapter position of a clicked item (-1 when the item is no longer bound).
 */
public interface ItemClickListener {
	void onItemClick(int position);
}
