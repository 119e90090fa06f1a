package com.ixvaza.android;

import android.app.Application;

import com.ixvaza.android.notifications.NotificationChannels;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The app's Application: it creates the notification channels and sets up the image loader at start,
 * and holds the one debug flag that the code reads under several names.
 */
public class DalApplication extends Application {

    /** The debug flag; every other name below points at it. */
    public static final boolean DEBUG = false;

    public static final boolean a = DEBUG;
    public static final boolean debug = DEBUG;
    public static final boolean s_debug = DEBUG;
    public static final boolean LOG = DEBUG;
    public static final boolean SHOW_LOGS = DEBUG;
    public static final boolean Debug = DEBUG;
    public static final boolean feat_DebugMode = DEBUG;
    public static final boolean debugMode = DEBUG;
    public static final boolean D = DEBUG;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationChannels.createChannels(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
