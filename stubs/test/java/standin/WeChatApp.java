// Stand-in, for runs only, for the WeChat app: installed in Robolectric's package manager with the
// signature that the OpenSDK expects, it takes the requests that the SDK starts for com.tencent.mm
// (and the mini program launches that it asks WeChat's provider for), and answers the app's
// <package>.wxapi.WXEntryActivity as WeChat does, with an authorisation code from WeChatServers.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeChatApp {
    private static final String PACKAGE = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;
    private final Application app = RuntimeEnvironment.getApplication();
    private final WeChatServers servers;
    /** The selection args of each mini program launch that WeChat's provider was asked for. */
    public final List<List<String>> launches = new ArrayList<>();

    private WeChatApp(WeChatServers servers) {
        this.servers = servers;
    }

    public static WeChatApp install(WeChatServers servers) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[]{new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        WeChatApp weChat = new WeChatApp(servers);
        Robolectric.buildContentProvider(Provider.class).create("com.tencent.mm.sdk.comm.provider").get().weChat = weChat;
        return weChat;
    }

    /** Waits for the next request that an app starts WeChat with, and answers its extras. */
    public Bundle nextRequest() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return intent.getExtras();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No request reached WeChat");
    }

    /** Takes the next request and answers it; returns the request's extras. */
    public Bundle answer(int errCode, String openid) throws Exception {
        return answer(nextRequest(), errCode, openid);
    }

    /**
     * Answers the app's request with errCode; an authorisation that the user accepts gets a code
     * for openid.
     */
    public Bundle answer(Bundle request, int errCode, String openid) throws Exception {
        BaseResp resp;
        if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.state = new SendAuth.Req(request).state;
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                String content = request.getString(ConstantsAPI.CONTENT);
                auth.code = servers.authorize(Uri.parse(content).getQueryParameter("appid"), openid);
            }
            resp = auth;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = errCode;
        resp.transaction = request.getString("_wxapi_basereq_transaction");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.getString(ConstantsAPI.APP_PACKAGE);
        args.bundle = new Bundle();
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        resp.toBundle(args.bundle);
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(answer.getComponent().getClassName()).asSubclass(Activity.class), answer).setup();
        return request;
    }

    /** WeChat's provider, which the SDK asks to launch mini programs. */
    public static class Provider extends ContentProvider {
        WeChatApp weChat;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getPath().equals("/launchWXMiniprogram")) {
                weChat.launches.add(Arrays.asList(selectionArgs));
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
