/*
 * Pushes audio playback updates into the chat message views showing each audio record, keyed by
 * record id. Each callback looks up the id, reads the view's tag as a
 * ChatMessageCursorAdapter.AudioViewHolder and updates its play button, seek bar or time-remaining
 * text; ids with no bound view are ignored. bindView moves a recycled view from its old id to its
 * new one.
 */
package com.ixvaza.android.chat.ui;

import android.os.Build;
import android.view.View;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AudioMsgViewManager implements AudioPlaybackCallback
{
	private static final String TAG = "a";

	/**
	 * Keyed by audio record id; bindView moves a view's entry to its new key rather than adding a
	 * second one.
	 */
	private Map<Integer, ViewEntry> views = new HashMap<>();

	private class ViewEntry
	{
		ViewEntry(View view, String msg)
		{
			this.view = view;
		}

		View view;
		String label;
	}

	@Override
	public void onPlayStateChanged(int playbackState, int recordId)
	{
		ViewEntry viewEntry = views.get(recordId);
		if (viewEntry != null)
		{
			final ChatMessageCursorAdapter.AudioViewHolder holder = (ChatMessageCursorAdapter.AudioViewHolder) viewEntry.view.getTag();

			// State 0 shows the pause icon; states 1, 2 and 3 show the play icon; any other value
			// leaves the icon as it is.
			switch (playbackState)
			{
				case 3:
					holder.audioPlayButton.setImageResource(R.drawable.ic_play_48dp);
					break;
				case 2:
					holder.audioPlayButton.setImageResource(R.drawable.ic_play_48dp);
					break;
				case 1:
					holder.audioPlayButton.setImageResource(R.drawable.ic_play_48dp);
					break;
				case 0:
					holder.audioPlayButton.setImageResource(R.drawable.ic_pause_48dp);
					break;
				default:

			}
		}
	}

	@Override
	public void onPositionChanged(final int currentPositionMillis, final int recordId)
	{
		ViewEntry viewEntry = views.get(recordId);
		if (viewEntry != null)
		{
			final ChatMessageCursorAdapter.AudioViewHolder holder = (ChatMessageCursorAdapter.AudioViewHolder) viewEntry.view.getTag();

			// Do not set progress if user was manually seeking.
			Boolean wasSeeking = (Boolean) holder.seekBar.getTag();
			// Only Boolean.TRUE blocks the update, so a null or FALSE tag lets progress through.
			if (Boolean.TRUE.equals(wasSeeking))
			{
				if (DalApplication.DEBUG)
				{
					String.format("Ignoring the playback manager's request to set progress to position %d for audio record %d because the user is manually seeking.", currentPositionMillis, recordId);
				}

				return;
			}

			// The animated two-argument setProgress exists only from API 24 (N); older devices
			// jump without animation.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			{
				holder.seekBar.setProgress(currentPositionMillis);
			}
			else
			{
				holder.seekBar.setProgress(currentPositionMillis, true);
			}

			if (DalApplication.DEBUG)
			{
				String.format(
						"onPositionChanged() " + Thread.currentThread() + " SeekBar progress set to %d for audio record %d",
						currentPositionMillis,
						recordId);
			}

			// Set the text for the time remaining for the audio.
			int differenceMillis = holder.seekBar.getMax() - currentPositionMillis;

			// Remaining time is seek bar max minus position, so it depends on onDurationChanged
			// having set max in milliseconds; e.g. max 95000, position 20000 leaves 75000 ms,
			// giving 1 minute and 75 % 60 = 15 seconds, shown as " 1:15".
			final String text = String.format(
					"%2d:%02d",
					TimeUnit.MILLISECONDS.toMinutes(differenceMillis),
					TimeUnit.MILLISECONDS.toSeconds(differenceMillis) % TimeUnit.MINUTES.toSeconds(1));

			if (text.equals(holder.timeRemainingView.getText()))
			{
				return;//dont repeat the work
			}

			// Posting queues setText on the view's message queue, so it runs on the thread that
			// owns the view.
			holder.timeRemainingView.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (DalApplication.DEBUG)
					{
						String tag = TAG;
						String message = "Post from AudioMsgViewManager.onPositionChanged() setting text for audio time remaining to "
								+ text + " for audio record " + recordId;
					}
					holder.timeRemainingView.setText(text);
				}
			});
		}
	}

	@Override
	public void onDurationChanged(int duration, int recordId)
	{
		ViewEntry viewEntry = views.get(recordId);
		if (viewEntry != null)
		{
			// The max set here is what onPositionChanged subtracts from when computing time
			// remaining.
			final ChatMessageCursorAdapter.AudioViewHolder holder = (ChatMessageCursorAdapter.AudioViewHolder) viewEntry.view.getTag();
			// Set the seek bar's maximum to the audio duration.
			holder.seekBar.setMax(duration);
			if (DalApplication.DEBUG)
			{
				String.format("SeekBar max set to audio duration %d for audio record id %d", duration, recordId);
			}
		}
	}

	void bindView(View view, int audioRecordId, String label)
	{
		int previousAudioRecId = -1;
		// Reference-identity scan for the record id this view was last bound to; -1 remains when
		// the view is new to the manager.
		for (Map.Entry<Integer, ViewEntry> entry : views.entrySet())
		{
			if (entry.getValue().view == view)
			{
				previousAudioRecId = entry.getKey();
				break;
			}
		}

		ViewEntry views_ = views.remove(previousAudioRecId);
		if (views_ != null)
		{
			views_.label = label;

			if (DalApplication.DEBUG)
			{
				String message = "View manager updated to recycle an existing audio view previously used for audio record "
						+ previousAudioRecId + " now used for " + audioRecordId;
			}
		}
		else
		{
			// Add a new view to this manager's collection of audio views.
			views_ = new ViewEntry(view, label);

			if (DalApplication.DEBUG)
			{
				String message = "View manager updated with a new audio view which will initially be used for audio record "
						+ audioRecordId;
			}
		}

		// If audioRecordId was already bound to another view, this put replaces that entry and the
		// other view stops receiving updates.
		views.put(audioRecordId, views_);

		if (DalApplication.DEBUG)
		{
			String message = "Total audio msg views in manager: " + views.size();
		}
	}
}
