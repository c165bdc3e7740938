// Stand-in for the game's server (not to be had here): answers AppExt's paths on loopback from what each request carries.
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class GameServer {
    public static int version = 1;
    public static int forceUpdate = 0, configs;
    public static final List<String> reports = new Vector<>();
    private static HttpServer server;

    public static void start() throws IOException {
        if (server != null) return;
        String base = System.getProperty("fyhd.address");
        server = HttpServer.create(new InetSocketAddress(URI.create(base).getHost(), URI.create(base).getPort()), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = new HashMap<>();
            for (String pair : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                q.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            }
            byte[] body = path.startsWith("/file/") ? Files.readAllBytes(Paths.get(path.substring(6)))
                    : answer(base, path, q).replace('\'', '"').getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    private static String answer(String base, String path, Map<String, String> q) {
        String openId = q.getOrDefault("openid", ""), code = q.getOrDefault("code", ""), key = q.get("game_identify");
        switch (path) {
            case "/game/config":
                configs++;
                if (q.get("combine_channel_identify").isEmpty()) return "{'code':0}";
                return String.format("{'code':1,'data':{'version':%d,'apk_url':'%sfile/target/RES.apk','is_force_update':%d,'version_note':'version %1$d','watch':1,"
                        + "'ad_position':{'video':'%4$s_video','insert':'%4$s_insert','banner':'%4$s_banner','stream':'%4$s_stream'}}}", version, base, forceUpdate, key);
            case "/game/userinfo":
                if (!openId.startsWith("o_")) openId = code.isEmpty() || code.equals("null") ? "" : "o_" + code;
                return openId.isEmpty() ? "{'code':40029}" : String.format("{'code':1,'data':{'openid':'%s','photo':'%sphoto/%1$s.png','nickname':'player %1$s'}}", openId, base);
            case "/game/withdraw_show_list":
                return openId.startsWith("o_") ? "{'code':1,'data':[{'openid':'" + openId + "','money':0.3}]}" : "{'code':0}";
            case "/game/dividend":
                return "{'code':1,'data':{'game_identify':'" + key + "'}}";
            case "/game/push":
                return "{'code':1,'data':{'channel_identify':'" + q.get("channel_identify") + "'}}";
            case "/client/report":
                reports.add(q.get("event_name") + " " + q.get("event_params"));
                return "{'code':1}";
        }
        return "{'code':0}";
    }
}
