/*
 * Stand-in for the chat server at chat.example, which can't be had here. It runs on okhttp3's
 * MockWebServer over HTTPS on 127.0.0.1:443 (the JVM's hosts file and trust store in stubs/ point
 * chat.example at it) and keeps the posted messages in memory:
 *   GET  /api.php?action=messages&last_id=N  the kept messages whose id is above N
 *   POST /api.php?action=send                stores a message and pushes it to every WebSocket
 *   /ws                                      WebSocket; takes the client's auth frames
 */
package chatserver;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer extends Dispatcher implements Closeable {

    /** The MockWebServer underneath; a test may give it another dispatcher. */
    public final MockWebServer server = new MockWebServer();
    /** Every text frame the WebSockets have received, in order. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** The WebSockets open now. */
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();

    private final List<JSONObject> messages = new ArrayList<>();

    public ChatServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server.useHttps(ssl.getSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /** Stores a message under the next id and pushes it to every open WebSocket; returns the id. */
    public synchronized int post(String username, String nickname, String type, String subtype,
                                 String message) throws Exception {
        int id = messages.size() + 1;
        JSONObject m = new JSONObject().put("id", id).put("type", type).put("username", username)
                .put("nickname", nickname).put("subtype", subtype).put("message", message);
        messages.add(m);
        String push = new JSONObject().put("action", "new_msg").put("id", id)
                .put("username", username).put("nickname", nickname)
                .put("message", message).put("subtype", subtype).toString();
        for (WebSocket ws : sockets) ws.send(push);
        return id;
    }

    /** Closes every open WebSocket, as a server going down for a restart would. */
    public void closeSockets() {
        for (WebSocket ws : sockets) ws.close(1001, "going away");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            if ("/ws".equals(url.encodedPath())) return new MockResponse().withWebSocketUpgrade(socketListener);
            if (!"/api.php".equals(url.encodedPath())) return new MockResponse().setResponseCode(404);
            String action = url.queryParameter("action");
            if ("messages".equals(action) && "GET".equals(request.getMethod())) {
                String lastId = url.queryParameter("last_id");
                return json(new JSONObject().put("success", true)
                        .put("messages", messagesAbove(lastId == null ? 0 : Integer.parseInt(lastId))));
            }
            if ("send".equals(action) && "POST".equals(request.getMethod())) {
                HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
                String username = form.queryParameter("username");
                String message = form.queryParameter("message");
                if (username == null || username.isEmpty() || message == null) {
                    return json(new JSONObject().put("success", false).put("error", "username and message are required"));
                }
                int id = post(username, orEmpty(form.queryParameter("nickname")),
                        orEmpty(form.queryParameter("type")), orEmpty(form.queryParameter("subtype")), message);
                return json(new JSONObject().put("success", true).put("id", id));
            }
            return json(new JSONObject().put("success", false).put("error", "unknown action"));
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(e.getMessage()));
        }
    }

    private synchronized JSONArray messagesAbove(int lastId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : messages) if (m.getInt("id") > lastId) out.put(m);
        return out;
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            sockets.add(ws);
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            received.add(text);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            sockets.remove(ws);
            ws.close(code, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            sockets.remove(ws);
        }
    };

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
