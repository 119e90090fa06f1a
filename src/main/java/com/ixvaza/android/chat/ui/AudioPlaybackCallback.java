/*
 * Reports playback state, position in milliseconds and duration changes, each tagged with a record
 * id.
 */
package com.ixvaza.android.chat.ui;

public interface AudioPlaybackCallback
{
	public void onPlayStateChanged(int playbackState, int recordId);
	public void onPositionChanged(int currentPositionMillis, int recordId);
	public void onDurationChanged(int duration, int recordId);
}
