/*
 * STAND-IN for WeChat's sign-in service — not WeChat's.
 *
 * Answers the two GETs the app makes after the WeChat app hands it an authorization code:
 * https://api.weixin.qq.com/sns/oauth2/access_token (code -> access_token, openid) and
 * https://api.weixin.qq.com/sns/userinfo (access_token, openid -> nickname, headimgurl, sex).
 * A test plays the WeChat app: issueCode gives the code WeChat would hand over for one of its users;
 * down makes the service unreachable.
 * It listens on 443 where the hosts setting sends api.weixin.qq.com, started by StubServer.start().
 * Its certificate is stubs/server/wechat.p12, a self-signed certificate for api.weixin.qq.com made
 * once with
 *   keytool -genkeypair -alias api.weixin.qq.com -keyalg RSA -keysize 2048 -validity 36500
 *     -dname CN=api.weixin.qq.com -ext SAN=dns:api.weixin.qq.com -storetype PKCS12
 *     -keystore stubs/server/wechat.p12 -storepass stubwechat
 * The test JVM trusts it through -Djavax.net.ssl.trustStore=stubs/server/wechat.p12 (pom.xml, surefire's argLine).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeChatServer {
    static final String KEYSTORE = "wechat.p12";
    static final char[] PASSWORD = "stubwechat".toCharArray();

    /** While set, requests are dropped unanswered, as when the service can't be reached. */
    public static volatile boolean down;

    private static HttpsServer server;
    private static final Map<String, JSONObject> codes = new HashMap<>(), tokens = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private WeChatServer() {
    }

    static synchronized void start(File dir) throws Exception {
        if (server != null) {
            return;
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, KEYSTORE))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes set themselves up on their first engine; done here, before Robolectric's
        // sandbox puts Conscrypt first among the providers, which that set-up can't work with.
        ssl.createSSLEngine();
        HttpsServer s = bind(new InetSocketAddress(InetAddress.getByName("api.weixin.qq.com"), 443));
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/sns/", WeChatServer::handle);
        s.start();
        server = s;
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The code the WeChat app hands over when this WeChat user agrees to sign in; good for one exchange. */
    public static synchronized String issueCode(String openId, String nickname, String headImgUrl, int sex) {
        String code = token();
        try {
            codes.put(code, new JSONObject().put("openid", openId).put("nickname", nickname).put("headimgurl", headImgUrl).put("sex", sex));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return code;
    }

    private static HttpsServer bind(InetSocketAddress addr) throws IOException, InterruptedException {
        // A server of this class from another class loader is stopped along with StubServer's.
        for (int i = 0; ; i++) {
            try {
                return HttpsServer.create(addr, 0);
            } catch (BindException e) {
                if (i == 30) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (down) {
            ex.close();
            return;
        }
        JSONObject reply;
        try {
            Map<String, String> q = StubServer.query(ex.getRequestURI().getRawQuery());
            synchronized (WeChatServer.class) {
                reply = answer(ex.getRequestURI().getPath(), q);
            }
        } catch (JSONException e) {
            reply = new JSONObject();
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        ex.close();
    }

    private static JSONObject answer(String path, Map<String, String> q) throws JSONException {
        if (path.equals("/sns/oauth2/access_token")) {
            // The appid and secret parameters are never checked here, unlike WeChat, which rejects
            // a wrong pair.
            JSONObject user = "authorization_code".equals(q.get("grant_type")) ? codes.remove(String.valueOf(q.get("code"))) : null;
            if (user == null) return error(40029, "invalid code");
            String token = token();
            tokens.put(token, user);
            // Here the token never expires despite expires_in 7200, and the refresh token is not
            // kept, so it can't be used; WeChat honours both.
            return new JSONObject().put("access_token", token).put("expires_in", 7200).put("refresh_token", token())
                    .put("openid", user.getString("openid")).put("scope", "snsapi_userinfo");
        } else if (path.equals("/sns/userinfo")) {
            JSONObject user = tokens.get(String.valueOf(q.get("access_token")));
            if (user == null) return error(40001, "invalid credential, access_token is invalid or not latest");
            if (!user.getString("openid").equals(q.get("openid"))) return error(40003, "invalid openid");
            // Only the fields given to issueCode come back, while WeChat also sends fields such as
            // country and privilege.
            return new JSONObject(user.toString());
        }
        return error(-1, "system error");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }

    private static String token() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }
}
