// Stand-in for the SDKs' link to their cloud: a JSON-lines TCP connection to the stand-in cloud server (standin.CloudServer).
package standin;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request {"id":N,"op":...,...args}; reply {"re":N,"code":0|err,"desc":...,...data}; event {"ev":name,...fields}.
 * Connects at the first request to system properties cloud.host (127.0.0.1) and cloud.port (7900).
 * Every Reply and Listener call runs on the Android main thread; no connection or a closed link answers -1.
 */
public class CloudLink {
    public interface Listener {
        void onEvent(String name, JSONObject event);

        void onClosed();
    }

    public interface Reply {
        void onReply(int code, String desc, JSONObject reply);
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Reply> pending = new HashMap<>();
    private Socket socket;
    private OutputStream out;
    private boolean closed;
    private int nextId = 1;

    public CloudLink(Listener listener) {
        this.listener = listener;
    }

    public synchronized void request(String op, JSONObject args, Reply reply) {
        int id = nextId++;
        try {
            if (closed) {
                throw new IllegalStateException("link closed");
            }
            if (socket == null) {
                String host = System.getProperty("cloud.host", "127.0.0.1");
                int port = Integer.getInteger("cloud.port", 7900);
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), 3000);
                } catch (Exception e) {
                    throw new IllegalStateException("cannot connect to the cloud at " + host + ":" + port + ": " + e);
                }
                s.setTcpNoDelay(true);
                socket = s;
                out = s.getOutputStream();
                Thread t = new Thread(() -> readLoop(s), "CloudLink-reader");
                t.setDaemon(true);
                t.start();
            }
            JSONObject req = new JSONObject(args == null ? "{}" : args.toString()).put("id", id).put("op", op);
            if (reply != null) {
                pending.put(id, reply);
            }
            out.write((req + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            pending.remove(id);
            fail(reply, e instanceof IllegalStateException ? e.getMessage() : "send failed: " + e);
        }
    }

    /** Closes the socket; the server treats it as a dropped connection. */
    public void close() {
        Socket s;
        synchronized (this) {
            closed = true;
            s = socket;
        }
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception ignored) {
            // closed anyway
        }
    }

    private void readLoop(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject msg = new JSONObject(line);
                if (msg.has("re")) {
                    Reply r;
                    synchronized (this) {
                        r = pending.remove(msg.optInt("re"));
                    }
                    if (r != null) {
                        main.post(() -> r.onReply(msg.optInt("code", -1), msg.optString("desc"), msg));
                    }
                } else if (listener != null) {
                    main.post(() -> listener.onEvent(msg.optString("ev"), msg));
                }
            }
        } catch (Exception ignored) {
            // closed
        }
        close();
        Map<Integer, Reply> left;
        synchronized (this) {
            left = new HashMap<>(pending);
            pending.clear();
        }
        left.values().forEach(r -> fail(r, "link closed"));
        if (listener != null) {
            main.post(listener::onClosed);
        }
    }

    /** The strings of a JSON array on the wire, as both ends read them; null gives an empty list. */
    public static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }

    private void fail(Reply reply, String desc) {
        if (reply != null) {
            main.post(() -> {
                JSONObject o = new JSONObject();
                try {
                    o.put("code", -1).put("desc", desc);
                } catch (Exception ignored) {
                    // cannot happen
                }
                reply.onReply(-1, desc, o);
            });
        }
    }
}
