/*
 * Wraps the app's calls to the camera and account servers in three groups. Direct calls build a
 * CloudTalkJsonClient from url and uri, post a cmd/op/data JSON object and return the parsed
 * KindroidType. The "_R" calls send the same commands through one shared relay client and hand the
 * reply to the stored callback instead of returning it. REST calls post a JSON string to
 * Const.APP_SERVER_DOMAIN plus a path and broadcast "com.renvidex.CREDENTIALS" when the
 * credentials are rejected. The relay calls need initRelay to set transport and callback, and
 * initUrl or initAccess to set Atransport, before they run.
 */
package com.VelreRel.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.VelreRel.android.util.BroadcastReceiverChannel;
import com.VelreRel.data.Group;
import com.VelreRel.data.Head;
import com.VelreRel.data.KindroidType;
import com.VelreRel.exception.kindroidCredentialsException;
import com.VelreRel.exception.kindroidDesException;
import com.VelreRel.parser.json.AllSettingParser;
import com.VelreRel.parser.json.DeviceParser;
import com.VelreRel.parser.json.FirmwareParser;
import com.VelreRel.parser.json.GroupParser;
import com.VelreRel.parser.json.HeadParser;
import com.VelreRel.parser.json.WifiParser;
import com.VelreRel.utils.AccUtil;
import com.renvidex.Const;
import com.quarotec.cloudtalk.CloudTalkCallback;
import com.quarotec.cloudtalk.CloudTalkClient;
import com.quarotec.cloudtalk.CloudTalkException;
import com.quarotec.cloudtalk.CloudTalkRequest;
import com.quarotec.cloudtalk.client.CloudTalkAccessInterface;
import com.quarotec.cloudtalk.client.CloudTalkDevice;
import com.quarotec.cloudtalk.client.CloudTalkJsonClient;
import com.quarotec.cloudtalk.client.CloudTalkTransport;
import com.quarotec.cloudtalk.client.CloudTalkUserClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpPost;

public class KindroidHttpApi {
    /**
     * Status codes sent to handle: ISRUN when access resolution starts, then INITSUCCESS or
     * INITFAILURE when it ends or when initRelay gets no transport.
     */
    public static final int SUCCESS = 26214;
    public static final int INITFAILURE = 17476;
    public static final int ISRUN = 21845;
    public static final int INITSUCCESS = 13107;
    public static final int INITP2PFAILURE = 8738;
    public static final int INITP2PSUCCESS = 4369;
    // 接口版本号
    public static final int clientVersion = 1;
    // HTTP回应状态定义
    // --------------------------------------------
    // 未发送请求
    public static final int RESP_NONE = 0x00;
    // 成功
    public static final int RESP_SUCCESS = 0x01;
    // 执行失败
    public static final int RESP_FAIL = 0x02;
    // 参数错误
    public static final int RESP_INVALID_PARAM = 0x03;
    // 不支持
    public static final int RESP_NOT_SUPPORT = 0x04;
    // 目标服务繁忙,需要重试
    public static final int RESP_BUSY_RETRY = 0x05;
    // 目标服务拒绝响应
    public static final int RESP_REJECT = 0x06;
    // 目标服务处于连接第三方服务器状态
    public static final int RESP_CONNECTED = 0x07;
    // 目标服务处于未连接第三方服务器正在进行无线设置状态
    public static final int RESP_NOT_CONNECTED_SETING = 0x08;
    // 目标服务处于未连接第三方服务器未进行无线设置状态
    public static final int RESP_NOT_CONNECTED_NOT_SETTING = 0x09;
    // 登录被从其他客户端踢出
    public static final int RESP_RELOGIN = 0x0a;
    // ---------------------------------------------
    // 命令定义
    // ---------------------------------------------
    // 系统命令
    public static final int CMDTYPE_AUTH = 0;
    /**
     * Values for the "cmd" key of every device request; the matching OPT_ constant goes in "op".
     */
    public static final int CMDTYPE_SYSTEM = 1;
    public static final int CMDTYPE_WIFI_SETUP = 2;
    public static final int CMDTYPE_RCTL = 3;
    public static final int CMDTYPE_FW = 4;
    // 接口:获取WIFI设置环境信息
    public static final int OPT_WIFI_SETUP_INFO = 1;
    // 接口:应用WIFI设置
    public static final int OPT_WIFI_SETUP_APPLY_SETTING = 2;
    // 接口:应用新WIFI设置
    public static final int OPT_WIFI_SETUP_APPLY_SETTING_NEW = 5;
    // 接口:WiFi设置状态查询
    public static final int OPT_WIFI_SETUP_QUERY_STATUS = 3;
    // 接口:WiFi扫描
    public static final int OPT_WIFI_SETUP_SCAN = 0;
    // 接口：获取WiFi列表
    public static final int OPT_WIFI_GET_WIFILIST = 4;
    /**
     * Firmware ops, always paired here with "cmd" CMDTYPE_FW.
     */
    public static final int OPT_FW_GET_FIRMWARE_VERSION = 5;
    public static final int OPT_FW_CAMERA_DOWNLOAD_FIRMWARE = 6;
    public static final int OPT_FW_FIRMWARE_DOWNLOAD_COMPLETE = 7;
    public static final int OPT_FW_CAMERA_UPDATE_FIRMWARE = 8;
    public static final int OPT_FW_FIRMWARE_UPDATE_COMPLETE = 9;
    public static final int OPT_FW_FIRMWARE_DOWNLOAD_PROGRESS = 10;
    public static final int OPT_FW_FIRMWARE_FORCED_UPDATE = 11;
    public static final int OPT_FW_FIRMWARE_FORCED_UPDATE_COMPLETE = 12;

    /** Account uri */
    public static final String DEVICE_FAMILY_SHARE_BLOCK = "/familyShare/block";
    /**
     * Account-server paths; getDefalutRemoteUrl turns each one it is given into a full URL by
     * prefixing Const.APP_SERVER_DOMAIN.
     */
    public static final String DEVICE_FAMILY_SHARE_UNBLOCK = "/familyShare/unblock";
    public static final String DEVICE_FAMILY_SHARE_GRANT = "/familyShare/grant";
    public static final String DEVICE_FAMILY_SHARE_REVOKE = "/familyShare/revoke";
    public static final String DEVICE_FAMILY_SHARE_LIST = "/familyShare/list";
    public static final String DEVICE_LINK_SHARE_LIST = "/linkShare/list";
    public static final String DEVICE_LINK_SHARE_DEL = "/linkShare/revokeToken";
    public static final String DEVICE_NET_CREAT_TOKEN = "/linkShare/createToken";
    public static final String AUTHENTICATE_PLAY = "/authenticate/play";

    /**
     * doList posts to DEVICE_NET_CAMERA_LIST_WITH_STATE rather than DEVICE_NET_CAMERA_LIST.
     */
    public static final String DEVICE_NET_ABANDON = "/abandon";
    public static final String DEVICE_NET_CLAIM = "/claim";
    public static final String DEVICE_NET_AUTHENTICATE = "/authenticate";
    public static final String DEVICE_NET_CAMERA_LIST = "/camera/list";
    public static final String DEVICE_NET_CAMERA_LIST_WITH_STATE = "/camera/listwithstate";
    public static final String DEVICE_NET_CAMERA_RENAME = "/camera/rename";
    // ---------------------------------------------
    // 远程控制命令定义
    // ---------------------------------------------
    // 系统控制类
    // 接口:修改功能状态
    public static final int OPT_SYSTEM_MODIFY_FUNC_STATUS = 16;
    // 接口:获取功能状态
    public static final int OPT_SYSTEM_QUERY_FUNC_STATUS = 17;
    // 接口:查询事件录像工作间隔
    public static final int OPT_SYSTEM_QUERY_EVENT_WORK_INTERVAL = 13;
    // 接口:设置事件录像工作间隔
    public static final int OPT_SYSTEM_MODIFY_EVENT_WORK_INTERVAL = 12;
    // 接口:修改音频功能
    public static final int OPT_SYSTEM_MODIFY_AUDIO_FUNC = 21;
    // 接口:移动侦测区域设置
    public static final int OPT_SYSTEM_MOTION_DETECTION_SET = 22;
    // 接口:移动检测区域获取
    public static final int OPT_SYSTEM_MOTION_DETECTION_GET = 23;
    // 接口:修改camera相关功能
    public static final int OPT_SYSTEM_MODIFY_CAMERA_FUNC = 24;
    // 接口:获取camera配置信息
    public static final int OPT_SYSTEM_GET_CAMERA_FUNC = 25;
    // 接口:修改报警相关功能
    public static final int OPT_SYSTEM_MODIFY_ALARM_FUNC = 26;
    // 接口:获取报警配置信息
    public static final int OPT_SYSTEM_GET_ALARM_FUNC = 27;
    // 接口:获取NIGHT配置信息
    public static final int OPT_SYSTEM_GET_NIGHT_FUNC = 29;
    // 接口:获取AUDIO配置信息
    public static final int OPT_SYSTEM_GET_AUDIO_FUNC = 31;
    // 接口:获取预览信息
    public static final int OPT_SYSTEM_GET_PREVIEW_FUNC = 32;
    // 接口:修改NIGHT功能
    public static final int OPT_SYSTEM_MODIFY_NIGHT_FUNC = 19;
    
    /**
     * On/off ops for motion detection and audio alert, sent in the "op" key with CMDTYPE_SYSTEM
     * like the other system ops.
     */
    public static final int OPT_SYSTEM_MOTION_DETECTION_ONOFF_SET = 33;
    public static final int OPT_SYSTEM_MOTION_DETECTION_ONOFF_GET = 34;
    public static final int OPT_SYSTEM_AUDIO_ALERT_ONOFF_SET = 35;
    public static final int OPT_SYSTEM_AUDIO_ALERT_ONOFF_GET = 36;
    
    // 接口:修改APP通知信息
    public static final int OPT_SYSTEM_APP_NOTIFY_INFO = 39;
    /**
     * Feedback path, relative to the server domain like the account paths.
     */
    public static final String  URL_API_COMMIT_FEEDBACK = "/user/feedback";  

    /**
     * PIR motion ops.
     */
    public static final int OPT_SYSTEM_PIR_MOTION_SET = 100;
    public static final int OPT_SYSTEM_PIR_MOTION_GET = 101;
    /**
     * 网络连接获取固件更新地址
     */
    public static final String URL_API_FIRMWARECOMPARE = "/firmware/compare";
    /**
     * doForcedUpdates posts to this path.
     */
    public static final String FIRMWARECOMPARE_FORCED_UPDATE = "/firmware/covert";

    /**
     * Event list path, relative to the server domain.
     */
    public static final String URL_API_HISTORYEVENT = "/event/motionList"; 
 
    /**
     * Path passed to createUserClient by getUserClient.
     */
    public static final String type = "/user";
    /**
     * Set only by the (Context) constructor; when null, parsers get a null context and the
     * credential broadcasts are skipped.
     */
    private Context context;

    /**
     * Builds clients, requests and HTTP posts and runs them for every call here.
     */
    private HttpApi mHttpApi;
    private AccUtil mAccUtil;

    /**
     * Holds the app token, post id and HTTP timeout read when resolving access.
     */
    private SharedPreferences mPrefs;
    /**
     * Set by initAccessTask once access resolves and read back through getBaseaccess.
     */
    private CloudTalkAccessInterface baseaccess;
    /**
     * Device base address for the direct calls; initUrl rewrites it to the host plus the access
     * HTTP port.
     */
    private URI url;
    /**
     * Path appended to url for the direct calls; initUrl replaces it with the endpoint path or
     * resets it to "/cloudtalk".
     */
    private String uri = "/cloudtalk";
    /**
     * Passed to createClient when the relay client is built.
     */
    private BroadcastReceiverChannel channel;
    /**
     * May be null; every send to it is guarded, so callers without a handler get no status
     * messages.
     */
    private Handler handle;
    /**
     * Set by initRelay and used once by initClent to build client.
     */
    private CloudTalkTransport transport;
    /**
     * Created and started at most once by initClent, then shared by all "_R" calls.
     */
    private CloudTalkClient client;
    /**
     * Receives the replies of the "_R" calls; set by initRelay.
     */
    private CloudTalkCallback callback;
    /**
     * Set from the resolved access in initUrl; supplies the target URL and UID for each relay
     * post.
     */
    private CloudTalkTransport Atransport;

    /**
     * Handler-aware constructor for relay use; it sets neither context nor url, so initUrl must
     * run before any direct call.
     */
    public KindroidHttpApi(Context context, BroadcastReceiverChannel channel, Handler handle) {
        mHttpApi = new HttpApi(clientVersion, context);
        mAccUtil = AccUtil.getInstance(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.channel = channel;
        this.handle = handle;
    }
    
    /**
     * Only constructor that stores context; url stays null until setUrl or the (String, Context)
     * constructor sets it.
     */
    public KindroidHttpApi(Context context) {
        this.context = context;
        mHttpApi = new HttpApi(clientVersion, context);
        mAccUtil = AccUtil.getInstance(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An invalid url is only logged and leaves url null. This constructor also leaves context
     * unset.
     */
    public KindroidHttpApi(String url, Context context) {
        // HttpApi takes the interface version clientVersion on every constructor.
        mHttpApi = new HttpApi(clientVersion, context);
        mAccUtil = AccUtil.getInstance(context);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            this.url = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Like the constructor, a bad string is only logged and the previous url is kept.
     */
    public void setUrl(String url) {
        try {
            this.url = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries all function states (op OPT_SYSTEM_QUERY_FUNC_STATUS) synchronously and parses the
     * reply with AllSettingParser; url must be set first.
     */
    public KindroidType dogetAllStatusP2P() throws JSONException,
            CloudTalkException,
            kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject param = new JSONObject();
        param.put("cmd", CMDTYPE_SYSTEM);
        param.put("op", OPT_SYSTEM_QUERY_FUNC_STATUS);
        AllSettingParser parser = new AllSettingParser(context);
        return mHttpApi.doJsonPost(client, "custom", "getMemoryUsage", param, parser);
    }

    /**
     * Relay form of dogetAllStatusP2P; the parsed state arrives through callback and nothing is
     * returned.
     */
    public void dogetCamProps_R() throws JSONException, CloudTalkException,URISyntaxException {
        // Builds and starts client on first use; later calls reuse it.
        initClent();
        JSONObject param = new JSONObject();
        param.put("cmd", CMDTYPE_SYSTEM);
        param.put("op", OPT_SYSTEM_QUERY_FUNC_STATUS);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom","getMemoryUsage", null, param);
        // Atransport must already be set by initUrl, otherwise these getters run on null.
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Sends any system op with the int wrapped as data.value, e.g. op 16 and param 1 give
     * {"cmd":1,"op":16,"data":{"value":1}}; the reply is parsed as a Head.
     */
    public KindroidType dosetCamerFormOP(int op, int param) throws JSONException,
            CloudTalkException,
            kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_SYSTEM);
        param1.put("op", op);
        JSONObject data = new JSONObject();
        data.put("value", param);
        param1.put("data", data);

        HeadParser parser = new HeadParser(context);
        return mHttpApi.doJsonPost(client, "custom", "getMemoryUsage", param1, parser);
    }

    /**
     * Relay twin of dosetCamerFormOP, building the identical cmd/op/data object.
     */
    public void dosetCamerFromOP_R(int op, int param) throws JSONException,
            CloudTalkException, URISyntaxException {
        initClent();
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_SYSTEM);
        param1.put("op", op);
        JSONObject data = new JSONObject();
        data.put("value", param);
        param1.put("data", data);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom", "getMemoryUsage", null, param1);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Always sends OPT_SYSTEM_MODIFY_AUDIO_FUNC with value fixed at 1 and the given volume, e.g.
     * param 5 gives data {"value":1,"volume":5}.
     */
    public KindroidType dosetAudioAndVolume(int op, int param)
            throws JSONException, CloudTalkException,
            kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_SYSTEM);
        param1.put("op", OPT_SYSTEM_MODIFY_AUDIO_FUNC);
        JSONObject data = new JSONObject();
        data.put("value", 1);
        data.put("volume", param);
        param1.put("data", data);
        HeadParser parser = new HeadParser(context);
        return mHttpApi.doJsonPost(client, "custom","getMemoryUsage", param1, parser);
    }

    /**
     * Relay twin of dosetAudioAndVolume with the same fixed value of 1.
     */
    public void dosetAudioAndVolume_R(int op, int param)
            throws JSONException, CloudTalkException, URISyntaxException {
        initClent();
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_SYSTEM);
        param1.put("op", OPT_SYSTEM_MODIFY_AUDIO_FUNC);
        JSONObject data = new JSONObject();
        data.put("value", 1);//默认开关为1
        data.put("volume", param);
        param1.put("data", data);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom","getMemoryUsage", null, param1);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Requests the motion detection area; the area data reaches callback.
     */
    public void dogetAlarmAreas_R() throws JSONException, CloudTalkException,URISyntaxException {
        initClent();
        JSONObject param = new JSONObject();
        param.put("cmd", CMDTYPE_SYSTEM);
        param.put("op", OPT_SYSTEM_MOTION_DETECTION_GET);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom","getMemoryUsage", null, param);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * The caller's JSON becomes the data object unchanged, so it must already hold the area layout
     * the device expects.
     */
    public KindroidType dosetAlarmAreas(JSONObject param) throws JSONException,
            CloudTalkException,
            kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_SYSTEM);
        param1.put("op", OPT_SYSTEM_MOTION_DETECTION_SET);
        param1.put("data", param);

        HeadParser parser = new HeadParser(context);
        return mHttpApi.doJsonPost(client, "custom","getMemoryUsage", param1, parser);
    }

    /**
     * Relay form of dosetAlarmAreas; param is nested under "data" as is.
     */
    public void dosetAlarmAreas_R(JSONObject param) throws JSONException,
            CloudTalkException, URISyntaxException {

        initClent();
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_SYSTEM);
        param1.put("op", OPT_SYSTEM_MOTION_DETECTION_SET);
        param1.put("data", param);

        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom","getMemoryUsage", null, param1);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Requests preview info over the relay.
     */
    public void dogetPreview_R() throws JSONException, CloudTalkException, URISyntaxException {
        initClent();
        JSONObject param = new JSONObject();
        param.put("cmd", CMDTYPE_SYSTEM);
        param.put("op", OPT_SYSTEM_GET_PREVIEW_FUNC);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom","getMemoryUsage", null, param);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Asks the camera to download firmware; param, nested as data, is passed through unchanged.
     */
    public KindroidType doDownloadFirmware(JSONObject param) throws JSONException,CloudTalkException,kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_FW);
        param1.put("op", OPT_FW_CAMERA_DOWNLOAD_FIRMWARE);
        param1.put("data", param);

        HeadParser parser = new HeadParser(context);
        return mHttpApi.doJsonPost(client, "custom","getMemoryUsage", param1, parser);
    }

    /**
     * Relay twin of doDownloadFirmware.
     */
    public void doDownloadFirmware_R(JSONObject param) throws JSONException,
            CloudTalkException, URISyntaxException {
        initClent();
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_FW);
        param1.put("op", OPT_FW_CAMERA_DOWNLOAD_FIRMWARE);
        param1.put("data", param);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom",
                "getMemoryUsage",
                null,
                param1);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }
    
    /**
     * Sends op OPT_FW_FIRMWARE_FORCED_UPDATE with the caller's data; relies on an earlier initUrl
     * for Atransport.
     */
    public void doDownloadFirmwareForced_R(JSONObject param) throws
            JSONException, CloudTalkException, URISyntaxException {
        initClent();
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_FW);
        param1.put("op", OPT_FW_FIRMWARE_FORCED_UPDATE);
        param1.put("data", param);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom",
                "getMemoryUsage",
                null,
                param1);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Calls initUrl(access) before initClent so that Atransport and url come from the given
     * access, letting a caller run this without a prior initAccess.
     */
    public void doDownloadFirmwareForced_R(JSONObject param, CloudTalkAccessInterface access) throws
              JSONException,CloudTalkException,URISyntaxException {
        initUrl(access);
        initClent();
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_FW);
        param1.put("op", OPT_FW_FIRMWARE_FORCED_UPDATE);
        param1.put("data", param);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom",
                "getMemoryUsage",
                null,
                param1);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Uses the given url and uri instead of the fields, so it works on a device other than the one
     * set on this object; no data is sent.
     */
    public KindroidType doUpdateFirmware(URI url, String uri)throws
            JSONException, CloudTalkException, kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_FW);
        param1.put("op", OPT_FW_CAMERA_UPDATE_FIRMWARE);

        HeadParser parser = new HeadParser(context);
        return mHttpApi.doJsonPost(client, "custom",  "getMemoryUsage", param1, parser);
    }

    /**
     * Relay form of the firmware update trigger; no data key is added.
     */
    public void doUpdateFirmware_R() throws JSONException, CloudTalkException, URISyntaxException {
        initClent();
        JSONObject param1 = new JSONObject();
        param1.put("cmd", CMDTYPE_FW);
        param1.put("op", OPT_FW_CAMERA_UPDATE_FIRMWARE);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom","getMemoryUsage", null, param1);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Same request as doUpdateFirmware(URI, String) but aimed at the url and uri fields.
     */
    public KindroidType doUpdateFirmware() throws  JSONException, CloudTalkException,kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject param = new JSONObject();
        param.put("cmd", CMDTYPE_FW);
        param.put("op", OPT_FW_CAMERA_UPDATE_FIRMWARE);
        HeadParser parser = new HeadParser(context);
        return mHttpApi.doJsonPost(client, "custom","getMemoryUsage", param, parser);
    }

    /**
     * Fetches the Wi-Fi list synchronously; GroupParser wraps WifiParser to parse the list as a
     * Group.
     */
    public KindroidType dogetWifiList(int isscan) throws JSONException,CloudTalkException,kindroidCredentialsException {
        CloudTalkJsonClient client = mHttpApi.createJsonClient(url, uri);
        JSONObject json = new JSONObject();
        json.put("cmd", CMDTYPE_WIFI_SETUP);
        json.put("op", OPT_WIFI_GET_WIFILIST);
        JSONObject param = new JSONObject();
        param.put("isscan", isscan);// 1搜索 0查询
        json.put("data", param);
        GroupParser parser = new GroupParser(new WifiParser(),context);
        return mHttpApi.doJsonPost(client, "custom", 
                "getMemoryUsage",
                json,
                parser);
    }

    /**
     * Relay form of dogetWifiList; the only request here built with the extra
     * createCloudTalkRequest argument of 30.
     */
    public void dogetWifiList_R(int isscan) throws  JSONException,CloudTalkException,URISyntaxException {
        initClent();
        JSONObject json = new JSONObject();
        json.put("cmd", CMDTYPE_WIFI_SETUP);
        json.put("op", OPT_WIFI_GET_WIFILIST);
        JSONObject param = new JSONObject();
        param.put("isscan", isscan);// 1搜索 0查询
        json.put("data", param);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom",
                "getMemoryUsage",
                null,
                json,30);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Does not call initClent, so client must already exist from initRelay or an earlier "_R"
     * call; op OPT_WIFI_SETUP_APPLY_SETTING_NEW carries the caller's settings as data.
     */
    public void dosetWifi_R(JSONObject param) throws JSONException,
            CloudTalkException, URISyntaxException {
        
        JSONObject json = new JSONObject();
        json.put("cmd", CMDTYPE_WIFI_SETUP);
        json.put("op", OPT_WIFI_SETUP_APPLY_SETTING_NEW);
        json.put("data", param);
        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom",
                "getMemoryUsage",
                null,
                json);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }

    /**
     * Sends OPT_SYSTEM_APP_NOTIFY_INFO with data {"info":1}; like dosetWifi_R it needs client
     * already started.
     */
    public void doDel_R() throws JSONException, CloudTalkException, URISyntaxException {

        JSONObject json = new JSONObject();
        json.put("cmd", CMDTYPE_SYSTEM);
        json.put("op", OPT_SYSTEM_APP_NOTIFY_INFO);
        JSONObject data = new JSONObject();
        data.put("info", 1);
        json.put("data", data);

        CloudTalkRequest CTR = mHttpApi.createCloudTalkRequest("custom", "getMemoryUsage",null, json);
        mHttpApi.doPost(client, Atransport.getUrl(), Atransport.getUid(), CTR, callback);
    }
    /**
     * timeout is passed straight to createUserClient; dogetAccess passes 15000 and initAccessTask
     * the preference value in milliseconds.
     */
    public CloudTalkUserClient getUserClient(URI uri, int timeout) {
        return mHttpApi.createUserClient(uri, type, timeout);
    }

    // =================固件更新信息查计量接口===============================
    public KindroidType doFirmwareCompare(String jsonParams)
            throws IOException, JSONException, kindroidDesException {
        // Posts jsonParams to the firmware compare path with mAccUtil and parses with
        // FirmwareParser; a credentials failure returns null after the broadcast, while IO, JSON
        // and des errors propagate.
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(URL_API_FIRMWARECOMPARE);

        try {
            HttpPost request = mHttpApi.createHttpPost(url, jsonParams,
                    mAccUtil);
            desResult = mHttpApi.executeHttpRequest(request,
                    new FirmwareParser());
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
            // The broadcast needs a Context, so objects built without one drop it silently.
            if (context != null) {
                context.sendBroadcast(new Intent()
                        .setAction("com.renvidex.CREDENTIALS"));
            }
        }
        return desResult;
    }

    // =================摄像头绑定接口===============================
    public KindroidType doClaim(String jsonParams) throws IOException,
            JSONException, NullPointerException, kindroidDesException {
        // Binds a camera by posting jsonParams to "/claim"; returns null when the credentials are
        // rejected.
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(DEVICE_NET_CLAIM);
        try {
            HttpPost request = mHttpApi.createHttpPost(url, jsonParams,
                    mAccUtil);
            desResult = mHttpApi.executeHttpRequest(request, new HeadParser(
                    context));
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
            if (context != null) {
                context.sendBroadcast(new Intent()
                        .setAction("com.renvidex.CREDENTIALS"));
            }
        }
        return desResult;
    }

    // =================摄像头帐号验证===============================
    public KindroidType doAuthenticate(String jsonParams) throws IOException,
            JSONException, NullPointerException, kindroidDesException,
            kindroidCredentialsException {
        // Unlike the other REST calls this posts with null instead of mAccUtil and lets
        // kindroidCredentialsException reach the caller without a broadcast.
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(DEVICE_NET_AUTHENTICATE);

        HttpPost request = mHttpApi.createHttpPost(url, jsonParams, null);
        desResult = mHttpApi.executeHttpRequest(request, new HeadParser(context));
        return desResult;
    }

    // =================摄像头重命名===============================
    public KindroidType doReName(String jsonParams) throws IOException,
            JSONException, NullPointerException, kindroidDesException {
        // Renames a camera; credentials handling matches doClaim, returning null after the
        // broadcast.
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(DEVICE_NET_CAMERA_RENAME);

        try {
            HttpPost request = mHttpApi.createHttpPost(url, jsonParams,
                    mAccUtil);
            desResult = mHttpApi.executeHttpRequest(request, new HeadParser(
                    context));
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
            if (context != null) {
                context.sendBroadcast(new Intent()
                        .setAction("com.renvidex.CREDENTIALS"));
            }
        }
        return desResult;
    }

    // =================摄像头列表===============================
    public KindroidType doList(String jsonParams) throws IOException,
            JSONException, NullPointerException, kindroidDesException {
        // Lists cameras with state, parsing each entry with DeviceParser inside a GroupParser.
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(DEVICE_NET_CAMERA_LIST_WITH_STATE);

        try {
            HttpPost request = mHttpApi.createHttpPost(url, jsonParams,
                    mAccUtil);
            GroupParser parser = new GroupParser(
                    new DeviceParser(), context);
            desResult = mHttpApi.executeHttpRequest(request, parser);
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
            if (context != null) {
                context.sendBroadcast(new Intent()
                        .setAction("com.renvidex.CREDENTIALS"));
            }
            // On rejected credentials the caller gets an empty Group with code 401 instead of
            // null, so list screens can tell this case apart.
            Group result = new Group();
            result.setCode(401);
            desResult = result;
        }

        return desResult;
    }

    // =================摄像头删除===============================
    public KindroidType doAbandon(String jsonParams) throws IOException,
            JSONException, NullPointerException, kindroidDesException {
        // Removes a camera; returns null on rejected credentials, like doClaim.
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(DEVICE_NET_ABANDON);

        try {
            HttpPost request = mHttpApi.createHttpPost(url, jsonParams,
                    mAccUtil);
            desResult = mHttpApi.executeHttpRequest(request, new HeadParser(
                    context));
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
            if (context != null) {
                context.sendBroadcast(new Intent()
                        .setAction("com.renvidex.CREDENTIALS"));
            }
        }
        return desResult;
    }

    // =================设备强制升级验证===============================
    public KindroidType doForcedUpdates(String jsonParams) throws IOException,
            JSONException, NullPointerException, kindroidDesException {
        // Posts the caller's JSON to the forced update path and parses a Head; null on rejected
        // credentials.
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(FIRMWARECOMPARE_FORCED_UPDATE);

        try {
            HttpPost request = mHttpApi.createHttpPost(url, jsonParams,
                    mAccUtil);
            desResult = mHttpApi.executeHttpRequest(request, new HeadParser(
                    context));
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
            if (context != null) {
                context.sendBroadcast(new Intent()
                        .setAction("com.renvidex.CREDENTIALS"));
            }
        }
        return desResult;
    }

    /**
     * Builds the body itself from the q and t values held by mAccUtil plus a fixed "from" tag, so
     * the caller passes nothing.
     */
    public KindroidType doAuthenticatePlay() throws IOException, JSONException,
            NullPointerException, kindroidDesException {
        KindroidType desResult = null;
        String url = getDefalutRemoteUrl(AUTHENTICATE_PLAY);

        try {
            JSONObject json = new JSONObject();
            json.put("q", mAccUtil.getQ());
            json.put("t", mAccUtil.getT());
            json.put("from", "mpc_ipcam_and");
            HttpPost request = mHttpApi.createHttpPost(url, json.toString(),
                    mAccUtil);
            desResult = mHttpApi.executeHttpRequest(request, new HeadParser(
                    context));
        } catch (kindroidCredentialsException e) {
            e.printStackTrace();
            if (context != null) {
                context.sendBroadcast(new Intent()
                        .setAction("com.renvidex.CREDENTIALS"));
                // The 401 Head is built only when context is set, because Head needs it; without a
                // context the method returns null.
                Head result = new Head(context);
                result.setCode(401);
                desResult = result;
            }
        }
        return desResult;
    }

    /**
     * Synchronous form of the resolve in initAccessTask: fixed 15000 timeout, token and post id
     * from preferences; returns null at once when RUrl is null.
     */
    public CloudTalkAccessInterface dogetAccess(URI RUrl, String uid)
            throws
            CloudTalkException {
        CloudTalkAccessInterface access = null;

        if (RUrl != null) {
            CloudTalkUserClient cu = getUserClient(RUrl, 15000);
            String token = mPrefs.getString("pref_app_token", null);
            access = cu.resolve(Const.APPID, token,
                mPrefs.getString("pref_app_post_id", null));
        }
        return access;
    }

    /**
     * Joins the server domain and the path, e.g. "/claim" becomes the domain followed by "/claim";
     * no separator is added, so paths must start with "/".
     */
    private String getDefalutRemoteUrl(String urlPath) {
        StringBuilder url = new StringBuilder(String.valueOf(Const.APP_SERVER_DOMAIN));
        url.append(urlPath);
        return url.toString();
    }

    /**
     * Resolves access on a background task; the outcome reaches handle as INITSUCCESS or
     * INITFAILURE rather than a return value.
     */
    public void initAccess(URI RUrl, CloudTalkAccessInterface access, String uid) {
        new initAccessTask(access, RUrl, uid).execute();
    }
    
    /**
     * Null until an initAccessTask has finished with a non-null access.
     */
    public CloudTalkAccessInterface getBaseaccess() {
        return baseaccess;
    }
    
    /**
     * Does nothing for a null access; otherwise Atransport is always taken, but url and uri change
     * only when url is set and the access has an HTTP interface.
     */
    public void initUrl(CloudTalkAccessInterface access) {
        if (access != null) {
            Atransport = access.getCloudTransport();
            if (this.url != null) {
                CloudTalkDevice.EndpointInterface http = access.getHttpInterface();
                if (http != null) {
                    this.url = URI.create(String.format("http://%s:%d",this.url.getHost(), http.getPort()));
                    if (http.getUri() != null) {
                        uri = http.getUri();
                    } else {
                        uri = "/cloudtalk";
                    }
                }
            }
        }
    }

    /**
     * Resolves access off the main thread and copies it into baseaccess, Atransport and url
     * through initUrl.
     */
    class initAccessTask extends
            AsyncTask<Void, Void, Integer> {

        URI RUrl;
        CloudTalkAccessInterface access;

        String uid;

        public initAccessTask(CloudTalkAccessInterface access, URI RUrl, String uid) {
            this.RUrl = RUrl;
            this.uid = uid;
            this.access = access;
        }

        /**
         * A given access skips the network; otherwise it pings the server domain, then resolves
         * with the preference timeout, e.g. a stored 20 gives 20000 ms and a missing value gives
         * 15000.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                if (access == null) {
                    if (RUrl == null) {
                        // Without an access or a resolve address there is nothing to do, so the
                        // task reports failure.
                        return 0;
                    }
                    // The ping result is discarded; the call only delays the resolve by up to its
                    // deadline.
                    Ping(Const.APP_SERVER_DOMAIN);
                    CloudTalkUserClient cu = getUserClient(RUrl,mPrefs.getInt("pref_http_timeout", 15) * 1000);
                    String token = mPrefs.getString("pref_app_token", null);
                    access = cu.resolve(Const.APPID,
                            token,
                            mPrefs.getString("pref_app_post_id", null));
                }
            } catch (Exception e) {
                // Any exception from ping or resolve is logged and swallowed, leaving access null
                // so the task reports failure.
                e.printStackTrace();
            }

            // Runs before the null check, and initUrl ignores a null access, so nothing changes on
            // failure.
            initUrl(access);

            if (access != null) {
                baseaccess = access;
                return 1;
            }

            return 0;
        }

        /**
         * Runs on the main thread before doInBackground, so handle sees ISRUN first.
         */
        @Override
        protected void onPreExecute() {
            if (handle != null) {
                handle.sendEmptyMessage(ISRUN);
            }
        }

        /**
         * Maps the 1 or 0 from doInBackground to INITSUCCESS or INITFAILURE for handle.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {
                if (handle != null) {
                    handle.sendEmptyMessage(INITSUCCESS);
                }
            } else {
                if (handle != null) {
                    Message msg = handle.obtainMessage();
                    msg.what = INITFAILURE;
                    handle.sendMessage(msg);
                }
            }
        }
    }

    /**
     * A null transport sends INITFAILURE and changes nothing; otherwise transport and callback are
     * stored and the relay client started.
     */
    public void initRelay(CloudTalkTransport servicestransport,CloudTalkCallback callback) {

        if (servicestransport == null) {
            if (handle != null) {
                handle.sendEmptyMessage(INITFAILURE);
            }
        } else {
            this.transport = servicestransport;
            this.callback = callback;
            // If client already exists it is kept, so a second initRelay swaps the callback but
            // not the transport of the running client.
            initClent();
        }
    }
    
    /**
     * Lazy and one-shot: the first caller builds and starts client from transport; it must not run
     * before transport is set.
     */
    public void initClent() {
        if (client == null) {
            client = mHttpApi.createClient(channel, transport);
            client.start();
        }
    }

    /**
     * Runs the system ping with 3 probes and a 10 second deadline; returns "success" on exit
     * status 0, "failed" on any other status and an empty string if starting or waiting fails.
     */
    public String Ping(String str) {
        String resault = "";
        Process p;
        try {
            p = Runtime.getRuntime().exec("ping -c 3 -w 10 " + str);
            // Blocks the calling thread until ping exits, so it must not run on the main thread.
            int status = p.waitFor();
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            StringBuffer buffer = new StringBuffer();
            String line;
            // Output is read only after the process exits; the collected text is not used for the
            // result.
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            if (status == 0) {
                resault = "success";
            } else {
                resault = "failed";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return resault;
    }
}
