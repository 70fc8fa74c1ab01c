/*
 * Stand-in for the app's web service, which cannot be had here: a small HTTP server on 127.0.0.1
 * with its own state, seeded from seed.json beside this file. It answers every endpoint that
 * ProxyService, UpdateManager (version.xml and the APK), UploadUtil and the image URLs call.
 *
 * SMS codes are printed instead of sent. ReLoginTel cannot read the RSA code that the app sends
 * (the real server holds the private key): it checks that the device is bound to that phone and
 * that a code is present. GET /Admin/PlaceCall?tel=..&room=.. places a call to the phone's bound
 * devices, as the real back office would.
 *
 * Run alone: mvn -q compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.args=8203
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs a loopback HTTP service whose state lives in the maps and lists below, filled from
 * seed.json at construction and changed by requests. The constructor loads the seed, binds the
 * socket and starts a daemon acceptor; each connection gets its own daemon thread that parses the
 * request, merges query and form fields, and calls handle under the instance lock, so handlers and
 * the public accessors never run at once. handle answers the open actions first (version, APK,
 * files, SMS code, binding, registration, relogin, calls), then demands a token from bind or
 * ReLoginTel for the rest. Replies are JSON envelopes from ok and error, plain strings or raw
 * bytes.
 */
public class StubServer {
    /**
     * Sent as Msg whenever the token parameter maps to no phone, including when no token is sent.
     */
    private static final String NOT_LOGGED_IN = "用户未登录";
    /**
     * 5 × 60 × 1000 = 300000 ms; sendCode adds it to the send time and codeValid compares the
     * current time against that expiry.
     */
    private static final long CODE_LIFETIME_MS = 5 * 60 * 1000;

    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    /**
     * Keyed by UniqID; register sets UniqID to the phone, so bind and register look users up by
     * phone.
     */
    private final Map<String, JSONObject> users = new HashMap<>();
    private final List<JSONObject> projects = new ArrayList<>();
    private final List<JSONObject> dispatches = new ArrayList<>();
    private final JSONArray systemConfig;
    private final JSONObject version;
    /**
     * Phone to {code, expiry in ms as decimal text}; a new send for the same phone replaces the
     * old code, and nothing here removes entries.
     */
    private final Map<String, String[]> codes = new HashMap<>();
    /**
     * Device id to phone: a device holds one phone, while one phone may be bound to several
     * devices.
     */
    private final Map<String, String> bindings = new HashMap<>();
    /**
     * Token to phone; entries are only added, so every issued token stays valid while the server
     * runs.
     */
    private final Map<String, String> tokens = new HashMap<>();
    /**
     * Lowercase hex MD5 to content, so storing the same bytes twice lands on one key.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * The latest DeviceOnLine report per device, overwritten on each report.
     */
    private final Map<String, JSONObject> online = new HashMap<>();
    private final List<JSONObject> appStates = new ArrayList<>();
    /**
     * Per-device FIFO of calls not yet fetched; GetCallPrj takes one per request.
     */
    private final Map<String, ArrayDeque<JSONObject>> calls = new HashMap<>();

    public StubServer(int port) throws IOException {
        JSONObject seed;
        // getResourceAsStream resolves seed.json relative to the stubserver package.
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            seed = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        for (Object user : seed.getJSONArray("users")) {
            users.put(((JSONObject) user).getString("UniqID"), (JSONObject) user);
        }
        for (Object project : seed.getJSONArray("projects")) {
            projects.add((JSONObject) project);
        }
        for (Object dispatch : seed.getJSONArray("dispatches")) {
            dispatches.add((JSONObject) dispatch);
        }
        // Seeded files go through storeFile, so their Files/<md5> URLs answer from the start.
        for (Object file : seed.getJSONArray("files")) {
            storeFile(Base64.getDecoder().decode(((JSONObject) file).getString("Base64")));
        }
        systemConfig = seed.getJSONArray("systemConfig");
        version = seed.getJSONObject("version");
        // Backlog 50, bound to the loopback address, so only this machine can connect.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stub-server");
        // A daemon thread does not keep the JVM alive; main blocks on its own thread for that.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        // Port from the first argument, 8203 when none is given.
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8203);
        System.out.println("Stand-in server at " + server.address());
        // A thread joining itself never returns, so main blocks forever while the daemon threads
        // serve.
        Thread.currentThread().join();
    }

    /** The address to put in the app's "address" setting; it ends in "/". */
    public String address() {
        // getLocalPort reports the bound port, so a server made with port 0 still gives the port
        // it really got.
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        // Closing the socket makes the pending accept throw, which ends acceptLoop.
        serverSocket.close();
    }

    // ---- what tests and the back office read or set ----

    public synchronized String smsCode(String tel) {
        // The latest code sent to that phone, even if expired; null when none was sent.
        String[] code = codes.get(tel);
        return code == null ? null : code[0];
    }

    public synchronized JSONObject user(String tel) {
        // Returns the stored object itself, so changes to it change what the server answers.
        return users.get(tel);
    }

    public synchronized JSONObject dispatch(String guid) {
        // Returns the stored dispatch itself, unlike the GetDispatch endpoint, which answers with
        // a copy.
        return findDispatch(guid);
    }

    public synchronized String boundTel(String deviceId) {
        return bindings.get(deviceId);
    }

    public synchronized JSONObject online(String deviceId) {
        return online.get(deviceId);
    }

    public synchronized int fileCount() {
        return files.size();
    }

    public synchronized List<JSONObject> appStates() {
        // A new list, so later AppState requests do not change it; the entries themselves are
        // shared.
        return new ArrayList<>(appStates);
    }

    public synchronized void setVersion(int newVersion) {
        // Read again on every version.xml request, so the next check sees the new number.
        version.put("version", newVersion);
    }

    /** Queues a call for every device bound to tel; each device's GetCallPrj hands it out once. */
    public synchronized JSONObject placeCall(String tel, String room) {
        // One object is put on every matching queue, so all those devices receive the same Guid,
        // RecordGuid and Room.
        JSONObject call = new JSONObject();
        call.put("Guid", UUID.randomUUID().toString());
        call.put("RecordGuid", UUID.randomUUID().toString());
        // A null or empty room falls back to "room_" plus the phone: tel 123 gives "room_123".
        call.put("Room", room == null || room.isEmpty() ? "room_" + tel : room);
        boolean placed = false;
        // Bindings map device to phone, so finding the phone's devices means scanning every entry.
        for (Map.Entry<String, String> binding : bindings.entrySet()) {
            if (binding.getValue().equals(tel)) {
                calls.computeIfAbsent(binding.getKey(), k -> new ArrayDeque<>()).add(call);
                placed = true;
            }
        }
        // Null when no device is bound to the phone; the PlaceCall endpoint turns that into an
        // error reply. handle already holds the lock, and Java monitors are reentrant, so calling
        // this synchronized method from there does not block.
        return placed ? call : null;
    }

    // ---- HTTP ----

    private void acceptLoop() {
        // Any IOException from accept, including the one stop causes by closing the socket, ends
        // the loop.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "stub-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        // One request per connection: the socket closes after a single reply, matching the
        // Connection: close header.
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time up to the blank line so that no body byte is consumed; the
            // body read below then starts at the right place.
            while (!endsWithBlankLine(head)) {
                int b = in.read();
                // End of stream before the headers end drops the connection with no reply.
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            // The app sends query strings as raw UTF-8 bytes.
            String[] lines = new String(head.toByteArray(), StandardCharsets.UTF_8).split("\r\n");
            // A request line without a space throws here; the catch at the end logs it and the
            // connection closes with no reply.
            String[] requestLine = lines[0].split(" ");
            int contentLength = 0;
            String contentType = "";
            for (String line : lines) {
                // Header names are matched case-insensitively.
                String lower = line.toLowerCase();
                if (lower.startsWith("content-length:")) {
                    // 15 is the length of "content-length:", so the rest is the number.
                    contentLength = Integer.parseInt(line.substring(15).trim());
                } else if (lower.startsWith("content-type:")) {
                    // 13 is the length of "content-type:".
                    contentType = line.substring(13).trim();
                }
            }
            byte[] body = new byte[contentLength];
            // read may return fewer bytes than asked, so it loops; an early end of stream leaves
            // the rest of body as zeros.
            for (int read = 0; read < contentLength; ) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String target = requestLine[1];
            int q = target.indexOf('?');
            // Leading slashes are stripped, so "//a/b?x=1" gives path "a/b".
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("^/+", "");
            Map<String, String> params = parseForm(q < 0 ? "" : target.substring(q + 1));
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                // Form fields from the body are put after the query ones, so on a duplicate key
                // the body value wins; multipart bodies are left to upload.
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            Object reply;
            byte[] bytes;
            // The lock covers handling and serializing, so the reply object cannot change while
            // its text is made.
            synchronized (this) {
                reply = handle(path, params, contentType, body);
                // Byte arrays go out as they are, null becomes a "Not Found" body, and anything
                // else goes through toString, which gives JSON text for JSONObject replies.
                bytes = reply instanceof byte[] ? (byte[]) reply
                        : reply == null ? "Not Found".getBytes(StandardCharsets.UTF_8) : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = s.getOutputStream();
            // Only String replies on paths ending in .xml are sent as XML; the quoted string from
            // FileAccessEx is sent as JSON.
            String type = reply instanceof byte[] ? "application/octet-stream" : reply instanceof String && path.endsWith(".xml")
                    ? "text/xml; charset=utf-8" : "application/json; charset=utf-8";
            // Content-Length counts the encoded bytes, not the characters, which matters for the
            // Chinese messages.
            out.write(((reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // After a failure no reply has been written, so the client sees only the connection
            // close.
            e.printStackTrace();
        }
    }

    private static boolean endsWithBlankLine(ByteArrayOutputStream head) {
        byte[] b = head.toByteArray();
        int n = b.length;
        // True once the last four bytes are CR LF CR LF, the end of an HTTP header block.
        return n >= 4 && b[n - 4] == '\r' && b[n - 3] == '\n' && b[n - 2] == '\r' && b[n - 1] == '\n';
    }

    /**
     * Query and form values arrive percent-encoded or raw (raw UTF-8 decodes to itself).
     */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new HashMap<>();
        // Empty text yields one empty pair, which the eq > 0 test skips along with pairs that lack
        // "=" or have an empty key; a repeated key keeps its last value.
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                String value = pair.substring(eq + 1);
                // Only values are decoded, and "+" becomes a space; a "%" not followed by two hex
                // digits throws, which serve logs.
                params.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    // ---- the service ----

    private Object handle(String path, Map<String, String> p, String contentType, byte[] body) {
        // The action is the last path segment: "x/y/GetTel" gives "GetTel", so only that segment
        // selects a handler.
        String action = path.substring(path.lastIndexOf('/') + 1);
        // Every path under Files/ goes to the Files case, where the last segment is the MD5 key:
        // "Files/abc" looks up "abc".
        switch (path.startsWith("Files/") ? "Files" : action) {
            case "version.xml":
                // Version number and name come from the seed or setVersion; the download URL
                // points back at this server's app.apk.
                return "<update><version>" + version.getIntValue("version") + "</version><name>" + version.getString("name")
                        + "</name><url>" + address() + "app.apk</url></update>";
            case "app.apk":
                // Not a package signed like the installed app, so the app's signature check refuses it.
                byte[] apk = new byte[64 * 1024];
                // New random bytes on every request.
                random.nextBytes(apk);
                return apk;
            case "Files":
                // An unknown MD5 gives null, which serve sends as 404.
                return files.get(action);
            case "FileAccessEx.ashx":
                // Answers the path for the given md5 whether or not such a file is stored.
                return "\"Files/" + p.get("md5") + "\"";
            case "UploadFile": {
                // UploadUtil sends a multipart file; ProxyService.UpLoadFile a form with base64Str.
                if (p.get("base64Str") == null) {
                    return upload(contentType, body);
                }
                JSONObject data = new JSONObject();
                // The MIME decoder skips line breaks inside the base64 text.
                data.put("MD5", storeFile(Base64.getMimeDecoder().decode(p.get("base64Str"))));
                return ok(data);
            }
            case "SendSMSMessage":
                return sendCode(p.get("tel"));
            case "BindingUser":
                return bind(p.get("deviceId"), p.get("tel"), p.get("code"));
            case "RegisteredUser":
                return register(p);
            case "GetTel":
                // An unbound device gets an empty string as Data.
                return ok(bindings.getOrDefault(p.get("deviceId"), ""));
            case "ReLoginTel":
                // Any non-empty code passes, as long as the device is bound to that tel.
                return p.get("tel") != null && p.get("tel").equals(bindings.get(p.get("deviceId")))
                        && p.get("code") != null && !p.get("code").isEmpty() ? ok(newToken(p.get("tel"))) : error("重新登录失败");
            // Needs no token, so any path ending in PlaceCall places a call.
            case "PlaceCall": {
                JSONObject call = placeCall(p.get("tel"), p.get("room"));
                return call == null ? error("该手机号未绑定设备") : ok(call);
            }
            default:
                break;
        }
        // Every action not answered above falls through to here, so an unknown action without a
        // valid token gets the not-logged-in error rather than 404.
        String tel = tokens.get(p.get("token"));
        if (tel == null) {
            return error(NOT_LOGGED_IN);
        }
        switch (action) {
            // String.valueOf in the check below keeps a missing tel from throwing, and an unbound
            // device's null never equals it; the token's own phone is not compared.
            case "UnbundlingUser":
                // Only a device bound to that phone can be unbound.
                if (!String.valueOf(p.get("tel")).equals(bindings.get(p.get("deviceId")))) {
                    return error("该设备未绑定此用户");
                }
                bindings.remove(p.get("deviceId"));
                return ok("");
            case "GetDataUserInfoEx": {
                // Looked up by the uniqID parameter, not by the token's phone.
                JSONObject user = users.get(p.get("uniqID"));
                return user == null ? error("未找到指定的用户信息，请注册") : ok(user);
            }
            case "EditDataUserInfo":
                return editUser(tel, JSON.parseObject(p.get("data")), p.get("userProjectJobMap"));
            case "SearchProjectInfoVideoList":
                // Missing or non-numeric page values become 0; a page size of 0 gives an empty
                // page.
                return searchProjects(p.get("keyWord"), p.get("projectTypeEx"), intParam(p, "pageIndex"), intParam(p, "pageSize"));
            case "SearchSystemConfigList": {
                JSONArray items = new JSONArray();
                for (Object item : systemConfig) {
                    // The match is a substring test on Sign, so an absent keyWord matches every
                    // item.
                    if (((JSONObject) item).getString("Sign").contains(p.getOrDefault("keyWord", ""))) {
                        items.add(item);
                    }
                }
                return ok(items(items));
            }
            case "DeviceOnLine": {
                JSONObject report = new JSONObject();
                report.put("Tel", p.get("tel"));
                report.put("LatLong", p.get("latLong"));
                report.put("Time", System.currentTimeMillis());
                // Time is the server clock in milliseconds; each report replaces the device's last
                // one.
                online.put(p.get("deviceId"), report);
                return ok("");
            }
            case "SearchDispatchs": {
                JSONArray items = new JSONArray();
                for (JSONObject dispatch : dispatches) {
                    // Only dispatches owned by the token's phone are listed, each cut down to
                    // three fields.
                    if (tel.equals(dispatch.getString("Owner"))) {
                        JSONObject row = new JSONObject();
                        for (String key : new String[]{"Guid", "DispatchDate", "AuditStateVal"}) {
                            row.put(key, dispatch.get(key));
                        }
                        items.add(row);
                    }
                }
                return ok(items(items));
            }
            case "GetDispatch": {
                JSONObject dispatch = findDispatch(p.get("guid"));
                // A dispatch owned by another phone gets the same error as a missing one; the
                // reply is a copy made by re-parsing the stored JSON text.
                return dispatch == null || !tel.equals(dispatch.getString("Owner")) ? error("工单不存在")
                        : ok(JSON.parseObject(dispatch.toJSONString()));
            }
            case "SubmitDispatch":
                return submitDispatch(tel, JSON.parseObject(p.get("data")), p.get("action"));
            case "GetCallPrj": {
                ArrayDeque<JSONObject> waiting = calls.get(p.get("deviceId"));
                // Takes one call per request, oldest first; an empty string means nothing is
                // waiting, so each queued call reaches a device once.
                JSONObject call = waiting == null ? null : waiting.poll();
                return ok(call == null ? "" : call);
            }
            case "AppState": {
                JSONObject state = new JSONObject();
                state.put("Guid", p.get("guid"));
                state.put("RecordGuid", p.get("recordGuid"));
                // A missing or non-numeric state is recorded as 0.
                state.put("State", intParam(p, "state"));
                appStates.add(state);
                return ok("");
            }
            default:
                // An unknown action with a valid token gets null, which serve sends as 404.
                return null;
        }
    }

    private JSONObject sendCode(String tel) {
        if (tel == null || tel.isEmpty()) {
            return error("手机号不能为空");
        }
        // Six digits, zero-padded: a draw of 4217 gives "004217".
        String code = String.format("%06d", random.nextInt(1000000));
        // Replaces any earlier code for the phone, which then stops working.
        codes.put(tel, new String[]{code, String.valueOf(System.currentTimeMillis() + CODE_LIFETIME_MS)});
        // Printed to standard output in place of sending an SMS.
        System.out.println("[stub server] SMS to " + tel + ": 验证码 " + code);
        return ok("");
    }

    private boolean codeValid(String tel, String code) {
        String[] sent = codes.get(tel);
        // The code must match exactly and the current time must be before the stored expiry;
        // nothing removes a used code, so it works again until it expires.
        return sent != null && sent[0].equals(code) && System.currentTimeMillis() < Long.parseLong(sent[1]);
    }

    private JSONObject bind(String deviceId, String tel, String code) {
        // A missing tel fails here too, since no user is keyed by null.
        if (!users.containsKey(tel)) {
            return error("未找到指定的用户信息，请注册");
        }
        if (!codeValid(tel, code)) {
            return error("验证码错误或已过期");
        }
        // Binding a device again replaces the phone it held.
        bindings.put(deviceId, tel);
        return ok(newToken(tel));
    }

    private JSONObject register(Map<String, String> p) {
        String tel = p.get("tel");
        // A missing tel passes this check but then fails codeValid, since no code is stored for
        // null.
        if (users.containsKey(tel)) {
            return error("该手机号已注册");
        }
        if (!codeValid(tel, p.get("code"))) {
            return error("验证码错误或已过期");
        }
        JSONObject user = new JSONObject();
        // UniqID is the phone, so bind and GetDataUserInfoEx find this user by phone; Guid is "u"
        // plus the phone, e.g. "u123".
        user.put("UniqID", tel);
        user.put("Guid", "u" + tel);
        user.put("Name", p.get("name"));
        user.put("TypeCode", "1");
        user.put("UnitName", "");
        user.put("IDCard", "");
        user.put("HeadUrl", "");
        user.put("Job", "");
        user.put("ProjectInfoVideoList", items(new JSONArray()));
        user.put("UserProjectInfoList", items(new JSONArray()));
        users.put(tel, user);
        return ok(tel);
    }

    private JSONObject editUser(String tel, JSONObject data, String userProjectJobMap) {
        JSONObject user = null;
        // Any user whose Guid matches may be edited, and the last match wins; without a match,
        // including when no Guid is sent, the token's own user is edited.
        for (JSONObject candidate : users.values()) {
            if (candidate.getString("Guid").equals(data.getString("Guid"))) {
                user = candidate;
            }
        }
        if (user == null) {
            user = users.get(tel);
        }
        // Only these four fields change, and only when sent; an absent key keeps the old value.
        for (String key : new String[]{"Name", "IDCard", "HeadUrl", "Job"}) {
            if (data.getString(key) != null) {
                user.put(key, data.getString(key));
            }
        }
        JSONObject chosen = data.getJSONObject("ProjectInfoVideoList");
        if (chosen != null) {
            // Maps project Guid to job; an absent or empty map leaves every Job null.
            JSONObject jobs = userProjectJobMap == null || userProjectJobMap.isEmpty() ? new JSONObject() : JSON.parseObject(userProjectJobMap);
            JSONArray userProjects = new JSONArray();
            for (Object item : chosen.getJSONArray("_Items")) {
                JSONObject project = (JSONObject) item;
                JSONObject row = new JSONObject();
                row.put("ProjectVideoGuid", project.getString("Guid"));
                row.put("ProjectName", project.getString("ProjectName"));
                row.put("ProjectType", project.getString("ProjectType"));
                row.put("Job", jobs.getString(project.getString("Guid")));
                userProjects.add(row);
            }
            // The sent list is stored as is, and UserProjectInfoList is rebuilt from its items
            // with the chosen jobs.
            user.put("ProjectInfoVideoList", chosen);
            user.put("UserProjectInfoList", items(userProjects));
        }
        return ok("");
    }

    /**
     * "房建、市政(轨道交通)" matches the three types it names; "其他" matches every other type.
     * Pages start at 1; page 0 is the first page too.
     */
    private JSONObject searchProjects(String keyWord, String typeEx, int pageIndex, int pageSize) {
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject project : projects) {
            String type = project.getString("ProjectType");
            // Both tests use contains, so they match substrings: a project with an empty type
            // matches any non-null typeEx other than "其他", and "其他" never matches it; a null
            // typeEx matches nothing.
            boolean typeMatches = "其他".equals(typeEx) ? !"房建、市政(轨道交通)".contains(type) : typeEx != null && typeEx.contains(type);
            if (typeMatches && project.getString("ProjectName").contains(keyWord == null ? "" : keyWord)) {
                matches.add(project);
            }
        }
        // With 25 matches and page size 10, page 3 gives from = 20 and ends at min(30, 25) = 25,
        // so five items; page 4 gives from = min(30, 25) = 25, an empty page.
        int from = Math.min((Math.max(pageIndex, 1) - 1) * pageSize, matches.size());
        JSONObject page = items(new JSONArray(new ArrayList<Object>(matches.subList(from, Math.min(from + pageSize, matches.size())))));
        // _Total counts every match, not only those on this page.
        page.put("_Total", matches.size());
        return ok(page);
    }

    /** Replies arrive URL-encoded by the app; photos count once the server holds their MD5. */
    private JSONObject submitDispatch(String tel, JSONObject data, String action) {
        JSONObject dispatch = findDispatch(data.getString("Guid"));
        if (dispatch == null || !tel.equals(dispatch.getString("Owner"))) {
            return error("工单不存在");
        }
        // Each sent problem updates the stored problem with the same Guid; sent problems with no
        // match are ignored.
        for (Object sent : data.getJSONObject("DispatchProblems").getJSONArray("_Items")) {
            JSONObject sentProblem = (JSONObject) sent;
            for (Object stored : dispatch.getJSONObject("DispatchProblems").getJSONArray("_Items")) {
                JSONObject problem = (JSONObject) stored;
                if (problem.getString("Guid").equals(sentProblem.getString("Guid"))) {
                    String reply = sentProblem.getString("ProblemReply");
                    problem.put("ProblemReply", reply == null ? "" : URLDecoder.decode(reply, StandardCharsets.UTF_8));
                    JSONArray photos = new JSONArray();
                    for (Object photo : sentProblem.getJSONObject("ReplyPhoto").getJSONArray("_Items")) {
                        if (files.containsKey(((JSONObject) photo).getString("FileMd5"))) {
                            photos.add(photo);
                        }
                    }
                    // The filtered list replaces the stored photos as a whole, so photos not sent
                    // again are removed.
                    problem.put("ReplyPhoto", items(photos));
                }
            }
        }
        // The action parameter is stored as sent and is what SearchDispatchs and GetDispatch then
        // report.
        dispatch.put("AuditStateVal", action);
        return ok("");
    }

    private JSONObject upload(String contentType, byte[] body) {
        // 9 is the length of "boundary="; the delimiter in the body is that value with "--" in
        // front.
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets and the file
        // bytes can be copied from body by them.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        // Only the first part is kept: its content starts after the blank line that ends the
        // part's headers. With no blank line, indexOf gives -1 and start is 3, which the check
        // below rejects.
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        // The content ends at the CR LF that comes before the next delimiter.
        int end = text.indexOf("\r\n" + boundary, start);
        if (start < 4 || end < 0) {
            return error("没有文件");
        }
        byte[] content = new byte[end - start];
        System.arraycopy(body, start, content, 0, content.length);
        JSONObject data = new JSONObject();
        data.put("MD5", storeFile(content));
        return ok(data);
    }

    private String storeFile(byte[] content) {
        try {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                // %02x gives two lowercase hex digits per byte, 32 characters in all, the key form
                // that Files/ paths and FileMd5 checks use.
                md5.append(String.format("%02x", b));
            }
            files.put(md5.toString(), content);
            return md5.toString();
        } catch (Exception e) {
            // MD5 is an algorithm every Java platform must provide, so this wraps only the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private JSONObject findDispatch(String guid) {
        for (JSONObject dispatch : dispatches) {
            // First dispatch with that Guid; a null guid matches none.
            if (dispatch.getString("Guid").equals(guid)) {
                return dispatch;
            }
        }
        return null;
    }

    private String newToken(String tel) {
        // A new random token each time; earlier tokens for the same phone stay valid too.
        String token = UUID.randomUUID().toString();
        tokens.put(token, tel);
        return token;
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            // Integer.parseInt throws NumberFormatException, a RuntimeException, on null or
            // non-numeric text, so both give 0.
            return Integer.parseInt(p.get(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static JSONObject items(JSONArray items) {
        JSONObject list = new JSONObject();
        // Every list in a reply is wrapped in an object under "_Items".
        list.put("_Items", items);
        return list;
    }

    private static JSONObject ok(Object data) {
        JSONObject reply = new JSONObject();
        // ErrorCode 0 with an empty Msg; Data may be a string, an object or a list.
        reply.put("ErrorCode", 0);
        reply.put("Msg", "");
        reply.put("Data", data);
        return reply;
    }

    private static JSONObject error(String message) {
        JSONObject reply = new JSONObject();
        // ErrorCode 1, with the text under both Msg and Message and no Data.
        reply.put("ErrorCode", 1);
        reply.put("Msg", message);
        reply.put("Message", message);
        return reply;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until end of stream, whatever size each read returns.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
