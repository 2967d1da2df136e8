/*
 * Keeps the app's recording and interface settings in one process-wide instance that caches values
 * read from two SharedPreferences files. init loads every cached field: first-use and tip flags
 * come from "Pelnemex_set", and everything else comes from "Pelnemex_screenrecorder", with some
 * defaults that depend on screen size. Getters only return cached fields. Each setter writes one
 * key with a synchronous commit and then updates the cache. When init has not run yet, a setter
 * opens the preference file itself, using the Context it was passed or the application context.
 */
package com.pelnemex.apowerrec.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.util.AppConstants;
import com.pelnemex.apowerrec.util.DisplayUtils;
import com.pelnemex.apowerrec.util.StorageFolderUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingManager{//设置持久存储
    private boolean keepScreenOn = false;
    private boolean recordShake = false;

    private boolean fabFast = false;

    private int fabTran = 50;

    private boolean videoPlayerFirstTips;
    private boolean cutFirstTips;
    private boolean intelliFirstTips;
    private boolean openIntelliRecord = false;
    /**
     * Key for the first-use flag in "Pelnemex_set". The same key string is also read from the
     * recorder file into initKeyFlag, and the two files keep separate values under it.
     */
    private final String initKey = "init_key";
    private boolean firstUseRecord;         //首次使用
    private int frameRate;                  //帧率
    private float bitRate;                  //0. 比特率直接影响录制文件的大小, 需要设置
    private int recordResolution;           //1. 录制分辨率设置
    private int videoSpeed;                 //2. 视频播放速度设置
    private int screenType;                 //3. 横竖屏
    private boolean phoneComePause;         //4. 来电暂停
    private boolean addAudio;               //5. 声音
    private boolean openCamera;             //6. 摄像头
    private int showTouchType;              //7. 是否显示
    private int countDownTimerType;         //8. 视频录制倒计时开始
    private boolean finishJump;             //9. 录制完成跳转
    private String outFolder;               //10. 视频保存路径
    private boolean recordToSdcard;         //11. 录屏保存卡
    private boolean showFab;                //12. 悬浮按钮
    private boolean showFabShot;                //12. 悬浮按钮
    private boolean isOpenService;
    /**
     * Holds package names joined with "/", for example "a.b/c.d". An empty string means no names;
     * getProtectList turns it back into a list.
     */
    private String protectList;             //保密应用列表
    private boolean videoLookType;          //查看视频后的查看方式(播放器还是其他)
    private boolean protectApp;
    private long lastCheckUpdateTime;
    private String lastVersion;             //上次检查到的最新版本，使用该变量防止多次提示升级
    private boolean screenOffRecord;

    //面板位置设置
    private String fabPosition = "";
    /**
     * Stored as two numbers joined by "_", in the form init builds. The defaults are "0_<y>" for
     * the camera and "1_<y>" for the floating button.
     */
    private String cameraPosition = "";
    //摄像头设置
    private int cameraOrientation = 0;
    private int cameraScale = 0;
    private int cameraSize = 1;
    private int cameraTransparency = 0;
    private boolean cameraMove = true;
    private int cameraShape = 1;
    public boolean exiting;
    private boolean haveNewFunction;    //是否有新功能
    /**
     * 是否有新版本
     */
    private boolean haveNew;
    public boolean overlayPermissionMissing;
    public boolean tipsShown;
    private int unusedFlagC;
    private boolean pending;
    private boolean initKeyFlag;
    /**
     * Null until init, or a setter that needs it, opens "Pelnemex_set". It holds the first-use and
     * tip flags.
     */
    SharedPreferences setPrefs;//第一次使用引导
    /**
     * Null until init, or a setter that needs it, opens "Pelnemex_screenrecorder". That file holds
     * every other stored setting.
     */
    SharedPreferences prefs;
    private final String initKeyCopy = "init_key";

    /**
     * Set only by init. The setters take their own Context or use the application context instead.
     */
    Context context;

    /**
     * Returns the single instance created when SettingHolder is first loaded. The JVM runs that
     * class initialisation once, so concurrent first calls still receive the same object.
     */
    public static SettingManager getInstance(){
        return SettingHolder.INSTANCE;
    }

    private static class SettingHolder{
        public static final SettingManager INSTANCE = new SettingManager();
    }

    /**
     * Private, so the holder's instance is the only one. The tip flags start true, so they read as
     * not yet seen until init loads the stored values; all other settings keep their field
     * defaults until then.
     */
    private SettingManager(){
        exiting = false;
        unusedFlagC = 0;
        overlayPermissionMissing = false;
        tipsShown = false;
        pending = false;
        videoPlayerFirstTips = true;
        cutFirstTips = true;
        intelliFirstTips =true;
    }

    /**
     * Must run before the getters return stored values, and after AppConstants.screenWidth and
     * screenHeight are set, because some defaults below use them. Calling it again rereads both
     * files and replaces every cached field. Values written earlier through setters read back
     * unchanged, since each was committed.
     */
    public void init(Context context){
        this.context = context;
        exiting = false;
        Log.i("SettingManager", "init");
        setPrefs = this.context.getSharedPreferences("Pelnemex_set", Context.MODE_PRIVATE);
        prefs = this.context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        firstUseRecord = setPrefs.getBoolean(initKey, true);
        videoPlayerFirstTips = setPrefs.getBoolean("video_player_first_tips_key", true);
        cutFirstTips = setPrefs.getBoolean("cut_first_tips_key", true);
        intelliFirstTips = setPrefs.getBoolean("intelli_first_tips_key",true);
        frameRate = prefs.getInt("frameRate_key", 24);
        bitRate = prefs.getFloat("bitRate_key", 5f);
        // The default resolution depends on pixel count. A 1920x1080 screen gives 2,073,600, which
        // is above 1036800, so 720 is used when nothing is stored. A 1280x720 screen gives
        // 921,600, so it gets 480. A stored value always wins over both.
        if(1036800 < AppConstants.screenHeight*AppConstants.screenWidth){
            recordResolution = prefs.getInt("recordResolution_key", 720);
        }else{
            recordResolution = prefs.getInt("recordResolution_key", 480);
        }
        screenType = prefs.getInt("screenType_key", 2);
        phoneComePause =  prefs.getBoolean("phone_come_pause_key", true);
        addAudio =  prefs.getBoolean("addAudio_key", true);
        openCamera = prefs.getBoolean("open_camera_key", false);
        showTouchType = prefs.getInt("show_touch_type_key", 2);
        videoSpeed = prefs.getInt("videoSpeed_key", 1);
        countDownTimerType = prefs.getInt("count_down_timer_type_key", 0);
        finishJump = prefs.getBoolean("finish_jump_key", true);
        // "record/" is appended directly to the storage path, with no separator added in between.
        outFolder = prefs.getString("out_folder_key",
                StorageFolderUtil.getStoragePath() + "record/"
        );
        recordToSdcard = prefs.getBoolean("record_to_sdcard_key", true);
        showFab = prefs.getBoolean("show_fab_key", true);
        showFabShot = prefs.getBoolean("show_fab_shot_key", true);
        isOpenService = prefs.getBoolean("is_open_service_key", false);
        protectList = prefs.getString("protect_list_key", "");
        videoLookType = prefs.getBoolean("video_acitivity_looktype_key", false);
        protectApp = prefs.getBoolean("Is_Protect_APP_key", true);
        lastCheckUpdateTime = prefs.getLong("last_check_update_time_key", 0);
        // Defaults to the running version, so UpdateManager.saveVersion stores a found version
        // only when it compares above the installed one.
        lastVersion = prefs.getString("last_version_key", GlobalApplication.getVersionName());
        screenOffRecord = prefs.getBoolean("screen_off_record_key", true);
        // (sqrt(5)-1)/2 is about 0.618, so the button's default y sits about 0.382 of the screen
        // height down, minus the pixel size of 40dp. With screenHeight 1000 and dip2px returning
        // 120, that is 381.97-120 = 261.97, which the cast truncates to 261, giving the default
        // "1_261".
        int defaultFabY = (int) ((1 - (Math.sqrt(5) - 1) / 2) * AppConstants.screenHeight - DisplayUtils.dip2px(this.context,40));
        Log.d("SettingManager", "init: fab y="+defaultFabY);
        fabPosition = prefs.getString("FAB_position_key", "1" + "_" + defaultFabY);
        // The camera's default y is about 0.618 of the screen height, minus half the pixel size of
        // 100dp. With height 1000 and dip2px returning 300, that is 618.03-150, truncated to 468,
        // giving "0_468".
        int defaultCameraY = (int) ((Math.sqrt(5) - 1) / 2 * AppConstants.screenHeight - DisplayUtils.dip2px(this.context,100) / 2);
        cameraPosition = prefs.getString("camera_position_key", "0" + "_" + defaultCameraY);
        haveNew = prefs.getBoolean("have_new_key", false);
        haveNewFunction = prefs.getBoolean("have_new_function_key", true);
        cameraOrientation = prefs.getInt("set_camera_oran_key", 0);
        // The default used here is 2, while the field starts at 0, so getCameraScale returns 0 if
        // called before init.
        cameraScale = prefs.getInt("set_camera_scale_key", 2);
        cameraSize = prefs.getInt("set_camera_size_key", 1);
        cameraTransparency = prefs.getInt("set_camera_tran_key", 0);
        cameraMove = prefs.getBoolean("set_camera_move_key", true);
        cameraShape = prefs.getInt("set_camera_shape_key", 1);
        // Reads "init_key" from the recorder file, not from "Pelnemex_set", where firstUseRecord
        // comes from.
        initKeyFlag = prefs.getBoolean("init_key", false);

        fabFast = prefs.getBoolean("fab_fast_key",false);

        keepScreenOn = prefs.getBoolean("record_keep_screen_on_key", false);

        recordShake = prefs.getBoolean("record_shake_key", false);

        // Falls back to 0 when the key is absent, so the field's initial 50 is only seen before
        // init runs.
        fabTran = prefs.getInt("fab_tran_key", 0);

        openIntelliRecord = prefs.getBoolean("open_intelli_record", false);
    }

    /**
     * Takes no Context, so when init has not run it opens the recorder file through the
     * application context. The value is committed before the cached flag changes, so a later init
     * reads the same value back.
     */
    public void setOpenIntelliRecord(boolean flag){
        if(prefs == null){
            prefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        prefs.edit().putBoolean("open_intelli_record", flag).commit();
        openIntelliRecord = flag ;
    }

    public boolean isOpenIntelliRecord(){
        return openIntelliRecord;
    }

    public boolean isKeepScreenOn() {
        Log.i("SettingManager", "isKeepScreenOn mKeepScreenOn:"+keepScreenOn);
        return keepScreenOn;
    }



    public boolean isFabFast() {
        Log.i("SettingManager", "isFabFast mFabFast:"+ fabFast);
        return fabFast;
    }

    public int getFabTran() {
        Log.i("SettingManager", "getFabTran mFabTran:"+ fabTran);
        return fabTran;
    }

    //set true = 首次使用
    public void setRecordInit(Context context, boolean b) {
        // Passing true marks the app as not yet used. The flag is stored in "Pelnemex_set" and
        // cached for isFirstUse.
        Log.i("SettingManager", "setGetRecordInit b:" + b);
        if(setPrefs == null) {
            setPrefs = context.getSharedPreferences("Pelnemex_set", Context.MODE_PRIVATE);
        }
        setPrefs.edit().putBoolean(initKey, b).commit();
        firstUseRecord = b;
    }

    //获取首次使用标记
    public boolean isFirstUse() {
        Log.i("SettingManager", "getFirstUse bFirstUseRecord:" + firstUseRecord);
        return firstUseRecord;
    }

    public boolean isCutFirstTips() {
        Log.i("SettingManager", "getCutFirstTips cut_first_tips:" + cutFirstTips);
        return cutFirstTips;
    }

    /**
     * Writes to "Pelnemex_set" like the other tip flags, opening that file with the given Context
     * when init has not run.
     */
    public void setIntelliFirstTips(Context context,boolean b) {
        if (setPrefs == null) {
            setPrefs = context.getSharedPreferences("Pelnemex_set", Context.MODE_PRIVATE);
        }
        setPrefs.edit().putBoolean("intelli_first_tips_key", b).commit();
        intelliFirstTips = b;
    }

    public boolean isIntelliFirstTips(){
        return intelliFirstTips;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public int getCameraOrientation(){
        return cameraOrientation;
    }

    public int getCameraScale(){
        return cameraScale;
    }

    public int getCameraSize(){
        return cameraSize;
    }

    public int getCameraTransparency(){
        return cameraTransparency;
    }

    public boolean isCameraMove(){
        return cameraMove;
    }

    public int getCameraShape(){
        return cameraShape;
    }

    /**
     * Writes "have_new_key" with a blocking commit, then updates the cached field.
     */
    public void setHaveNew(Context context, boolean b) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("have_new_key", b);
        editor.commit();
        haveNew = b;
    }

    //面板位置
    public String getFabPosition() {
        return fabPosition;
    }

    /**
     * Stores the string as given, without parsing it. The form that init builds is "<n>_<y>", and
     * getFabPosition returns whatever was stored.
     */
    public void setFabPosition(Context context, String fabPosition) {

        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FAB_position_key", fabPosition);
        editor.commit();
        this.fabPosition = fabPosition;
    }

    public String getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(Context context, String cameraPosition) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("camera_position_key", cameraPosition);
        editor.commit();
        this.cameraPosition = cameraPosition;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /**
     * No range check is made: any int is stored and returned by getFrameRate. init falls back to
     * 24 only when the key is absent.
     */
    public void setFrameRate(Context context, int frameRate) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("frameRate_key", frameRate);
        editor.commit();
        this.frameRate = frameRate;
    }

    public float getBitRate() {
        return bitRate;
    }

    /**
     * Stored as a float. init reads 5 when the key is absent.
     */
    public void setBitRate(Context context, float bitRate) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("bitRate_key", bitRate);
        editor.commit();
        this.bitRate = bitRate;
    }

    public int getRecordResolution() {
        return recordResolution;
    }

    /**
     * Once this key exists, init no longer uses the screen-size default, so the value chosen here
     * applies to every later launch.
     */
    public void setRecordResolution(Context context, int recordResolution) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("recordResolution_key", recordResolution);
        editor.commit();
        this.recordResolution = recordResolution;
    }

    //设置播放速度
    public int getVideoSpeed() {
        return videoSpeed;
    }

    public int getScreenType() {
        return screenType;
    }

    public void setScreenType(Context context, int screenType) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("screenType_key", screenType);
        editor.commit();
        this.screenType = screenType;
    }

    public boolean isAddAudio() {
        return addAudio;
    }

    public void setAddAudio(Context context, boolean b) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("addAudio_key", b);
        editor.commit();
        this.addAudio = b;
    }

    public boolean isOpenCamera() {
        return openCamera;
    }

    public void setOpenCamera(Context context, boolean openCamera) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("open_camera_key", openCamera);
        editor.commit();
        this.openCamera = openCamera;
    }

    public int getShowTouchType() {
        return showTouchType;
    }

    /**
     * Only type 2 turns the countdown off. The default 0, and any other value such as 1, report it
     * as on.
     */
    public boolean isCountDownEnabled() {
        return countDownTimerType != 2;
    }

    public void setCountDownTimerType(Context context, int countDownTimerType) {
        if(prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("count_down_timer_type_key", countDownTimerType);
        editor.commit();
        this.countDownTimerType = countDownTimerType;
    }

    public String getOutFolder() {
        return outFolder;
    }
    public boolean isShowFab() {
        Log.d("SettingManager", "isShowFAB:"+showFab);
        return showFab;
    }
    public boolean isShowFabShot() {
        return showFabShot;
    }
    //设置是否显示FAB
    public void setShowFab(Context context, boolean b) {
        Log.d("SettingManager", "setShowFAB:" + b);
        if (prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_fab_key", b);
        editor.commit();
        showFab = b;
    }

    public void setShowFabShot(Context context, boolean b) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("show_fab_shot_key", b);
        editor.commit();
        showFabShot = b;
    }
    public void setOpenService(Context context,boolean isOpenService){
        if (prefs == null){
            prefs = context.getSharedPreferences("Pelnemex_screenrecorder",Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_open_service_key",isOpenService);
        editor.commit();
        this.isOpenService = isOpenService;
    }

    /**
     * Builds a new list on each call by splitting on "/", so changing the result does not change
     * the stored string. A null or empty string gives an empty list, and "a/b" gives [a, b].
     */
    public ArrayList<String> getProtectList(){
        ArrayList<String> packageNames = new ArrayList<String>();
        if(!TextUtils.isEmpty(protectList)){
            String[] names = protectList.split("/");
            for (String name : names){
                packageNames.add(name);
            }
        }
        return packageNames;
    }

    /**
     * Joins the names, each followed by "/", then cuts off the last character. For example, [a, b]
     * becomes "a/b/" and is stored as "a/b", and an empty list stores "". The list must not be
     * null, because the loop iterates it directly.
     */
    public void setProtectList(List<String> list){
        StringBuilder protectPackage = new StringBuilder();
        for (String s:list){
            protectPackage.append(s).append("/");
        }
        // Exactly one of the two branches runs, since the length is either zero or positive. Both
        // open the recorder file through the application context when needed.
        if(protectPackage.length()==0){
            if(prefs == null) {
                prefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("protect_list_key", "");
            editor.commit();
            protectList = "";
        }
        if(protectPackage.length()>0){
            if(prefs == null) {
                prefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("protect_list_key", protectPackage.substring(0, protectPackage.length() - 1));
            editor.commit();
            protectList = protectPackage.substring(0, protectPackage.length() - 1);
        }
    }

    public long getLastCheckUpdateTime() {
        return lastCheckUpdateTime;
    }

    /**
     * Expects milliseconds since the epoch; UpdateManager.checkUpdate passes
     * System.currentTimeMillis.
     */
    public void setLastCheckUpdateTime(long time) {
        if(prefs == null) {
            prefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_check_update_time_key", time);
        editor.commit();
        this.lastCheckUpdateTime = time;
    }

    public String getLastVersion() {
        return lastVersion;
    }

    /**
     * Stored as given. UpdateManager calls this only with a version that compares above the saved
     * one.
     */
    public void setLastVersion(String version) {
        if(prefs == null) {
            prefs = GlobalApplication.getAppContext().getSharedPreferences("Pelnemex_screenrecorder", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_version_key", version);
        editor.commit();
        this.lastVersion = version;
    }

}
