// Stand-in, for runs only, for two servers that these machines cannot reach: the config server that
// answers an app package's WeChat settings (getWxApp/v2), and WeChat's API server (sns/oauth2/access_token,
// sns/oauth2/refresh_token, sns/userinfo). One JDK HttpServer on 127.0.0.1 serves both, and https for
// their two hosts is pointed at it, so nothing leaves the machine.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class WeChatServers {
    private static final String CONFIG_HOST = "config.sdk-host.example";
    private static final String API_HOST = "api.weixin.qq.com";
    private static WeChatServers instance;

    private final HttpServer server;
    // app package -> the settings the config server answers for it
    private final Map<String, String> configs = new HashMap<>();
    // appid -> app secret
    private final Map<String, String> secrets = new HashMap<>();
    // authorisation code, refresh token or access token -> the appid and openid it was issued for
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String[]> refreshTokens = new HashMap<>();
    private final Map<String, String[]> accessTokens = new HashMap<>();
    /** Lifetime of the access tokens issued from now on, in seconds. */
    public int expiresIn = 7200;
    /** Requests served, by path. */
    public final Map<String, Integer> requests = new HashMap<>();

    private WeChatServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                if (!url.getHost().equals(CONFIG_HOST) && !url.getHost().equals(API_HOST)) {
                    throw new UnknownHostException(url.getHost());
                }
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    /** The servers, started on first use, holding no app. */
    public static synchronized WeChatServers start() throws IOException {
        if (instance == null) {
            instance = new WeChatServers();
        }
        synchronized (instance) {
            instance.configs.clear();
            instance.secrets.clear();
            instance.requests.clear();
            instance.expiresIn = 7200;
        }
        return instance;
    }

    /** Registers an app with WeChat, and its settings for its package with the config server. */
    public synchronized void addApp(String packageName, String appid, String secret) {
        secrets.put(appid, secret);
        configs.put(packageName, "<appid>" + appid + "</appid><mchid>mch-" + appid + "</mchid><apikey>key-" + appid
                + "</apikey><appsecret>" + secret + "</appsecret><notifyurl>https://" + CONFIG_HOST + "/notify</notifyurl>");
    }

    /** A one-time code for the WeChat user's openid in this app, as WeChat gives it on authorisation. */
    public synchronized String authorize(String appid, String openid) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{appid, openid});
        return code;
    }

    private synchronized String answer(String path, String rawQuery) {
        requests.merge(path, 1, Integer::sum);
        Map<String, String> query = parse(rawQuery);
        switch (path) {
            case "/getWxApp/v2":
                String params = new String(Base64.getDecoder().decode(query.get("value")), StandardCharsets.UTF_8);
                String config = configs.get(parse(params).get("package"));
                return config == null ? "<xml><resultCode>1</resultCode></xml>"
                        : "<xml><resultCode>0</resultCode>" + config + "</xml>";
            case "/sns/oauth2/access_token":
                String[] grant = codes.remove(query.get("code"));
                if (grant == null || !grant[0].equals(query.get("appid"))
                        || !query.get("secret").equals(secrets.get(grant[0]))) {
                    return error(40029, "invalid code");
                }
                return token(grant);
            case "/sns/oauth2/refresh_token":
                String[] refresh = refreshTokens.get(query.get("refresh_token"));
                return refresh == null || !refresh[0].equals(query.get("appid"))
                        ? error(40030, "invalid refresh_token") : token(refresh);
            case "/sns/userinfo":
                // Access tokens are never checked against expires_in here; WeChat refuses an
                // expired one with an error.
                String[] user = accessTokens.get(query.get("access_token"));
                if (user == null || !user[1].equals(query.get("openid"))) {
                    return error(40001, "invalid credential, access_token is invalid or not latest");
                }
                return "{\"openid\":\"" + user[1] + "\",\"nickname\":\"Player " + user[1] + "\",\"sex\":1,\"province\":\"Guangdong\","
                        + "\"city\":\"Shenzhen\",\"country\":\"CN\",\"headimgurl\":\"\",\"unionid\":\"u-" + user[1] + "\"}";
            default:
                return error(-1, "unknown api " + path);
        }
    }

    private String token(String[] grant) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, grant);
        refreshTokens.put(refresh, grant);
        return "{\"access_token\":\"" + access + "\",\"expires_in\":" + expiresIn + ",\"refresh_token\":\"" + refresh
                + "\",\"openid\":\"" + grant[1] + "\",\"scope\":\"snsapi_userinfo\"}";
    }

    private static String error(int code, String message) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + message + "\"}";
    }

    private static Map<String, String> parse(String pairs) {
        Map<String, String> map = new HashMap<>();
        for (String pair : pairs == null ? new String[0] : pairs.split("&")) {
            int at = pair.indexOf('=');
            map.put(at < 0 ? pair : pair.substring(0, at), at < 0 ? "" : pair.substring(at + 1));
        }
        return map;
    }
}
