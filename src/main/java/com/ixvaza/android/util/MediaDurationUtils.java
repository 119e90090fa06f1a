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
        
        // setDataSource can throw for a bad or unreadable path, in which case the duration is
        // not available. The retriever is released once the metadata has been read.
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        String duration = null;
        try
        {
            metaRetriever.setDataSource(path);
            duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
        catch (RuntimeException re)
        {
            // duration not available
        }
        finally
        {
            try
            {
                metaRetriever.release();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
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
