/*
 * Callbacks a phrase list calls, by item position, for sound and favorite.
 */
package com.jalnotia.englishlistening.interfaceobject;

public interface OnClickPhrase {
	public void playSoundPhrase(int position);

	public void onClickFavorite(int position);
}
