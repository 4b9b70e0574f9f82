// Stand-in for the authentication manager and the Insite server, which can't be had here: serves
// the endpoints AuthManagerAPI calls on a loopback port, checks each one-time code with the app's
// own otp.TOTP, holds the requests waiting per device and prints each registration and answer.
package stub;

import com.elratia.accessauthenticator.otp.TOTP;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AuthManagerStub {
    private static final String API = "/mfaauthmgr/api/v1";
    private static final String SYNC = "/insite/mfainsite/authentication_manager_setup/sync";

    private final Map<Integer, String> secrets = new HashMap<>();
    private final Map<Integer, List<JSONObject>> waiting = new HashMap<>();
    private final JSONArray managers = new JSONArray();
    private final List<String> log = new ArrayList<>();
    private final HttpServer server;

    /** Port 0 takes a free port. */
    public AuthManagerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public synchronized AuthManagerStub device(int id, String secret) {
        secrets.put(id, secret);
        waiting.put(id, new ArrayList<JSONObject>());
        return this;
    }

    public synchronized AuthManagerStub request(int deviceId, int aaUserId, String uuid, String message, int function) {
        try {
            waiting.get(deviceId).add(new JSONObject().put("aaUserId", aaUserId).put("uuid", uuid)
                    .put("parameter", message).put("function", function));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** A manager that Insite lists. */
    public synchronized AuthManagerStub manager(String address, int port, boolean useSsl, boolean primary) {
        try {
            managers.put(new JSONObject().put("address", address).put("port", port)
                    .put("useSsl", useSsl).put("primary", primary));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public AuthManagerStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized int waitingCount(int deviceId) {
        return waiting.get(deviceId).size();
    }

    /** Each registration and answer taken, as printed. */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String[] parts = path.split("/");
        int status = 200;
        JSONObject answer;
        try {
            synchronized (this) {
                if (method.equals("PUT") && path.startsWith(API + "/device/app/mobile/")) {
                    answer = register(Integer.parseInt(parts[parts.length - 1]), new JSONObject(body(exchange)));
                } else if (method.equals("GET") && path.startsWith(API + "/authentication-request/requests/")) {
                    answer = requests(Integer.parseInt(parts[parts.length - 2]), parts[parts.length - 1]);
                } else if (method.equals("POST") && path.equals(API + "/authentication-request/push")) {
                    answer = respond(new JSONObject(body(exchange)));
                } else if (method.equals("GET") && path.equals(SYNC)) {
                    answer = new JSONObject().put("responses", managers);
                } else {
                    status = 404;
                    answer = error("Not found: " + method + " " + path);
                }
            }
        } catch (RefusedException | JSONException | NumberFormatException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject register(int deviceId, JSONObject json) throws JSONException, RefusedException {
        checkCode(deviceId, json.getString("otp"));
        print("registered device " + deviceId + " push token " + json.getString("uuid"));
        return new JSONObject().put("status", "success");
    }

    private JSONObject requests(int deviceId, String otp) throws JSONException, RefusedException {
        checkCode(deviceId, otp);
        return new JSONObject().put("requests", new JSONArray(waiting.get(deviceId)));
    }

    private JSONObject respond(JSONObject json) throws JSONException, RefusedException {
        int deviceId = json.getInt("deviceId");
        String uuid = json.getString("uuid");
        String parameter = json.getString("parameter");
        boolean approved = !parameter.equals("reject");
        if (approved) {
            checkCode(deviceId, parameter);
        } else {
            secretOf(deviceId);
        }
        for (Iterator<JSONObject> i = waiting.get(deviceId).iterator(); i.hasNext(); ) {
            JSONObject request = i.next();
            if (request.getString("uuid").equals(uuid) && request.getInt("aaUserId") == json.getInt("aaUserId")) {
                i.remove();
                print("device " + deviceId + " uuid " + uuid + (approved ? " approved" : " rejected"));
                return new JSONObject().put("status", "success");
            }
        }
        throw new RefusedException("Unknown request " + uuid);
    }

    /** The current 30-second step's code, or the one just ended, which may cross the boundary in flight. */
    private void checkCode(int deviceId, String otp) throws RefusedException {
        String secret = secretOf(deviceId);
        long now = System.currentTimeMillis() / 1000L;
        if (!otp.equals(TOTP.generateTOTP(secret, now, 30L, 6))
                && !otp.equals(TOTP.generateTOTP(secret, now - 30L, 30L, 6))) {
            throw new RefusedException("Wrong one-time code for device " + deviceId);
        }
    }

    private String secretOf(int deviceId) throws RefusedException {
        String secret = secrets.get(deviceId);
        if (secret == null) {
            throw new RefusedException("Unknown device " + deviceId);
        }
        return secret;
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", String.valueOf(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(bytes);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static class RefusedException extends Exception {
        RefusedException(String message) {
            super(message);
        }
    }

    /**
     * Arguments: --port N, then any of --device ID:SECRET, --request DEVICE:AAUSERID:UUID:FUNCTION:MESSAGE
     * and --manager ADDRESS:PORT (a plain-HTTP manager that Insite lists).
     */
    public static void main(String[] args) throws IOException {
        int port = 0;
        for (int i = 0; i < args.length - 1; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        }
        AuthManagerStub stub = new AuthManagerStub(port);
        for (int i = 0; i < args.length - 1; i += 2) {
            String[] value = args[i + 1].split(":", 5);
            switch (args[i]) {
                case "--device":
                    stub.device(Integer.parseInt(value[0]), value[1]);
                    break;
                case "--request":
                    stub.request(Integer.parseInt(value[0]), Integer.parseInt(value[1]), value[2], value[4], Integer.parseInt(value[3]));
                    break;
                case "--manager":
                    stub.manager(value[0], Integer.parseInt(value[1]), false, stub.managers.length() == 0);
                    break;
            }
        }
        stub.start();
        System.out.println("authentication manager and Insite stand-in at " + stub.url());
    }
}
