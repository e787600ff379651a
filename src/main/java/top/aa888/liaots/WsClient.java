/*
 * Keeps one process-wide WebSocket connection to the chat push endpoint alive and passes
 * new-message pushes on to MsgPoller. start() opens the socket through connect(). The listener's
 * onOpen then authenticates with the stored user name, and onMessage keeps only new_msg actions.
 * onFailure and onClosed clear the current socket and call scheduleReconnect, which waits on a
 * background thread and reconnects while holding the instance lock. The started, manualClose and
 * webSocket fields are the shared state that lets stop() end the cycle and lets callbacks from
 * replaced sockets be ignored.
 */
package top.aa888.liaots;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

/**
 * WebSocket 推送客户端。
 *
 * 行为：
 *   - start() 建立连接，stop() 释放
 *   - 连接断开后指数退避重连（2s → 4s → ... 上限 30s）
 *   - 收到 new_msg 后交给 MsgPoller.notifyFromPush 处理
 *   - 用户名变化时调 updateUser，立刻重新发 auth
 */
public class WsClient {

    private static final String TAG = "WsClient";
    private static final String PREFS = "liaots_prefs";
    private static final String KEY_MY_NAME = "my_name";
    private static final String WS_URL = "wss://chat.example/ws";

    /**
     * Created lazily by getInstance and built from the application context, so the client is not
     * tied to any Activity.
     */
    private static WsClient instance;

    private final Context ctx;
    private final OkHttpClient client;
    private WebSocket webSocket;

    /**
     * started blocks a second start() while running; together with manualClose it tells
     * scheduleReconnect and its delayed thread whether a reconnect is still wanted.
     */
    private volatile boolean started = false;
    private volatile boolean manualClose = false;
    /**
     * Backoff base in ms, doubled before each wait, so waits run 2000, 4000, 8000, 16000, then
     * 30000 (32000 capped); onOpen resets it to 1000.
     */
    private int retryDelay = 1000;
    private long lastPing = 0;
    private String myName = "";

    private WsClient(Context context) {
        this.ctx = context;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)   // WebSocket 不需要 read timeout
                .pingInterval(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Seeds the name so the first onOpen can authenticate before any updateUser call; an empty
        // value means no auth is sent.
        myName = sp.getString(KEY_MY_NAME, "");
    }

    /**
     * Synchronized so concurrent first calls cannot build two clients with two sockets.
     */
    public static synchronized WsClient getInstance(Context context) {
        if (instance == null) {
            instance = new WsClient(context.getApplicationContext());
        }
        return instance;
    }

    /** 建立连接 */
    public synchronized void start() {
        // While running, start() does nothing; stop() must come first to connect from scratch.
        if (started) return;
        started = true;
        manualClose = false;
        connect();
    }

    /** 停止（释放 socket） */
    public synchronized void stop() {
        started = false;
        manualClose = true;
        if (webSocket != null) {
            try { webSocket.close(1000, "stop"); } catch (Exception ignored) {}
            // Clearing the field before the close handshake ends makes this socket's later
            // onClosed fail the identity check, so it does not reconnect.
            webSocket = null;
        }
    }

    /** 用户切换时调用 */
    public void updateUser(String name) {
        // null becomes empty, which sendAuth treats as no user; if the socket is not open yet,
        // onOpen sends auth with this name instead.
        this.myName = name == null ? "" : name;
        if (started && webSocket != null) {
            sendAuth();
        }
    }

    // ========================================================
    // 连接 / 重连
    // ========================================================

    private void connect() {
        try {
            Request req = new Request.Builder()
                    .url(WS_URL)
                    .build();
            // newWebSocket returns at once and the outcome arrives through WsListener, so only
            // synchronous errors reach the catch.
            webSocket = client.newWebSocket(req, new WsListener());
        } catch (Exception e) {
            Log.w(TAG, "connect failed: " + e.getMessage());
            scheduleReconnect();
        }
    }

    private void sendAuth() {
        // With no socket or no name nothing is sent, and the connection stays unauthenticated
        // until updateUser supplies a name.
        if (webSocket == null || myName.isEmpty()) return;
        try {
            JSONObject auth = new JSONObject();
            auth.put("action", "auth");
            auth.put("user", myName);
            webSocket.send(auth.toString());
            Log.i(TAG, "auth sent as " + myName);
        } catch (Exception e) {
            Log.w(TAG, "auth send failed: " + e.getMessage());
        }
    }

    private void scheduleReconnect() {
        // stop() sets both flags, so a failure reported after stop spawns no thread.
        if (!started || manualClose) return;
        // 退避
        retryDelay = Math.min(retryDelay * 2, 30_000);
        Log.i(TAG, "reconnect in " + retryDelay + "ms");
        // Sleeping on its own thread keeps OkHttp's callback thread free, and the lock is taken
        // only after the wait.
        new Thread(() -> {
            try { Thread.sleep(retryDelay); } catch (InterruptedException ignored) {}
            synchronized (WsClient.this) {
                // 已被 stop()，或 stop()+start() 后已有新连接：不再重连
                if (started && !manualClose && webSocket == null) {
                    Log.i(TAG, "reconnecting...");
                    connect();
                }
            }
        }).start();
    }

    // ========================================================
    // 收到推送
    // ========================================================

    private void onNewMessage(JSONObject msg) {
        try {
            String sender = msg.optString("username", "");
            String nick   = msg.optString("nickname", "");
            String text   = msg.optString("message", "");
            String subtype = msg.optString("subtype", "");
            // Missing fields fall back to empty strings and id 0 instead of throwing.
            int msgId = msg.optInt("id", 0);

            // 交给 MsgPoller：自己的消息也推进水位，但不通知
            MsgPoller.notifyFromPush(ctx, msgId, sender, nick, text, subtype);
            Log.i(TAG, "push received from " + sender + ": " + text);
        } catch (Exception e) {
            Log.w(TAG, "onNewMessage err: " + e.getMessage());
        }
    }

    // ========================================================
    // OkHttp WebSocket 回调
    // ========================================================

    private class WsListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            Log.i(TAG, "connected to " + WS_URL);
            // A good open resets the backoff, so the next drop again waits 2000 ms first.
            retryDelay = 1000;  // 重置退避
            sendAuth();
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            try {
                JSONObject msg = new JSONObject(text);
                String action = msg.optString("action", "");
                // Every action but new_msg is dropped; text that is not JSON lands in the catch
                // and is only logged.
                if (!"new_msg".equals(action)) return;
                onNewMessage(msg);
            } catch (Exception e) {
                Log.w(TAG, "parse msg err: " + e.getMessage());
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            Log.w(TAG, "ws failure: " + t.getMessage());
            // Takes the same lock as start, stop and the reconnect thread, so a socket replaced by
            // stop()+start() cannot clear the new one.
            synchronized (WsClient.this) {
                if (ws != webSocket) return;  // 旧连接的回调，不动当前连接
                webSocket = null;
            }
            scheduleReconnect();
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // 回应服务器的关闭帧，onClosed 才会到来并触发重连
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            Log.i(TAG, "ws closed: " + code + " " + reason);
            synchronized (WsClient.this) {
                if (ws != webSocket) return;  // 旧连接的回调，不动当前连接
                webSocket = null;
            }
            // A clean close also reconnects, so a close from the server is handled like a drop.
            scheduleReconnect();
        }
    }
}
