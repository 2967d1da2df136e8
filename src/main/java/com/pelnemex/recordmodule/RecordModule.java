package com.pelnemex.recordmodule;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.pelnemex.recordmodule.manager.RecordSettings;
import com.pelnemex.recordmodule.model.InitAppInfo;
import com.pelnemex.recordmodule.util.ScreenConstants;

/**
 * Entry of the record module. It is set up in the ':recordService' process only: it holds that
 * process's application, the settings the app hands over, and the notification RecordService shows
 * while it runs in the foreground.
 */
public class RecordModule {

    /**
     * Differs from the app's own status notification (1030), so the two do not replace each other.
     */
    private final int notificationId = 1031;

    /**
     * Creating a channel with an id that already exists adds no second channel, so init can run
     * more than once.
     */
    private final String channelId = "record_service";

    /**
     * Static, so getApplication and getAppContext work without getInstance; both are null until
     * init.
     */
    private static Application application;
    private static Context appContext;
    private Notification notification;

    private static class SingletonHolder {
        /**
         * The holder class is loaded on the first getInstance call, and class initialisation makes
         * that thread-safe.
         */
        public static final RecordModule INSTANCE = new RecordModule();
    }

    private RecordModule() {
    }

    public static RecordModule getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Must run in the record process before RecordService is created, which needs the
     * notification built here.
     */
    public void init(Application app, InitAppInfo info) {
        application = app;
        // Must be set before buildNotification, which reads appContext.
        appContext = app.getApplicationContext();
        applyConfig(info);
        // getNotification returns null until this line has run.
        notification = buildNotification();
    }

    /**
     * Copies the app's settings into this process: the screen values into ScreenConstants and the
     * recording options into RecordSettings.
     */
    public void applyConfig(InitAppInfo info) {
        // The real and screen fields both take the same width, height and dpi from info.
        ScreenConstants.realWidth = info.getWidth();
        ScreenConstants.realHeight = info.getHeight();
        ScreenConstants.realDpi = info.getDpi();
        ScreenConstants.screenWidth = info.getWidth();
        ScreenConstants.screenHeight = info.getHeight();
        ScreenConstants.screenDpi = info.getDpi();

        RecordSettings settings = RecordSettings.getInstance();
        settings.setResolutionWh(info.getResolutionWh());
        settings.setBitrate(info.getBitrate());
        settings.setFrameRate(info.getFrameRate());
        settings.setVideoSpeed(info.getVideoSpeed());
        settings.setAddAudio(info.isAddAudio());
        settings.setMicCanUse(info.isMicCanUse());
        settings.setNowInCountDown(info.isNowInCountDown());
    }

    /**
     * From Android O a notification needs a channel; a low-importance one keeps it silent.
     */
    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,
                    appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
            builder = new Notification.Builder(appContext, channelId);
        } else {
            builder = new Notification.Builder(appContext);
        }
        // Ongoing: the user cannot swipe the notification away while it is shown.
        return builder.setSmallIcon(R.mipmap.rec_logo)
                .setContentTitle(appContext.getString(R.string.record_title))
                .setContentText(appContext.getString(R.string.recording))
                .setOngoing(true)
                .build();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Application getApplication() {
        return application;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public Notification getNotification() {
        return notification;
    }
}
