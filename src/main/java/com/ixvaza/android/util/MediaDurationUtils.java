package com.ixvaza.android.util;

import android.media.MediaMetadataRetriever;

public class MediaDurationUtils 
{
    /**
     * Retrieves the length of a clip in milliseconds, or zero if this information is not available.
     * 
     * @param path the path to the media resource
     * @return the length of the clip in milliseconds, or zero if the duration is not available
     */
    public static int getDuration(String path) 
    {
        int result = 0;
        
        // setDataSource can throw for a bad or unreadable path, and the exception is not caught
        // here. The retriever is never released.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(path);
        String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null)
        {
            try
            {
                // A missing or non-integer duration returns 0, so callers cannot tell an unknown
                // duration from an empty clip.
                result = Integer.parseInt(duration);
            }
            catch (NumberFormatException nfe)
            {
                // ignore
            }
        }
        return result;
    }
}
