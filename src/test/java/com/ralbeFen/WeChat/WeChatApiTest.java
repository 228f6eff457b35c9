/*
 * Drives WeChatApi under Robolectric against WeChatServers, which answers the config and OAuth
 * requests on a local port, and WeChatApp, which sits in the package manager, takes the SDK's
 * requests and answers them. Each test gets a reset singleton from newProcess and cleared server
 * state from WeChatServers.start. init must report success before login or a share can reach
 * WeChat. Callbacks fill AtomicReferences that await polls while it drains the main looper. The
 * servers' per-path request counts show whether a step went to the network or was answered from
 * state the api already held.
 */
package com.ralbeFen.WeChat;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK;
import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
import static com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession;
import static com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.WeChatApp;
import standin.WeChatServers;

@RunWith(RobolectricTestRunner.class)
public class WeChatApiTest {
    /**
     * addApp registers settings under this package name, and init is expected to find them, so it
     * must equal the package the config request names.
     */
    private static final String PACKAGE = "com.libCore.API";
    /**
     * Built per test instance, and JUnit makes a new instance for each test, so every test gets
     * its own set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private WeChatServers servers;
    private WeChatApi api;

    /** A host app whose apk holds wxids assets. */
    public static class AssetHost extends Activity {
        /**
         * Returns a new AssetManager on each call with target/host-assets.ap_ added. init then
         * reads the wxids asset from that apk rather than from the test's own assets.
         */
        @Override
        public AssetManager getAssets() {
            AssetManager assets = new AssetManager();
            assets.addAssetPath("target/host-assets.ap_");
            return assets;
        }
    }

    @Before
    public void startApp() throws Exception {
        // One server serves the whole JVM, but start clears configs, secrets and request counts
        // and resets expiresIn to 7200. Apps added by an earlier test are therefore gone, while
        // codes and tokens issued earlier stay.
        servers = WeChatServers.start();
        api = newProcess();
    }

    /** WeChatApi as a newly started app process has it. */
    private static WeChatApi newProcess() throws ReflectiveOperationException {
        // Clearing the private static mInstance makes the next getInstance build a new object, so
        // no login or config from an earlier test is carried over.
        Field instance = WeChatApi.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        return WeChatApi.getInstance();
    }

    /** Runs the main looper until worker threads' work gives an answer. */
    private static <T> T await(Supplier<T> answer) throws InterruptedException {
        // Makes at most 500 passes with 10 ms sleeps, about five seconds. Each pass idles the main
        // looper so callbacks posted by worker threads run. On timeout it returns null, and the
        // caller's asserts then fail.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    private boolean init(Activity host) throws InterruptedException {
        // Holds null until init answers, which is what await waits on.
        AtomicReference<Boolean> inited = new AtomicReference<>();
        api.init(host, inited::set);
        return await(inited::get);
    }

    private WeChatApp initWithWeChat() throws Exception {
        // The app is registered before install and init, so init gets wxgame's settings from the
        // config server.
        servers.addApp(PACKAGE, "wxgame", "game-secret");
        WeChatApp weChat = WeChatApp.install(servers);
        assertTrue(init(activity));
        return weChat;
    }

    private WeChatLoginResult login(WeChatApp weChat, int errCode) throws Exception {
        AtomicReference<WeChatLoginResult> result = new AtomicReference<>();
        // login sends a request to WeChat, and answer waits for it. With ERR_OK, that reply
        // carries a code for openid player-1, and the api exchanges the code at the token
        // endpoint.
        api.login(result::set);
        weChat.answer(errCode, "player-1");
        return await(result::get);
    }

    @Test
    public void initFromTheAssetOfThisPackage() throws Exception {
        // No app is registered here, so the config server answers resultCode 1. Success and the
        // asserted values must come from the asset.
        assertTrue(init(Robolectric.buildActivity(AssetHost.class).setup().get()));
        assertEquals("wxasset", api.getAppid());
        assertEquals("asset-secret", WeChatApi.APP_SECRET);
    }

    @Test
    public void initFromTheConfigServerThenFromItsCachedAnswer() throws Exception {
        servers.addApp(PACKAGE, "wxgame", "game-secret");
        assertTrue(init(activity));
        assertEquals("wxgame", api.getAppid());
        // init caches the config answer under key WeChatApi. The write is awaited because it may
        // land after the init callback.
        SharedPreferences prefs = activity.getSharedPreferences("ralbeFenPrefsFile", 0);
        assertNotNull(await(() -> prefs.getString("WeChatApi", null)));

        // The servers now hold no app, so this second init can only succeed from the answer cached
        // in prefs.
        servers = WeChatServers.start();
        api = newProcess();
        WeChatApi.APP_ID = "";
        assertTrue(init(activity));
        assertEquals("wxgame", api.getAppid());
        assertEquals("mch-wxgame", WeChatApi.MCH_ID);

        // A cached answer that lacks a setting gives way to the server's.
        prefs.edit().putString("WeChatApi", "<xml><resultCode>0</resultCode><appid>wxold</appid></xml>").commit();
        // The cached XML has resultCode 0 and an appid but no other setting. The test expects init
        // to ask the server again and take wxnew.
        servers.addApp(PACKAGE, "wxnew", "new-secret");
        api = newProcess();
        assertTrue(init(activity));
        assertEquals("wxnew", api.getAppid());
    }

    @Test
    public void loginGetsATokenThenAnswersFromIt() throws Exception {
        WeChatApp weChat = initWithWeChat();
        assertFalse(api.isLogined());
        WeChatLoginResult result = login(weChat, ERR_OK);
        // A retCode of 1 means success here; the other tests use 2 for a cancel and 0 for a
        // failure.
        assertEquals(1, result.getRetCode());
        assertEquals("player-1", result.getWeChatLoginAccessTokenResult().openid);
        assertTrue(api.isLogined());
        assertSame(result, api.getLoginResult());

        AtomicReference<WeChatLoginResult> cached = new AtomicReference<>();
        // No await: the second login answers at once with the stored result. The access_token
        // count staying at 1 shows no second exchange was made.
        api.login(cached::set);
        assertSame(result, cached.get());
        assertEquals(1, (int) servers.requests.get("/sns/oauth2/access_token"));
    }

    @Test
    public void anExpiredTokenIsRefreshed() throws Exception {
        WeChatApp weChat = initWithWeChat();
        // With expiresIn 0 the token is issued already expired, so isLogined is false right after
        // login. The next login must go through refresh_token without a new WeChat answer.
        servers.expiresIn = 0;
        String expired = login(weChat, ERR_OK).getWeChatLoginAccessTokenResult().accessToken;
        assertFalse(api.isLogined());
        AtomicReference<WeChatLoginResult> refreshed = new AtomicReference<>();
        api.login(refreshed::set);
        assertEquals(1, await(refreshed::get).getRetCode());
        assertNotEquals(expired, refreshed.get().getWeChatLoginAccessTokenResult().accessToken);
        assertEquals(1, (int) servers.requests.get("/sns/oauth2/refresh_token"));
    }

    @Test
    public void loginFailures() throws Exception {
        WeChatApp weChat = initWithWeChat();
        WeChatLoginResult cancelled = login(weChat, ERR_USER_CANCEL);
        // ERR_USER_CANCEL gives retCode 2.
        assertEquals(2, cancelled.getRetCode());
        assertEquals("授权登录取消", cancelled.getReason());

        // The server now expects new-secret for wxgame while the api still holds game-secret from
        // init. The code exchange therefore gets errcode 40029.
        servers.addApp(PACKAGE, "wxgame", "new-secret");
        assertEquals("登录微信失败，原因ERR_SERVER", login(weChat, ERR_OK).getReason());

        // A second login is started before the first is answered. Answering the first request
        // afterwards is expected to fail with retCode 0.
        AtomicReference<WeChatLoginResult> result = new AtomicReference<>();
        api.login(result::set);
        Bundle stale = weChat.nextRequest();
        api.login(result::set);
        weChat.nextRequest();
        weChat.answer(stale, ERR_OK, "player-1");
        assertEquals(0, result.get().getRetCode());
        assertEquals("授权登录失败", result.get().getReason());
    }

    @Test
    public void refusedBeforeInitAndWithoutWeChat() throws Exception {
        // Before init both calls answer synchronously, so no await is needed.
        AtomicReference<WeChatLoginResult> login = new AtomicReference<>();
        AtomicReference<WeChatShareResult> share = new AtomicReference<>();
        api.login(login::set);
        api.shareText("Title", "Hello", WXSceneSession, share::set);
        assertEquals("登录微信失败，尚未初始化完成，请稍后再试！", login.get().getReason());
        assertEquals("微信分享失败，尚未初始化完成，请稍后再试！", share.get().getReason());

        // init succeeds, but WeChatApp was never installed, so both calls are expected to report
        // that WeChat is missing.
        servers.addApp(PACKAGE, "wxgame", "game-secret");
        assertTrue(init(activity));
        api.login(login::set);
        api.shareText("Title", "Hello", WXSceneSession, share::set);
        assertEquals("微信登录授权失败，尚未安装微信！", login.get().getReason());
        assertEquals("微信尚未安装，无法分享！", share.get().getReason());
    }

    @Test
    public void updateUserInfoLogsInThenReadsTheProfile() throws Exception {
        WeChatApp weChat = initWithWeChat();
        AtomicReference<WeChatUserInfo> info = new AtomicReference<>();
        // Needs one WeChat answer for the login; the profile then comes from sns/userinfo, whose
        // nickname is "Player " plus the openid.
        api.updateUserInfo(info::set);
        weChat.answer(ERR_OK, "player-2");
        assertEquals("Player player-2", await(info::get).nickname);
        assertEquals(1, info.get().getRetCode());
        assertSame(info.get(), api.getUserInfo());
        assertEquals(api.getLoginResult().getWeChatLoginAccessTokenResult().accessToken, info.get().getToken());
    }

    @Test
    public void sharesReachWeChatWithTheirFields() throws Exception {
        WeChatApp weChat = initWithWeChat();
        // One 400x300 bitmap serves as both thumb and image in the shares below.
        Bitmap thumb = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        AtomicReference<WeChatShareResult> result = new AtomicReference<>();
        api.shareText("Title", "Hello", WXSceneSession, result::set);
        // answer returns the request's extras, and the SDK's Req(Bundle) constructor rebuilds the
        // message that WeChat received.
        WXMediaMessage text = new SendMessageToWX.Req(weChat.answer(ERR_OK, null)).message;
        assertEquals("Hello", ((WXTextObject) text.mediaObject).text);
        assertEquals(1, result.get().getRetCode());

        api.shareWebpage("https://game.example/", "Title", "Desc", WXSceneTimeline, thumb, result::set);
        // The cancel gives retCode 2 for a share as it does for login.
        SendMessageToWX.Req page = new SendMessageToWX.Req(weChat.answer(ERR_USER_CANCEL, null));
        assertEquals("https://game.example/", ((WXWebpageObject) page.message.mediaObject).webpageUrl);
        assertEquals(WXSceneTimeline, page.scene);
        assertEquals("Desc", page.message.description);
        assertEquals(2, result.get().getRetCode());

        api.shareImage("Title", "Desc", WXSceneSession, thumb, result::set);
        WXMediaMessage image = new SendMessageToWX.Req(weChat.answer(ERR_OK, null)).message;
        assertNotNull(((WXImageObject) image.mediaObject).imageData);
        // A non-empty thumbData shows that the thumb bitmap was encoded into the message.
        assertTrue(image.thumbData.length > 0);
        assertEquals(1, result.get().getRetCode());

        api.shareMiniProgram("https://game.example/", "gh_game", "pages/index", "Title", "Desc", WXSceneSession, thumb, result::set);
        WXMediaMessage mini = new SendMessageToWX.Req(weChat.answer(ERR_OK, null)).message;
        // The SDK marks the names as a mini program's: gh_game@app, pages/index.html
        assertTrue(((WXMiniProgramObject) mini.mediaObject).userName.startsWith("gh_game"));
        assertTrue(((WXMiniProgramObject) mini.mediaObject).path.startsWith("pages/index"));
        assertEquals("Title", mini.title);
    }

    @Test
    public void launchesAMiniProgram() throws Exception {
        WeChatApp weChat = initWithWeChat();
        api.launchWXMiniProgram("gh_game", "pages/level?id=3");
        // WeChatApp's provider records the selection args of each /launchWXMiniprogram query. The
        // appid, user name and path must all be among them.
        assertTrue(weChat.launches.get(0).containsAll(Arrays.asList("wxgame", "gh_game", "pages/level?id=3")));
    }

    @Test
    public void supportFollowsTheHostsEntryActivities() {
        // Uses the one-argument init without a callback or await. The support checks are expected
        // to answer right after it.
        api.init(activity);
        assertTrue(api.isSupportCommon());
        assertFalse(api.isSupportPay());
    }
}
