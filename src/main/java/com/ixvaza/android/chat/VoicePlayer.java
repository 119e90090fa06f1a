package com.ixvaza.android.chat;

import android.media.MediaPlayer;
import android.util.Log;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.chat.ui.AudioPlaybackCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * To play voice notes on the phone. Manages a MediaPlayer and a ScheduledExecutorService
 * for progress updates.
 */
public class VoicePlayer {
    private final static String TAG = "a";

    private MediaPlayer player;
    private ScheduledExecutorService progressExecutor;
    private Runnable progressTask;
    /**
     * -1 means no record is loaded in the player.
     */
    private int currentRecordId = -1;
    /**
     * Whether the loaded record has finished preparing.
     */
    private boolean prepared = false;
    /**
     * Positions remembered for records that are not loaded; created on the first seek.
     */
    private Map<Integer, Integer> seekPositions;
    // Play states passed to the listener: 0 playing, 1 paused, 2 stopped, 3 finished.
    private AudioPlaybackCallback listener;

    private void initPlayer() {
        if (player == null)  {
            player = new MediaPlayer();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Integer pos = seekPositions == null ? null : seekPositions.get(currentRecordId);
                    pos = pos == null ? 0 : pos;
                    if (listener != null) {
                        listener.onDurationChanged(mp.getDuration(), currentRecordId);
                        listener.onPositionChanged(pos, currentRecordId);
                    }
                    // Resumes from any remembered position, or from 0.
                    mp.seekTo(pos);
                    prepared = true;
                    mp.start();
                    startProgressUpdates(currentRecordId);
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (DalApplication.DEBUG)
                        Log.d(TAG, "MediaPlayer playback completed for record ID " + currentRecordId);

                    if (listener != null) {
                        listener.onPlayStateChanged(3, currentRecordId);
                    }
                    // The player is released after completion, so the next toggle creates a new
                    // one.
                    resetPlayback(true, currentRecordId);
                    if (seekPositions != null) {
                        seekPositions.remove(currentRecordId);
                    }
                    currentRecordId = -1;
                    releasePlayer();
                }
            });
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;

            if (DalApplication.DEBUG)
                Log.d(TAG, "Player has been released");
        }
    }

    private void stopProgressUpdates() {
        if (progressExecutor != null) {
            // Cancels the repeating task; the executor cannot be reused, so it is set to null and
            // recreated.
            progressExecutor.shutdownNow();
            progressExecutor = null;
            progressTask = null;

            if (DalApplication.DEBUG)
                Log.d(TAG, "Progress updates have been stopped.");
        }
    }

    private void startProgressUpdates(final int recordId) {
        if (DalApplication.DEBUG)
            Log.d(TAG, "startProgressUpdates invoked.");

        if (progressExecutor == null) {
            progressExecutor = Executors.newSingleThreadScheduledExecutor();
        }

        if (progressTask == null) {
            progressTask = new Runnable() {
                @Override
                public void run() {
                    if (player != null && player.isPlaying()) {
                        int pos = player.getCurrentPosition();
                        if (listener != null) {
                            listener.onPositionChanged(pos, recordId);
                        }
                    }
                }
            };
        }

        // Schedules the shared task every 100 ms. It runs only while the player is playing.
        progressExecutor.scheduleAtFixedRate(progressTask, 0, 100, TimeUnit.MILLISECONDS);
    }

    private void resetPlayback(boolean finished, int recordId) {
        stopProgressUpdates();

        if (finished && listener != null) {
        	listener.onPositionChanged(0, recordId);
        }
    }

    /**
     * Toggles playback of the audio file specified by the record id and URI. If the record id is
     * currently playing, playback is paused, and if paused, playback is resumed. Otherwise,
     * any existing playback is stopped, and the file specified by the URI is loaded into the
     * player in this class and played from the last recorded playback position (or at the start
     * if there is none).
     *
     * @param recordId The record ID to be played.
     * @param fullUri The full URI for the file to be played.
     */
    public void togglePlayback(int recordId, String fullUri) {
        initPlayer();

        // The same record toggles between pause and resume without reloading the source.
        if (recordId == currentRecordId) {
            if (player.isPlaying()) {
                player.pause();
                if (listener != null) {
                    listener.onPlayStateChanged(1, recordId);
                }
                resetPlayback(false, recordId);
            }
            else if (prepared) {
                player.start();
                if (listener != null) {
                    listener.onPlayStateChanged(0, recordId);
                }
                startProgressUpdates(recordId);
            }
        }
        else {
            player.reset();
            prepared = false;
            if (listener != null) {
                listener.onPlayStateChanged(2, currentRecordId);
            }
            // Stop state 2 and reset are reported for the old record id, which may be -1 when
            // nothing was loaded.
            resetPlayback(true, currentRecordId);
            if (seekPositions != null) {
                seekPositions.remove(currentRecordId);
            }
            currentRecordId = -1;

            try {
                player.setDataSource(fullUri);
                player.prepareAsync();
                // Set only after setDataSource and prepareAsync succeed; on failure the record
                // stays -1 and no play state is sent.
                currentRecordId = recordId;
                if (listener != null) {
                    listener.onPlayStateChanged(0, recordId);
                }
            } catch (Exception e) {
                if (DalApplication.DEBUG)
                    Log.d(TAG, "Exception setting data source: " + e);
            }
        }
    }

    /**
     * Refreshes the UI with the current playback state and information.
     *
     * @param recordId The record id of the audio to refresh.
     * @param duration The duration to report if the audio is not loaded in the player.
     */
    public void refreshState(int recordId, int duration) {
        // If there is no listener, there is no UI to be refreshed.
        if (listener == null) {
            return;
        }

        if (recordId == currentRecordId && player != null) {
            if (player.isPlaying()) {
                listener.onPlayStateChanged(0, recordId);
            }
            else {
                listener.onPlayStateChanged(1, recordId);
            }
            listener.onDurationChanged(player.getDuration(), recordId);
            listener.onPositionChanged(player.getCurrentPosition(), recordId);
        }
        else {
            // For a record not loaded, reports stopped with the caller's duration and any
            // remembered seek position.
            Integer pos = seekPositions == null ? null : seekPositions.get(recordId);
            pos = pos == null ? 0 : pos;
            listener.onPlayStateChanged(2, recordId);
            listener.onDurationChanged(duration, recordId);
            listener.onPositionChanged(pos, recordId);
        }
    }

    /**
     * Sets the listener for playback events.
     *
     * @param listener The listener.
     */
    public void setListener(AudioPlaybackCallback listener) {
        this.listener = listener;
    }

    public void seekTo(int recordId, int msec) {
        // Seeks directly only for the loaded record; otherwise the position is stored for the next
        // prepare.
        if (recordId == currentRecordId && player != null) {
            player.seekTo(msec);
        }
        else {
            if (seekPositions == null) {
                seekPositions = new HashMap<Integer, Integer>();
            }
            seekPositions.put(recordId, msec);
        }
    }

    /**
     * Release/clean up any player resources and shut down updates.
     */
    public void release() {
        stopProgressUpdates();
        releasePlayer();
    }
}
