/*
 * Wraps the WeChat Open SDK in one shared object that loads app credentials, registers with the
 * WeChat client, and runs sharing, mini-program launch and OAuth login. init first scans
 * assets/wxids for an XML file whose package element matches the app package and takes APP_ID and
 * APP_SECRET from it. initGetWXInfo then loads the full credentials from a cached
 * SharedPreferences copy or a remote config URL, using a 0/1/2 state and a list of waiting
 * callbacks so that only the first caller starts the load. Share and login calls check readiness,
 * post the SDK request to the UI thread after a 100 ms delay, and store the caller's callback in a
 * field. onResp_SendMessage and onResp_SendAuth use that stored callback when a response is
 * forwarded to them. Login reuses a cached token while it is unexpired, refreshes it within thirty
 * days, or starts a new authorization whose random state is checked before the code is exchanged
 * for a token on a worker thread.
 */
package com.ralbeFen.WeChat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.dmservice.Base64;
import com.google.extra.platform.Utils;
import com.ralbeFen.Util;
import com.libVigame.base.HttpUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * getInstance hands out one shared instance, but the five credential fields are static, so init's
 * asset scan and parseParam both write values that every caller sees.
 */
public final class WeChatApi {
    private static final String PREFS_NAME = "ralbeFenPrefsFile";
    private static final String TAG = "WeChatApi";

    /**
     * These start empty. init may fill APP_ID and APP_SECRET from an asset XML, and parseParam
     * overwrites all five from a config response that has every field.
     */
    public static String APP_ID = "";
    public static String MCH_ID = "";
    public static String API_KEY = "";
    public static String APP_SECRET = "";
    public static String NOTIFYURL = "";

    // 登陆返回的结果
    private WeChatLoginResult mWeChatLoginResult = null;
    // 登陆用户信息
    private WeChatUserInfo mWeChatUserInfo = null;
    // 登陆回调接口对象
    private LoginCallback mLoginCallback = null;
    // 分享回调接口对象
    private ShareCallback mShareCallback = null;
    // 单例模式对象
    private static WeChatApi mInstance = null;
    // activity对象
    private Activity mActivity = null;
    // 是否完成初始化
    private boolean mIsInited = false;

    /**
     * Config load state: 0 means not started, 1 means a load is running, 2 means credentials were
     * parsed. It is read and written under the instance lock in initGetWXInfo and parseParam.
     */
    private int mGetWXInfo = 0;
    /**
     * Holds callbacks that arrive while the state is 0 or 1. parseParam's UI-thread runnable calls
     * each one with true and removes it, so each queued callback fires once.
     */
    private List<InitGetWXInfoCallback> mInitGetWXInfoCallbackList = new ArrayList<InitGetWXInfoCallback>();

    /**
     * Created by init and null before it. Every share, launch and login path dereferences it, so
     * init must run first.
     */
    private IWXAPI msgApi;
    /**
     * Set by initWXInfo. It limits the asset scan and registerApp in init to the first time, and
     * gates isWXAppInstalled, isWXAppSupportAPI and login.
     */
    private boolean mRegisted=false;

    private String accesstoken;

    // 发起授权时生成的state，授权回调时校验
    private volatile String mAuthState = null;

    /**
     * Fills 16 bytes from SecureRandom and writes each byte, masked to 0..255, as two lowercase
     * hex digits, giving a 32-character string; for example byte -1 becomes ff. loginAuth stores
     * the value in mAuthState, and onResp_SendAuth compares the returned state with it.
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static WeChatApi getInstance() {
        if (mInstance == null) {
            mInstance = new WeChatApi();
        }
        return mInstance;
    }

    public IWXAPI getIWXAPI(){
        return msgApi;
    }

    public String getAppid(){
        return APP_ID;
    }

    /**
     * Reports whether the host app contains the class <package>.wxapi.WXEntryActivity. That
     * activity receives WeChat SDK responses. mActivity must already be set by init.
     */
    public boolean isSupportCommon()
    {
        boolean isSupport = false;

        ClassLoader cl = mActivity.getClassLoader();
        String packageName = mActivity.getPackageName();
        final String WX_ENTRY_ACTIVITY = packageName + ".wxapi.WXEntryActivity";

        try {
            // If the class is absent, ClassNotFoundException is caught and the method returns
            // false.
            Class clazz = cl.loadClass(WX_ENTRY_ACTIVITY);
            if (clazz != null) {
                isSupport = true;
            }
        } catch (ClassNotFoundException ex) {
        }

        return isSupport;
    }

    /**
     * Same class-presence test as isSupportCommon, but for <package>.wxapi.WXPayEntryActivity.
     */
    public boolean isSupportPay()
    {
        boolean isSupport = false;

        ClassLoader cl = mActivity.getClassLoader();
        String packageName = mActivity.getPackageName();
        final String WX_PAY_ACTIVITY = packageName + ".wxapi.WXPayEntryActivity";

        try {
            Class clazz = cl.loadClass(WX_PAY_ACTIVITY);
            if (clazz != null) {
                isSupport = true;
            }
        } catch (ClassNotFoundException ex) {
        }

        return isSupport;
    }

    /**
     * Delegates with no callback and the debug flag off.
     */
    public void init(Activity activity) {
        init(activity, null);
    }

    // 初始化
    public void init(final Activity activity, final InitCallback callback, boolean isDebug) {
        // The activity is kept for asset access, preferences, progress dialogs and every
        // runOnUiThread post made later.
        mActivity = activity;

        // A new IWXAPI is made on each call without an app id; registerApp supplies APP_ID later.
        msgApi = WXAPIFactory.createWXAPI(mActivity, null);

        boolean isConfigWxFileExists = false;

        // The asset scan runs only before registration. After that, isConfigWxFileExists stays
        // false.
        if(!mRegisted) {
            try {
                String packageName = Utils.get_package_name();

                AssetManager assetManager = activity.getAssets();
                String wxconfigpath = "wxids";
                // Entries in assets/wxids that do not end in .xml are skipped. The loop does not
                // stop at a match, so the last matching file's values win.
                String[] assetnames = assetManager.list(wxconfigpath);
                if (assetnames != null && assetnames.length > 0) {
                    for (String assetName : assetnames) {

                        if (!assetName.endsWith(".xml")) {
                            // 可能是文件夹
                            continue;
                        }
                        InputStream stream = activity.getAssets().open(wxconfigpath + "/" + assetName);
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = factory.newDocumentBuilder();
                        Document doc;
                        try {
                            doc = db.parse(stream);
                        } finally {
                            stream.close();
                        }
                        Element root = doc.getDocumentElement();
                        if (root != null) {
                            Element packageElement = (Element) root.getElementsByTagName("package").item(0);

                            // A file applies only when its first package element equals the app
                            // package, ignoring case; for example com.foo.game matches
                            // COM.FOO.GAME.
                            if (packageElement != null && packageElement.getTextContent().equalsIgnoreCase(packageName)) {
                                Element appidElement = (Element) root.getElementsByTagName("appid").item(0);
                                if (appidElement != null) {
                                    // APP_ID is set only if an appid element exists. A missing
                                    // appkey leaves APP_SECRET unchanged, but the file still
                                    // counts as a found config.
                                    APP_ID = appidElement.getTextContent();
                                    Element appkeyElement = (Element) root.getElementsByTagName("appkey").item(0);
                                    if (appkeyElement != null) {
                                        APP_SECRET = appkeyElement.getTextContent();
                                    }
                                    isConfigWxFileExists = true;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        // On first init with an asset config, the app registers and the callback gets true at
        // once. The remote load below still runs and later fills MCH_ID, API_KEY and NOTIFYURL.
        if(!this.mIsInited){
            if(isConfigWxFileExists) {
                if(initWXInfo()) {
                    this.mIsInited = true;
                    if (callback != null) {
                        callback.onInitFinish(true);
                    }
                }
            }
            // Copied into a final local so the anonymous callback below can read it.
            final boolean hasConfig = isConfigWxFileExists;

            // When the load succeeds, mIsInited becomes true. The init callback fires from here
            // only when no asset config was found, so a caller with an asset config is told once,
            // not twice. If the load never succeeds, the no-asset caller is never called back.
            initGetWXInfo(new InitGetWXInfoCallback() {
                @Override
                public void onInitFinish(boolean success) {
                    if (success) {
                        mIsInited = true;
                        // initWXInfo registers using the APP_ID that parseParam has just stored.
                        if (!hasConfig && initWXInfo() && callback != null) {
                            callback.onInitFinish(true);
                        }
                    }
                }
            });
        }else {
            // 已经初始化过了
            if (callback != null) {
                // Already initialised: the callback gets true immediately.
                callback.onInitFinish(true);
            }
        }
    }


    public void init(final Activity activity, final InitCallback callback) {
        init(activity, callback, false);
    }

    public boolean isInited() {
        return mIsInited;
    }

    // 注册微信
    public boolean initWXInfo() {
        // registerApp runs only on the first call. The method always returns true, so the init
        // paths that test it always proceed.
        if(!mRegisted){
            msgApi.registerApp(APP_ID);
        }
        mRegisted = true;
        return true;
    }


    /**
     * Returns the config response that saveToFile stored under key TAG in the private prefs file,
     * or an empty string if none was stored.
     */
    protected String readFromFile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String settingsString = settings.getString(TAG, "");
        return settingsString;
    }

    /**
     * commit writes synchronously. It is reached on the UI thread through the load thread's posted
     * runnable.
     */
    protected void saveToFile(Context context, String state) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TAG, state);
        editor.commit();
    }

    /**
     * Decodes the config XML with Util.decodeXml. Success needs resultCode 0 and all five fields
     * non-null; then the credentials are replaced, the state becomes 2, waiting callbacks are
     * released and true is returned. Any other outcome returns false and leaves the state and
     * credentials as they were.
     */
    private boolean parseParam(String ret) {
        Map localMap = Util.decodeXml(ret);
        if (null != localMap) {
            String result = (String) localMap.get("resultCode");

            if (result != null && Integer.parseInt(result) == 0) {
                String appid = (String) localMap.get("appid");
                String mchid = (String) localMap.get("mchid");
                String apikey = (String) localMap.get("apikey");
                String appsecret = (String) localMap.get("appsecret");
                String notifyurl = (String) localMap.get("notifyurl");
                if (appid != null && mchid != null && apikey != null && appsecret != null && notifyurl != null) {
                    // This uses the same lock as initGetWXInfo, so a caller that sees state 2
                    // there also sees the new credentials.
                    synchronized (this) {
                        APP_ID = appid;
                        MCH_ID = mchid;
                        API_KEY = apikey;
                        APP_SECRET = appsecret;
                        NOTIFYURL = notifyurl;

                        this.mGetWXInfo = 2;
                    }

                    // Callbacks run on the UI thread and each is removed after it is called. A
                    // second successful parse, such as cache then network, therefore finds the
                    // list empty.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Iterator<InitGetWXInfoCallback> localIterator = mInitGetWXInfoCallbackList.iterator();
                            while (localIterator.hasNext()) {
                                InitGetWXInfoCallback callback = localIterator.next();
                                if (callback != null) {
                                    callback.onInitFinish(true);
                                }
                                localIterator.remove();
                            }
                        }
                    });
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Three cases under the lock. State 2 calls back at once on the caller's thread. State 1 only
     * queues the callback. State 0 queues it, moves to 1 and starts the load, so only the first
     * caller loads.
     */
    public void initGetWXInfo(final InitGetWXInfoCallback callback) {
        final String params;
        boolean needToStart = false;
        synchronized (this) {
            if (this.mGetWXInfo == 2) {
                needToStart = false;
                callback.onInitFinish(true);
            } else {
                if (this.mGetWXInfo == 1) {
                    this.mInitGetWXInfoCallbackList.add(callback);
                } else {
                    if (this.mGetWXInfo == 0) {
                        needToStart = true;
                        this.mGetWXInfo = 1;
                        this.mInitGetWXInfoCallbackList.add(callback);
                    }
                }
            }
        }
        if (needToStart) {
            final boolean isloaded;
            // 先加载本地缓存的配置
            String ret = readFromFile(this.mActivity);
            // A cached response is parsed synchronously on the caller's thread. If it succeeds,
            // the network reply below is saved but not parsed, so fresh values take effect on the
            // next launch.
            if (ret != null && ret.length() > 0) {
                Log.d(TAG, "read success");
                isloaded = parseParam(ret);
            } else {
                isloaded = false;
            }
            // Joins project, channel and device identifiers from Utils into one query string,
            // which is Base64-encoded into the value parameter of the request URL.
            params = "pid=" + Utils.get_prjid() + "&lsn=" + Utils.get_lsn() + "&imsi=" + Utils.get_imsi()
                    + "&chlid=" + Utils.get_mmid() + "&appid=" + Utils.get_appid() + "&imei=" + Utils.get_imei() + "&package=" + Utils.get_package_name();
            new Thread() {
                @Override
                public void run() {
                    String getwxconfigurl  = "https://config.sdk-host.example/getWxApp/v2?value=" + Base64.encode(params.getBytes());

                    Log.d(TAG, getwxconfigurl);

                    // The HTTP call runs on this worker thread. A null or empty reply saves
                    // nothing; if the cache also failed, the state stays at 1 and queued callbacks
                    // stay uncalled.
                    String ret = HttpUtil.get(getwxconfigurl);

                    if (ret != null && ret.length() != 0) {
                        final String response = ret;
                        // Any non-empty reply is saved for the next launch, including one that
                        // parseParam rejects.
                        if (!isloaded) parseParam(ret);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveToFile(mActivity, response);
                            }
                        });
                    }
                }
            }.start();
        }
    }

    // 是否安装了微信客户端
    public boolean isWXAppInstalled() {
        // Returns false before registration without asking the SDK.
        if(!mRegisted){
            return false;
        }
        return msgApi.isWXAppInstalled();
    }

    // 微信版本是否支持API调用
    public boolean isWXAppSupportAPI() {

        // This checks only registration; the SDK is not asked about the client's version.
        if(!mRegisted){
            return false;
        }
        return true;
    }

    /**
     * Builds a result with code 0 carrying the first failing reason: not initialised, then not
     * installed, then unsupported. The callback gets it only on failure; on success it is not
     * called here.
     */
    private boolean checkShareValid(ShareCallback callback)
    {
        WeChatShareResult result = new WeChatShareResult();
        result.setRetCode(0);

        boolean isValid = false;
        if (!mIsInited)
        {
            result.setReason("微信分享失败，尚未初始化完成，请稍后再试！");
        }
        else if(!WeChatApi.getInstance().isWXAppInstalled())
        {
            result.setReason("微信尚未安装，无法分享！");
        }
        else if(!WeChatApi.getInstance().isWXAppSupportAPI())
        {
            result.setReason("微信版本过低，无法分享，请升级微信版本！");
        }
        else
        {
            isValid = true;
        }

        if (!isValid && callback != null)
        {
            callback.onResult(result);
        }
        return isValid;
    }

    /**
     * Validity is checked on the caller's thread. A worker then waits 100 ms and posts the send to
     * the UI thread, where the callback is stored for onResp_SendMessage.
     */
    public void shareText(final String title, final String text, final int scene, final ShareCallback callback) {
        if (!checkShareValid(callback))
        {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the latest share's callback is kept, so a share started before
                            // an earlier response arrives takes over that response.
                            mShareCallback = callback;

                            // An empty text falls back to the title as the message body; for
                            // example title Hi with text "" sends Hi. text must not be null.
                            String mediaMessageContent = (text.length() > 0) ? text:title;
                            WXMediaMessage.IMediaObject mediaObject = new WXTextObject(mediaMessageContent);

                            sendMessageToWX(title, text, scene, null, mediaObject);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uses the same delayed UI-thread path as shareText, sending a WXWebpageObject for the URL
     * with an optional thumbnail.
     */
    public void shareWebpage(final String url, final String title, final String description, final int scene, final Bitmap thumb, final ShareCallback callback) {
        if (!checkShareValid(callback))
        {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mShareCallback = callback;

                            WXWebpageObject webpageObject = new WXWebpageObject(url);
                            sendMessageToWX(title, description, scene, thumb, webpageObject);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The thumb bitmap serves both as the full image object and, compressed, as the thumbnail.
     */
    public void shareImage(final String title, final String description, final int scene, final Bitmap thumb, final ShareCallback callback) {
        if (!checkShareValid(callback))
        {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mShareCallback = callback;

                            WXImageObject imageObject = new WXImageObject(thumb);
                            sendMessageToWX(title, description, scene, thumb, imageObject);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Uses the same delayed path, sharing the release build of the mini program named by userName
     * and path, with url as the webpage link.
     */
    public void shareMiniProgram(final String url, final String userName, final String path, final String title,
                                 final String description, final int scene, final Bitmap thumb, final ShareCallback callback){
        if (!checkShareValid(callback))
        {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mShareCallback = callback;

                            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                            miniProgramObj.webpageUrl = url; // 兼容低版本的网页链接
                            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
                            miniProgramObj.userName = userName;     // 小程序原始id
                            miniProgramObj.path = path;            //小程序页面路径
                            sendMessageToWX(title, description, scene, thumb, miniProgramObj);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Wraps the media object in a WXMediaMessage with title and description, adds thumbnail bytes
     * when thumb is non-null, and sends a SendMessageToWX request for the given scene.
     */
    private void sendMessageToWX(String title, String description, int scene, Bitmap thumb, WXMediaMessage.IMediaObject mediaObject)
    {
        WXMediaMessage msg = new WXMediaMessage(mediaObject);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            // The bitmap is compressed by BitmapUtil and converted to bytes by Util before being
            // attached; the byte length is logged.
            msg.thumbData = Util.bmpToByteArray(BitmapUtil.bmpCompress(thumb), true);
            Log.d(TAG, "msg.thumbData.length = " + msg.thumbData.length);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        // The transaction id is the media type joined to the current millis; for example type 1 at
        // 1000 ms gives 1_1000. Without a media object it is just the millis.
        req.transaction = (mediaObject == null) ? String.valueOf(System.currentTimeMillis()) : mediaObject.type() + "_" + System.currentTimeMillis();

        //注册微信
        msgApi.registerApp(APP_ID);
        // registerApp is called again before each send, on top of the registration done in init.
        msgApi.sendReq(req);
    }



    /**
     * Launches the release build of the mini program by user name and page path. msgApi must
     * exist, so init must have run.
     */
    protected void launchWXMiniProgram(String userName, String path){
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = path;            //拉起小程序页面的可带参路径
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版
        //注册微信
        msgApi.registerApp(APP_ID);
        msgApi.sendReq(req);
    }

    // 用户是否已经登陆
    public boolean isLogined()
    {
        // Logged in means the token result has code 1 and less than expiresIn seconds have passed
        // since loginTimeMillis. For example, expiresIn 7200 allows 7,200,000 ms.
        if (this.mWeChatLoginResult != null)
        {
            WeChatLoginAccessTokenResult tokenResult = mWeChatLoginResult.getWeChatLoginAccessTokenResult();
            if (tokenResult != null)
            {
                if (tokenResult.getRetCode() == 1 && (System.currentTimeMillis() - tokenResult.loginTimeMillis) < (tokenResult.expiresIn * 1000))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null instead of an expired or failed result.
     */
    public WeChatLoginResult getLoginResult() {
        if (isLogined())
        {
            return mWeChatLoginResult;
        }

        return null;
    }

    public WeChatUserInfo getUserInfo()
    {
        return mWeChatUserInfo;
    }

    /**
     * Logs in first when there is no result or its code is 0. A failed login reports a user info
     * with code 0; any other code goes on to the userinfo request.
     */
    public void updateUserInfo(final UpdateUserInfoCallback callback)
    {
        if (mWeChatLoginResult == null || mWeChatLoginResult.getRetCode() == 0)
        {
            this.login(new LoginCallback() {
                @Override
                public void onResult(WeChatLoginResult loginResult) {
                    if (loginResult == null || loginResult.getRetCode() == 0)
                    {
                        WeChatUserInfo userInfo = new WeChatUserInfo();
                        userInfo.setRetCode(0);
                        userInfo.setReason("更新用户信息错误，登录失败");
                        callback.onResult(userInfo);
                    }
                    else
                    {
                        updateUserInfo2(callback);
                    }
                }
            });
        }
        else
        {
            updateUserInfo2(callback);
        }
    }

    /**
     * On a worker thread, calls the userinfo endpoint with the stored access token and openid. A
     * parsed result is kept along with the token, and the callback gets the new object on the UI
     * thread. With no token result the thread ends without calling back.
     */
    public void updateUserInfo2(final UpdateUserInfoCallback callback)
    {
        new Thread() {
            @Override
            public void run() {
                if (mWeChatLoginResult != null && mWeChatLoginResult.getWeChatLoginAccessTokenResult() != null)
                {
                    String ret = null;
                    String getOpenIdUrl = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s",
                    mWeChatLoginResult.getWeChatLoginAccessTokenResult().accessToken, mWeChatLoginResult.getWeChatLoginAccessTokenResult().openid);

                    ret = HttpUtil.get(getOpenIdUrl);

                    final WeChatUserInfo userInfo = new WeChatUserInfo();
                    // parse decides whether the info is stored, but the callback receives the
                    // object either way.
                    if (userInfo.parse(ret))
                    {
                        mWeChatUserInfo = userInfo;
                        mWeChatUserInfo.setToken(mWeChatLoginResult.getWeChatLoginAccessTokenResult().accessToken);
                    }

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(userInfo);
                        }
                    });
                }
            }
        }.start();
    }

    // 用户登陆
    public void login(final LoginCallback loginCallback) {
        login(false, loginCallback);
    }

    /**
     * Clears WeChatActivityHandler's callback and stores this one for later responses, then
     * validates. On failure, code 0 and a reason are written onto the cached result, or a new one,
     * and passed to the callback on the caller's thread.
     */
    public void login(boolean force, final LoginCallback loginCallback)
    {
        WeChatActivityHandler.mWeChatActivityHandlerCallback = null;
        this.mLoginCallback = loginCallback;

        // The cached result object is reused, so its code and reason are changed in place on
        // failure or refresh.
        WeChatLoginResult loginResult = this.mWeChatLoginResult;
        if (loginResult == null)
        {
            loginResult = new WeChatLoginResult();
        }

        boolean isValid = false;

        if (!mRegisted)
        {
            loginResult.setRetCode(0);
            loginResult.setReason("登录微信失败，尚未初始化完成，请稍后再试！");
        }
        else if(!WeChatApi.getInstance().isWXAppInstalled())
        {
            loginResult.setRetCode(0);
            loginResult.setReason("微信登录授权失败，尚未安装微信！");
        }
        else if(!WeChatApi.getInstance().isWXAppSupportAPI())
        {
            loginResult.setRetCode(0);
            loginResult.setReason("微信登录授权失败，版本过低，请升级微信版本！");
        }
        else
        {
            isValid = true;
        }

        if (!isValid)
        {
            if (loginCallback != null)
            {
                loginCallback.onResult(loginResult);
            }
        }
        else
        {
            // force skips the cache and always starts a new authorization.
            if (force)
            {
                loginAuth();
            }
            else
            {
                // 本地缓存
                WeChatLoginAccessTokenResult tokenResult = loginResult.getWeChatLoginAccessTokenResult();
                if (tokenResult != null && tokenResult.getRetCode() == 1)
                {
                    // Example: expiresIn 7200 and a login 3 hours ago gives 10,800,000 ms elapsed.
                    // That is past 7,200,000 but under 30 days (2,592,000,000 ms), so the refresh
                    // branch runs.
                    long availableTime = System.currentTimeMillis() - tokenResult.loginTimeMillis;
                    // The thirty-day bound uses 30L because 2,592,000,000 exceeds the int maximum
                    // of 2,147,483,647 and would overflow as an int product.
                    long needTime = (tokenResult.expiresIn * 1000);
                    if (availableTime < needTime)
                    {
                        // The token is still valid, so the cached result is returned synchronously
                        // with no network call.
                        this.mLoginCallback.onResult(loginResult);
                    }
                    // 已过期但仍在30天内，刷新AccessToken
                    else if (availableTime < (30L * 86400 * 1000))
                    {
                        loginResult.setRetCode(0);
                        loginResult.setReason("正在更新微信登录信息...");
                        // RefreshAccessToken starts its own thread in its constructor, and that
                        // thread delivers the callback.
                        new RefreshAccessToken(loginResult);
                    }
                    else
                    {
                        loginAuth();
                    }
                }
                else
                {
                    loginAuth();
                }
            }
        }
    }

    private void loginAuth()
    {
        // 发起授权
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SendAuth.Req req = new SendAuth.Req();
                            req.scope = "snsapi_userinfo";
                            // A fresh state replaces any earlier one, so only the response to the
                            // latest authorization request can pass the check in onResp_SendAuth.
                            mAuthState = newAuthState();
                            req.state = mAuthState;
                            msgApi.registerApp(APP_ID);
                            msgApi.sendReq(req);
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    // 授权回调
    public void onResp_SendAuth(BaseResp baseResp)
    {
        // Responses that arrive with no stored login callback are dropped.
        if (mLoginCallback == null)
        {
            return;
        }
        // A new result is built for every response. Its auth part receives the code, state, url,
        // lang and country copied from the SDK response.
        WeChatLoginResult loginResult = new WeChatLoginResult();
        WeChatLoginAuthResult auth_result = loginResult.getWeChatLoginAuthResult();

        if (!(baseResp instanceof SendAuth.Resp)) {
            auth_result.setRetCode(0);
            loginResult.setRetCode(0);
            loginResult.setReason("授权登录发生错误");
            mLoginCallback.onResult(loginResult);
            return;
        }

        SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
        // An empty code leaves auth_result.code at its default value.
        if (!TextUtils.isEmpty(authResp.code))
        {
            auth_result.code = authResp.code;
        }
        auth_result.state = authResp.state;
        auth_result.url = authResp.url;
        auth_result.lang = authResp.lang;
        auth_result.country = authResp.country;

        // User cancel reports code 2. Any code other than OK and cancel reports failure with the
        // overall result left at its default.
        switch (baseResp.errCode) {
            default:
                //其他错误
                auth_result.setRetCode(0);
                auth_result.setRetCode(0);
                loginResult.setReason("授权登录失败");
                mLoginCallback.onResult(loginResult);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户取消
                auth_result.setRetCode(2);
                loginResult.setRetCode(2);
                loginResult.setReason("授权登录取消");
                mLoginCallback.onResult(loginResult);
                break;
            case BaseResp.ErrCode.ERR_OK: {
                //用户同意
                String expectedState = mAuthState;
                mAuthState = null;
                if (expectedState == null || !expectedState.equals(authResp.state)) {
                    auth_result.setRetCode(0);
                    loginResult.setRetCode(0);
                    loginResult.setReason("授权登录失败");
                    mLoginCallback.onResult(loginResult);
                    break;
                }
                auth_result.setRetCode(1);
                // The overall code stays 0 until the token exchange succeeds; GetLoginAccessToken
                // then sets it and calls the login callback.
                loginResult.setRetCode(0);
                loginResult.setReason("授权登录成功，加载微信用户参数"); //微信信息还没完
                new GetLoginAccessToken(loginResult);
                break;
            }
        }
    }

    /**
     * Maps the response code to a share result: OK gives 1, user cancel gives 2, and auth denied
     * or any other code gives 0. The stored share callback, if any, is called on the current
     * thread.
     */
    public void onResp_SendMessage(BaseResp baseResp)
    {
        WeChatShareResult shareResult = new WeChatShareResult();
        shareResult.setRetCode(0);

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                //分享被拒绝
                shareResult.setRetCode(0);
                shareResult.setReason("分享被拒绝");
                break;
            default:
                //其他错误
                shareResult.setRetCode(0);
                shareResult.setReason("分享失败");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                //用户取消
                shareResult.setRetCode(2);
                shareResult.setReason("分享取消");
                break;
            case BaseResp.ErrCode.ERR_OK:
                //用户同意
                shareResult.setRetCode(1);
                shareResult.setReason("分享成功");
                break;
        }
        if (mShareCallback != null)
        {
            mShareCallback.onResult(shareResult);
        }
    }

    /*
    * 使用授权码交换AccessToken
    * */
    public class GetLoginAccessToken
    {
        /**
         * Written from a UI-thread post, and read and dismissed from a later UI-thread post after
         * the exchange.
         */
        ProgressDialog dialog;
        WeChatLoginResult weChatLoginResult = null;

        /**
         * Shows a progress dialog on the UI thread and runs the exchange on a worker thread. It
         * then dismisses the dialog and passes the result to the login callback, whether it
         * succeeded or not.
         */
        public GetLoginAccessToken(WeChatLoginResult loginResult)
        {
            weChatLoginResult = loginResult;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = ProgressDialog.show(mActivity, "提示", "正在登录中...");
                }
            });

            new Thread() {
                @Override
                public void run() {
                    doInBackground();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null)
                            {
                                dialog.dismiss();
                            }
                            mLoginCallback.onResult(weChatLoginResult);
                        }
                    });
                }
            }.start();
        }

        /**
         * Exchanges the auth code with APP_ID and APP_SECRET for a token. An empty reply sets
         * ERR_HTTP and code 0. Otherwise parseFrom fills the token result, and ERR_OK raises both
         * codes to 1. With no token result it returns early, leaving the codes unchanged.
         */
        protected void doInBackground() {
            WeChatLoginAuthResult weChatLoginAuthResult = weChatLoginResult.getWeChatLoginAuthResult();
            WeChatLoginAccessTokenResult tokenResult = weChatLoginResult.getWeChatLoginAccessTokenResult();
            if (tokenResult == null)
            {
                return;
            }
            String getAccessTokenUrl = String.format(
                    "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                    APP_ID,
                    APP_SECRET,
                    weChatLoginAuthResult.code);

            String ret = HttpUtil.get(getAccessTokenUrl);

            if (ret == null || ret.length() == 0)
            {
                tokenResult.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
                tokenResult.setRetCode(0);
                weChatLoginResult.setRetCode(0);
                weChatLoginResult.setReason("登录微信失败，获取授权信息错误");
                return;
            }

            tokenResult.parseFrom(ret);
            if(tokenResult.localRetCode == WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK)
            {
                tokenResult.setRetCode(1);

                weChatLoginResult.setRetCode(1);
                weChatLoginResult.setReason("登录微信成功");

                // Only a successful exchange replaces mWeChatLoginResult, so after a failure
                // isLogined still reflects the earlier login.
                mWeChatLoginResult = weChatLoginResult;
            }
            else
            {
                tokenResult.setRetCode(0);

                weChatLoginResult.setRetCode(0);
                weChatLoginResult.setReason("登录微信失败，原因" + tokenResult.localRetCode.name());
            }
        }
    }

    class RefreshAccessToken
    {
        ProgressDialog dialog;
        WeChatLoginResult loginResult = null;

        /**
         * Uses the same dialog-and-worker pattern as GetLoginAccessToken. The refresh runs off the
         * UI thread, and the outcome is handled on the UI thread.
         */
        public RefreshAccessToken(WeChatLoginResult loginResult)
        {
            this.loginResult = loginResult;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = ProgressDialog.show(mActivity, "提示", "正在更新微信登录信息...");
                }
            });

            new Thread() {
                @Override
                public void run() {
                    refreshAccessToken();

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null)
                            {
                                dialog.dismiss();
                            }
                            // Code 1 means the refresh worked. Otherwise login is retried with the
                            // stored callback; the token result's code is no longer 1, so it goes
                            // on to a new authorization.
                            if(RefreshAccessToken.this.loginResult.getRetCode() == 1) {
                                mLoginCallback.onResult(RefreshAccessToken.this.loginResult);
                            } else {
                                login(mLoginCallback);
                            }
                        }
                    });
                }
            }.start();
        }

        // 更新AccessToken
        protected void refreshAccessToken()
        {
            WeChatLoginAccessTokenResult tokenResult = loginResult.getWeChatLoginAccessTokenResult();
            if (tokenResult == null)
            {
                return;
            }
            // The refresh sends only APP_ID and the stored refresh token; no secret is included.
            String refreshToken = tokenResult.refreshToken;

            String getAccessTokenUrl = String.format(
                    "https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&refresh_token=%s&grant_type=refresh_token",
                    APP_ID, refreshToken);

            String ret = HttpUtil.get(getAccessTokenUrl);
            if (ret == null || ret.length() == 0)
            {
                tokenResult.localRetCode = WeChatLoginAccessTokenResult.LocalRetCode.ERR_HTTP;
                tokenResult.setRetCode(0);
                loginResult.setRetCode(0);
                loginResult.setReason("登录微信失败，更新微信参数错误");
                return;
            }

            tokenResult.parseFrom(ret);
            if(tokenResult.localRetCode == WeChatLoginAccessTokenResult.LocalRetCode.ERR_OK)
            {
                tokenResult.setRetCode(1);
                loginResult.setRetCode(1);
                loginResult.setReason("登录微信成功");
                // Stores the refreshed result as the current login; login started from
                // mWeChatLoginResult, so this is normally the same object.
                mWeChatLoginResult = loginResult;
            }
            else
            {
                tokenResult.setRetCode(0);
                loginResult.setRetCode(0);
                loginResult.setReason("登录微信失败，原因" + tokenResult.localRetCode.name());
            }
        }
    }

    /**
     * Receives init's outcome. The code shown only ever passes true, and a load that never
     * succeeds leaves it uncalled.
     */
    public  interface  InitCallback
    {
        void onInitFinish(boolean isSuccess);
    }

    /**
     * Receives login results with code 1 for success, 2 for user cancel and 0 for every failure or
     * pending state.
     */
    public interface LoginCallback
    {
        void onResult(WeChatLoginResult loginResult);
    }

    public interface UpdateUserInfoCallback
    {
        void onResult(WeChatUserInfo userInfo);
    }

    /**
     * Receives share results with code 1 for success, 2 for user cancel and 0 otherwise, including
     * failed pre-checks.
     */
    public interface ShareCallback
    {
        void onResult(WeChatShareResult shareResult);
    }

    /**
     * Called only with true, either directly when the state is already 2 or from parseParam's
     * UI-thread runnable.
     */
    public interface InitGetWXInfoCallback
    {
        void onInitFinish(boolean isSucess);
    }
}
