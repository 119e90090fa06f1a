/*
 * Attaches an audio record, identified by audioRefId, to a given view.
 */
package com.ixvaza.android.chat.ui;

import android.view.View;

interface AudioViewBinder
{
	void bindView(View view, int audioRefId, String sound, int itLblTxtRsrcId);
}
