package com.ixvaza.android;

import android.app.Application;

import com.ixvaza.android.notifications.NotificationChannels;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: it creates the notification channels and sets up the image loader at start,
 * and holds the debug flag.
 */
public class DalApplication extends Application {

    /** The debug flag. */
    public static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels are created first, since on Android 8 and later a notification posted to a
        // channel that does not exist is not shown.
        NotificationChannels.createChannels(this);
        // The shared ImageLoader is set up here, before any screen can use it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
