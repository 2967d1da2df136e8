/*
 * Checks a remote service for a newer app version, asks the user through a dialog, and downloads
 * the package with Updater while a notification shows progress, then starts installing it.
 * checkUpdate limits automatic checks to once per 12 hours and only on Wi-Fi. The constructor
 * registers a broadcast receiver, builds the notification and attaches the listener that drives
 * the rest of the flow. Notification actions come back as broadcasts carrying this instance's
 * random token and an id: 1 cancels the download, 2 restarts it and 3 installs.
 */
package com.pelnemex.apowerrec.manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.ui.dialog.UpdateDialog;
import com.pelnemex.apowerrec.util.StorageFolderUtil;
import com.pelnemex.common.InstallUtil;
import com.pelnemex.common.network.NetworkUtil;
import com.obvato.data.request.ReportRequest;
import com.base.lib.update.UpdateInfo;
import com.base.lib.update.UpdateListener;
import com.base.lib.update.Updater;
import com.base.lib.util.LanguageUtils;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class UpdateManager{
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private Updater updater;
    private UpdateInfo updateInfo;
    private String downloadDir;
    private String apkName;
    private int notificationId;
    /**
     * Random for each instance. It is put on every PendingIntent built here and checked in
     * updateReceiver, so broadcasts from another instance's notification are ignored.
     */
    private final String intentToken = UUID.randomUUID().toString();
    //检查升级时的上下文
    private Activity activity;
    private Context appContext;
    /**
     * 手动/自动检查升级
     */
    private boolean manualCheck;

    /**
     * The order matters here. appContext must be set before the receiver is registered and the
     * notification is built, and updater must exist before initUpdater attaches the listener. Each
     * instance registers its own receiver on the application context.
     */
    public UpdateManager(Activity act){
        downloadDir = StorageFolderUtil.getStoragePath();
        apkName = "upgrade.apk";

        manualCheck = false;
        notificationId = 106;
        activity = act;
        appContext = activity.getApplicationContext();
        notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        registerUpdateReceiver();
        buildNotification();
        updater = new Updater(appContext);
        initUpdater();
    }

    public static void checkUpdate(Activity act){
        // 检查上次升级检查时间
        long lastTime = SettingManager.getInstance().getLastCheckUpdateTime();
        long now = System.currentTimeMillis();
        // A stored time in the future, such as after the clock is set back, is treated as 0, so
        // the check runs instead of waiting.
        lastTime = lastTime>now?0:lastTime;
        long timeSpan = now - lastTime;

        // 时间间隔超过12小时检查升级
        if(timeSpan>12*60*60*1000){
            // 只有网络为wifi的时候自动检查升级
            if (NetworkUtil.isWifi(act)) {
                // 更新上次检查更新时间
                SettingManager.getInstance().setLastCheckUpdateTime(now);
                // The time is saved before the request is sent, so even a failed check waits
                // another 12 hours (43,200,000 ms). For example, if the last check was 13 hours
                // ago, timeSpan is 46,800,000 and a check starts.
                UpdateManager updateManager = new UpdateManager(act);
                updateManager.startCheck(true);
            }
        }
    }

    private void initUpdater(){
        updater.setListener(new UpdateListener() {
            @Override
            public void onCheckStart() {
            }

            @Override
            public void onCheckResult(int what, Object obj) {
                // 1 表示检查到新版本
                if(what== 1){
                    updateInfo = (UpdateInfo)obj;
                    String title = appContext.getString(R.string.update_tip) + " (v"+updateInfo.versionName+")";
                    String message = null;
                    // The description is looked up by the current locale's language code. It falls
                    // back to "en" when that entry is missing or empty, and message stays null
                    // when there are no descriptions. obj is cast without a check, so result code
                    // 1 must carry an UpdateInfo.
                    if(updateInfo.descriptions!=null&&updateInfo.descriptions.size()>0){
                        message = updateInfo.descriptions.get(LanguageUtils.getLanguage(Locale.getDefault().toString()));
						if(TextUtils.isEmpty(message)){
							message = updateInfo.descriptions.get("en");
						}
                    }
                    // If the activity is gone or finishing, no dialog appears, the version is not
                    // saved, and control falls through to unregister the receiver.
                    if(activity!=null&&!activity.isFinishing()) {
                        // 显示自定义的升级提示Dialog
                        final UpdateDialog dialog = new UpdateDialog(activity);
                        dialog.setContent(title, message);
                        dialog.setCancelListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Cancelling ends this check, so the receiver is no longer needed.
                                appContext.unregisterReceiver(updateReceiver);
                            }
                        });
                        dialog.setUpdateListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Starts the download and posts the notification at 0% right away.
                                // Progress callbacks update it afterwards.
                                updater.download(updateInfo, downloadDir, apkName);
                                notificationManager.notify(notificationId, notificationBuilder.build());
                            }
                        });
                        dialog.show();
                        // 保存版本号，避免相同版本多次提示更新
                        saveVersion(updateInfo.versionName);
                        // Returning here keeps the receiver registered, because the cancel, retry
                        // and install actions arrive through it.
                        return;
                    }
                }
                // 未弹出升级提示时，不再需要通知的广播
                appContext.unregisterReceiver(updateReceiver);
            }

            @Override
            public void onNoUpdate() {
                appContext.unregisterReceiver(updateReceiver);
                // The no-update toast appears only when startCheck was called with false.
                // checkUpdate passes true, so that path stays silent.
                if(!manualCheck)
                    Toast.makeText(appContext, appContext.getString(R.string.no_update), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadCancel() {
            }

            @Override
            public void onDownloadProgress(int downloaded, int dataSize) {
                // Multiplying by 100L makes the arithmetic long, so 50,000,000 bytes times 100
                // does not overflow an int. The result is then clamped to 0..100. dataSize must be
                // nonzero, because long division by zero throws.
                int percent = (int)(downloaded*100L/dataSize);
                percent = percent>100?100:percent;
                percent = percent<0?0:percent;
                notificationBuilder.setContentTitle(appContext.getString(R.string.app_name) + updateInfo.versionName).setContentText(percent+"%");
                notificationBuilder.setContentIntent(createEmptyPendingIntent(0));
                notificationBuilder.setProgress(100, percent, false);
                notificationManager.notify(notificationId,notificationBuilder.build());
            }

            @Override
            public void onDownloadComplete() {
                String title = appContext.getString(R.string.app_name) + updateInfo.versionName;
                notificationBuilder.setContentTitle(title).setContentText(appContext.getString(R.string.update_complete));
                // setProgress(0, 0, false) removes the progress bar. The content intent now
                // broadcasts id 3, so tapping the notification installs; installation also starts
                // at once below.
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(createInstallIntent());
                notificationManager.notify(notificationId,notificationBuilder.build());
                Toast.makeText(appContext, title, Toast.LENGTH_SHORT).show();
                installApk();
            }

            @Override
            public void onDownloadFailed() {
                // The notification's content intent switches to id 2, so tapping it restarts the
                // download with the same UpdateInfo.
                updater.cancelDownload();
                String message = appContext.getString(R.string.update_error);
                notificationBuilder.setContentTitle(message);
                notificationBuilder.setContentIntent(createDownloadIntent());
                notificationManager.notify(notificationId,notificationBuilder.build());
                Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        appContext.unregisterReceiver(updateReceiver);
    }

    /**
     * Acts only on the update action when it carries this instance's token. Unknown ids, and -1
     * when the id extra is absent, match no case and change nothing.
     */
    public BroadcastReceiver updateReceiver=new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.pelnemex.notifications.update.intent.action")){
                if(!intentToken.equals(intent.getStringExtra("intent_token_tag")))
                    return;
                int index = intent.getIntExtra("intent_id_tag",-1);
                switch (index) {
                    case 1:
                        if(updater!=null)
                            updater.cancelDownload();
                        break;
                    case 2:
                        // Restarting needs the UpdateInfo saved by onCheckResult; before a result
                        // arrives, this case does nothing.
                        if(updateInfo!=null)
                            updater.download(updateInfo, downloadDir, apkName);
                        break;
                    case 3:
                        installApk();
                        break;
                }
            }
        }
    };

    public void registerUpdateReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnemex.notifications.update.intent.action");
        // Registered on the application context, so it stays valid after the checking activity
        // finishes.
        appContext.registerReceiver(updateReceiver, filter);
    }

    public void startCheck(boolean isManual){
        manualCheck = isManual;
        // The request parameters come from ReportRequest, and results arrive through the listener
        // set in initUpdater.
        Map<String, String> params = ReportRequest.buildInitRequest();
        updater.checkUpdate("https://update.example/api/client", params);
    }

    // 构建升级通知
    private void buildNotification(){
        notificationBuilder = new NotificationCompat.Builder(appContext);
        notificationBuilder.setWhen(System.currentTimeMillis())
                .setContentIntent(createEmptyPendingIntent(0))
                .setAutoCancel(false)
                .setSmallIcon(R.mipmap.rec_logo);
        notificationBuilder.setContentTitle(appContext.getString(R.string.app_name))
                .setContentText("0%")
                .setTicker(appContext.getString(R.string.update_notification_title));
        notificationBuilder.setProgress(100, 0, false);
        // Swiping the notification away sends the cancel broadcast, id 1.
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            notificationBuilder.setDeleteIntent(createCancelIntent());
    }

    /**
     * Wraps a bare Intent with no action or component, used as the content intent while no action
     * is wanted.
     */
    public PendingIntent createEmptyPendingIntent(int flags) {
        return PendingIntent.getActivity(appContext, 0, new Intent(), flags);
    }

    public PendingIntent createDownloadIntent(){
        Intent intent = new Intent("com.pelnemex.notifications.update.intent.action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("intent_id_tag",2);
        intent.putExtra("intent_token_tag", intentToken);
        // Each PendingIntent here uses its own request code (1, 2 or 3). Intents that differ only
        // in extras count as equal, so a shared code with FLAG_UPDATE_CURRENT would make them
        // overwrite each other's extras.
        return PendingIntent.getBroadcast(appContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createCancelIntent(){
        Intent intent = new Intent("com.pelnemex.notifications.update.intent.action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("intent_id_tag",1);
        intent.putExtra("intent_token_tag", intentToken);
        return PendingIntent.getBroadcast(appContext, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createInstallIntent(){
        Intent intent = new Intent("com.pelnemex.notifications.update.intent.action");
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("intent_id_tag",3);
        intent.putExtra("intent_token_tag", intentToken);
        return PendingIntent.getBroadcast(appContext, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void installApk() {
        // Falls back to appDir when the storage path was null, and reads the same file name the
        // download wrote.
        if (downloadDir == null)
            downloadDir = StorageFolderUtil.appDir;
        File apkFile = new File(downloadDir, apkName);
        InstallUtil.installApk(appContext, apkFile);
    }
    // 保存更新版本号，避免重复提示同一个Version更新信息
    private void saveVersion(String version){
        // Empty versions are skipped. A version is saved only when compareVersion against the
        // stored one gives a positive result, so the stored value does not move back.
        if(!TextUtils.isEmpty(version)){
            // 保存最新版本到本地
            if(Updater.compareVersion(version,SettingManager.getInstance().getLastVersion())>0) {
                SettingManager.getInstance().setLastVersion(version);
            }
        }
    }
}
