/*
 * Builds signed parameter maps for three kinds of report: page usage statistics, user feedback and
 * initialization. Each builder reads the shared AppInfo that ObvaTo.initialize installs through
 * setParams, and writes a JSON body. It then passes that body, the current time and a code for its
 * kind of report to RequestSigner.sign, and returns the map that sign produces. A JSONException
 * yields null, so callers must check for it.
 */
package com.obvato.data.request;

import android.os.Build;

import com.pelnemex.common.DeviceInfo;
import com.pelnemex.common.time.TimeUtils;
import com.obvato.data.util.LanguageUtils;
import com.obvato.data.util.RequestSigner;
import com.obvato.data.util.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRequest {

    /**
     * This starts as an empty AppInfo whose fields are all null until setParams replaces it.
     * org.json removes a key that is put with a null value, so requests built before then leave
     * out fields such as user_id and app_id.
     */
    private static AppInfo params = new AppInfo();

    public static void setParams(AppInfo appInfo) {
        params = appInfo;
    }

    /**
     * 构建提交页面统计信息的请求
     *
     * @param startTime 开始时间戳
     * @param endTime   结束时间戳
     */
    public static Map<String, String> buildStatRequest(long startTime, long endTime) {
        try {
            long time = System.currentTimeMillis();

            JSONObject object = new JSONObject();
            object.put("protocol_version", 1);
            object.put("time_stamp", time);
            object.put("user_id", params.userId);
            object.put("user_email", "");
            object.put("app_type", params.appType);
            object.put("app_id", params.appId);
            object.put("app_name", params.appName);
            // Version and build are joined with no separator, so version 2.1 and build 35 give
            // v2.135. A null field becomes the text null.
            object.put("app_version", "v" + params.appVersion + params.appBuild);
            object.put("start_time", TimeUtils.format(startTime));
            object.put("end_time", TimeUtils.format(endTime));
            // Integer seconds, truncated. For example, 90500 ms gives 90. The value is negative if
            // endTime is before startTime.
            object.put("total_seconds", (endTime - startTime) / 1000);
            object.put("os_version", params.osVersion);
            object.put("os_language", DeviceInfo.getLanguage());
            object.put("os_64bit", "0");
            object.put("m_parameters", new JSONObject());

            String requestBody = object.toString();

            // The time is read once, so the time_stamp in the body and the value passed to the
            // signer are equal.
            return RequestSigner.sign(requestBody, time, 1);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 构建反馈问题的请求
     */
    public static Map<String, String> buildFeedbackRequest(String contact, String desc, boolean isNew) {
        try {
            long time = System.currentTimeMillis();

            /* 手机品牌型号信息 */
            JSONObject phoneInfo = new JSONObject();
            phoneInfo.put("PhoneBand", Build.BRAND);
            phoneInfo.put("PhoneModel", Build.MODEL);

            JSONObject object = new JSONObject();
            object.put("protocol_version", 1);
            object.put("time_stamp", time);
            object.put("app_id", params.appId);
            object.put("app_name", params.appName);
            object.put("app_version", "v" + params.appVersion + params.appBuild);
            // The device language is mapped to an app language and then to its feedback form,
            // while os_language keeps the raw device value.
            object.put("app_language", LanguageUtils.toFeedbackLanguage(LanguageUtils.toAppLanguage(DeviceInfo.getLanguage())));
            object.put("app_type", params.appType);
            object.put("os_version", params.osVersion);
            object.put("os_language", DeviceInfo.getLanguage());
            object.put("os_resolution", params.osResolution);
            // A new issue is sent as 0 and any other feedback as 1.
            object.put("feedback_type", isNew ? 0 : 1);
            object.put("contact", contact);
            object.put("description", desc);
            object.put("m_parameters", phoneInfo);
            String requestBody = object.toString();

            return RequestSigner.sign(requestBody, time, 3);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 构建初始化请求
     */
    public static Map<String, String> buildInitRequest() {
        try {
            long time = System.currentTimeMillis();

            JSONObject object = new JSONObject();
            object.put("protocol_version", 1);
            object.put("app_type", params.appType);
            object.put("app_id", params.appId);
            object.put("app_name", params.appName);
            object.put("app_language", LanguageUtils.toAppLanguage(DeviceInfo.getLanguage()));
            // Unlike the other two builders, this body has no time_stamp, and app_version has
            // neither the v prefix nor the build suffix. The time is still passed to the signer.
            object.put("app_version", params.appVersion);

            String requestBody = object.toString();

            return RequestSigner.sign(requestBody, time, 4);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Holds the app and device fields that all three request bodies read. The six-argument
     * constructor derives appName from appId and fixes osVersion from the running Android release
     * at the time of construction.
     */
    public static class AppInfo {
        public String userId;
        public String appId;
        public String appName;
        public String appType;
        public String appVersion;
        public String appBuild;
        public String osVersion;
        public String osResolution;

        public AppInfo() {
        }

        public AppInfo(String userId, String appId, String appType, String appVersion, String appBuild, String osResolution) {
            this.userId = userId;
            this.appId = appId;
            this.appName = StringUtils.getAppName(appId);
            this.appType = appType;
            this.appVersion = appVersion;
            this.appBuild = appBuild;
            this.osVersion = "Android " + Build.VERSION.RELEASE;
            this.osResolution = osResolution;
        }
    }
}
