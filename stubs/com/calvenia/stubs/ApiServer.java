/*
 * Stand-in for the app's API server (the backend behind every /api/... endpoint the app calls,
 * plus the server-config document, the /ping probe and the rule files). A small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) with in-memory state; every answer follows from the
 * request and that state. Started by the start command and by the tests; the app reaches it
 * through its server-address setting, never through an address written in the app.
 */
package com.calvenia.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The API server. {@link #start(int)} binds 127.0.0.1 (port 0 picks a free port),
 * {@link #url()} gives the base URL to put into the app's server-address setting, {@link #stop()}
 * ends it. Every answer is the app's envelope {"code","msg","data","time"}; code 0 is success.
 */
public final class ApiServer {

    /** Success. */
    public static final int CODE_OK = 0;
    /** Any other failure (bad input, unknown endpoint); the message says which. */
    public static final int CODE_FAILED = 1;
    /** The token header is missing or unknown; the app verifies the session again. */
    public static final int CODE_TOKEN_INVALID = 100;
    /** The token was logged out. */
    public static final int CODE_TOKEN_EXPIRED = 101;
    /** The app is older than a forced version; data is the announced version. */
    public static final int CODE_NEED_UPGRADE = 102;
    /** Wrong verification code (phone or e-mail). */
    public static final int CODE_WRONG_CODE = 103;
    /** Wrong account or password. */
    public static final int CODE_WRONG_PASSWORD = 104;
    /** Account, phone or e-mail already registered. */
    public static final int CODE_ALREADY_REGISTERED = 105;
    /** Not registered; data is {"token": ticket} for the follow-up register call. */
    public static final int CODE_NOT_REGISTERED = 107;
    /** The lottery is not running. */
    public static final int CODE_LOTTERY_NOT_DURING = 108;
    /** The user has already drawn the lottery. */
    public static final int CODE_LOTTERY_COMPLETED = 109;

    /** Prefix of the stand-in one-tap SDK's login token (the rest is the phone number). */
    private static final String DYPNS_TOKEN_PREFIX = "dypns-token.";

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** One route handler: returns the data of a success envelope or throws {@link Failure}. */
    private interface Handler {
        Object handle(Call call) throws Failure;
    }

    /** A failed answer: an envelope with a non-zero code. */
    private static final class Failure extends Exception {
        final int code;
        final Object data;

        Failure(int code, String msg, Object data) {
            super(msg);
            this.code = code;
            this.data = data;
        }

        Failure(int code, String msg) {
            this(code, msg, null);
        }
    }

    /** One user account. */
    private static final class User {
        long id;
        String account;
        String password;
        String phone;
        String email;
        boolean guest;
        String machineCode;
        String thirdKey;
        String inviteCode;
        long parentId;
        double balance;
        long vipExpireTime;
        long trafficTotal;
        long trafficUsed;
        boolean lotteryDrawn;
        /** Agent rebate ratios (fractions); a null rebate ratio means not an agent. */
        Float rebateRatio;
        Float firstRebateRatio;
        final List<Map<String, Object>> logs = new ArrayList<>();
        final List<Map<String, Object>> orders = new ArrayList<>();
        final List<Map<String, Object>> messages = new ArrayList<>();
    }

    /** One request: method, path, merged query/body parameters and headers. */
    private final class Call {
        final String method;
        final String path;
        final Map<String, Object> params;
        final Headers headers;

        Call(String method, String path, Map<String, Object> params, Headers headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        String param(String name) {
            Object value = params.get(name);
            if (value == null) {
                return null;
            }
            if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
                return String.valueOf(((Double) value).longValue());
            }
            return String.valueOf(value);
        }

        String require(String name) throws Failure {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new Failure(CODE_FAILED, "Missing parameter: " + name);
            }
            return value;
        }

        /** The logged-in user of this request's token header. */
        User user() throws Failure {
            String token = headers.getFirst("token");
            if (token != null && revokedTokens.contains(token)) {
                throw new Failure(CODE_TOKEN_EXPIRED, "Logged out, please log in again");
            }
            Long id = token == null ? null : tokens.get(token);
            if (id == null || !users.containsKey(id)) {
                throw new Failure(CODE_TOKEN_INVALID, "Please log in");
            }
            return users.get(id);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    // State; guarded by "this".
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final java.util.Set<String> revokedTokens = new java.util.HashSet<>();
    private final Map<String, String> phoneCodes = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    /** Register tickets handed out with code 107: ticket -> phone or third-party key. */
    private final Map<String, String> tickets = new HashMap<>();
    private final List<String> activatedMachines = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    /** Uploaded log files: name -> size in bytes. */
    private final Map<String, Integer> uploadedLogs = new LinkedHashMap<>();
    private long nextUserId = 10001;
    private long nextLogId = 1;
    private long nextMessageId = 1;
    private long nextOrderId = 1;
    private boolean lotteryRunning = true;
    private String popupNotice;
    /** Buy-VIP activity: plan product id -> desc; null while the activity is off. */
    private Map<Long, String> buyVipDescs;
    /** Invite activity: the product ids of the reward plans; null while the activity is off. */
    private List<Long> inviteTargets;
    /** Latest app version in the server config; 0 = never newer than the installed app. */
    private int latestVersionCode;
    private String latestVersionName = "1.0.0";
    private boolean latestVersionMust;
    /** Unused exchange (gift card) codes -> VIP days. */
    private final Map<String, Integer> exchangeCodes = new HashMap<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        registerRoutes();
    }

    /**
     * Starts a server on 127.0.0.1:{@code port} (0 = a free port).
     */
    public static ApiServer start(int port) throws IOException {
        ApiServer apiServer = new ApiServer(port);
        apiServer.server.start();
        return apiServer;
    }

    /** Stops the server at once. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The bound port. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Base URL, ending with "/": http://127.0.0.1:&lt;port&gt;/ */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** URL of the server-config document (the app's server-config URL list takes this). */
    public String serverConfigUrl() {
        return url() + "config/server.json";
    }

    /** Runs the server until the process ends: {@code ApiServer [port]}; prints its URL. */
    public static void main(String[] args) throws IOException {
        ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server " + apiServer.url() + " (server config "
                + apiServer.serverConfigUrl() + ")");
    }

    // ------------------------------------------------------------------ seeding for tests

    /**
     * Adds a registered user; returns its user id. Any of account/phone may be null.
     */
    public synchronized long addUser(String account, String phone, String password) {
        User user = newUser();
        user.account = account;
        user.phone = phone;
        user.password = password;
        return user.id;
    }

    /** The last code "sent" to this phone number by /api/base/phoneCode, or null. */
    public synchronized String phoneCode(String phone) {
        return phoneCodes.get(phone);
    }

    /** The last code "sent" to this e-mail address by /api/base/emailCode, or null. */
    public synchronized String emailCode(String email) {
        return emailCodes.get(email);
    }

    /** Adds an unread message for the user. */
    public synchronized void addMessage(long userId, String title, String content) {
        User user = users.get(userId);
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", nextMessageId++);
        message.put("title", title);
        message.put("content", content);
        message.put("create_time", System.currentTimeMillis());
        message.put("is_read", false);
        user.messages.add(0, message);
    }

    /** Adds a balance change (positive or negative) with its log entry. */
    public synchronized void addBalance(long userId, double amount, String desc) {
        addBalance(users.get(userId), amount, desc);
    }

    /** Adds an order of the user (status 0 unpaid, 1 paid), newest first in the order list. */
    public synchronized void addOrder(long userId, String planName, double amount, int status) {
        users.get(userId).orders.add(0, map("id", nextOrderId++, "plan_name", planName, "amount", amount,
                "create_time", System.currentTimeMillis(), "status", status));
    }

    /** Makes the server config announce this app version (an upgrade when newer than the app). */
    public synchronized void setLatestVersion(int versionCode, String versionName, boolean must) {
        latestVersionCode = versionCode;
        latestVersionName = versionName;
        latestVersionMust = must;
    }

    /** Adds a one-time exchange code worth {@code days} VIP days. */
    public synchronized void addExchangeCode(String code, int days) {
        exchangeCodes.put(code, days);
    }

    /** Makes the user an agent with a 30% first and 20% renewal rebate, or no agent. */
    public synchronized void setAgent(long userId, boolean agent) {
        setAgent(userId, agent ? 0.3f : null, agent ? 0.2f : null);
    }

    /**
     * Sets the user's agent rebate ratios (fractions): a first-purchase ratio null gives the
     * one-ratio agent, a rebate ratio null no agent.
     */
    public synchronized void setAgent(long userId, Float firstRebateRatio, Float rebateRatio) {
        users.get(userId).firstRebateRatio = firstRebateRatio;
        users.get(userId).rebateRatio = rebateRatio;
    }

    /** Switches the lottery on or off. */
    public synchronized void setLotteryRunning(boolean running) {
        lotteryRunning = running;
    }

    /** Adds a popup notice with this title to the notice list (null removes it). */
    public synchronized void setPopupNotice(String title) {
        popupNotice = title;
    }

    /** Turns the buy-VIP activity on with a desc per plan product id (null turns it off). */
    public synchronized void setBuyVipActivity(Map<Long, String> descs) {
        buyVipDescs = descs;
    }

    /** Turns the invite activity on with these reward plan product ids (null turns it off). */
    public synchronized void setInviteActivity(List<Long> targets) {
        inviteTargets = targets;
    }

    /** Uploaded log files so far: name -> size in bytes. */
    public synchronized Map<String, Integer> uploadedLogs() {
        return new LinkedHashMap<>(uploadedLogs);
    }

    /** Paths of the requests served so far, in order ("GET /api/base/config"). */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(exchange.getRequestBody());
            parseBody(body, exchange.getRequestHeaders().getFirst("Content-Type"), params);
            synchronized (this) {
                calls.add(method + " " + path);
            }
            if (path.equals("/config/server.json")) {
                // The server-config document is a plain JSON file, not an API envelope.
                respond(exchange, 200, "application/json", GSON.toJson(serverConfig()));
                return;
            }
            if (path.startsWith("/web/") && path.endsWith(".png")) {
                // Placeholder images (the home banners' covers), kept beside this class.
                try (InputStream image = ApiServer.class.getResourceAsStream(path.substring(1))) {
                    if (image != null) {
                        respond(exchange, 200, "image/png", readAll(image));
                        return;
                    }
                }
            }
            if (path.startsWith("/rules/")) {
                respond(exchange, 200, "text/plain", rule(path.substring("/rules/".length())));
                return;
            }
            Handler handler = routes.get(path);
            Object data;
            int code = CODE_OK;
            String msg = "success";
            synchronized (this) {
                String version = exchange.getRequestHeaders().getFirst("version");
                if (path.startsWith("/api/") && latestVersionMust && version != null
                        && Integer.parseInt(version) < latestVersionCode) {
                    handler = call -> {
                        throw new Failure(CODE_NEED_UPGRADE, "Please upgrade the app", androidVersion());
                    };
                }
            }
            if (handler == null) {
                code = CODE_FAILED;
                msg = "Not found: " + path;
                data = null;
            } else {
                try {
                    synchronized (this) {
                        data = handler.handle(new Call(method, path, params, exchange.getRequestHeaders()));
                    }
                } catch (Failure failure) {
                    code = failure.code;
                    msg = failure.getMessage();
                    data = failure.data;
                }
            }
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("code", code);
            envelope.put("msg", msg);
            envelope.put("data", data);
            envelope.put("time", System.currentTimeMillis());
            respond(exchange, 200, "application/json", GSON.toJson(envelope));
        } catch (RuntimeException e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, String text)
            throws IOException {
        respond(exchange, status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] bytes)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String raw, Map<String, Object> params) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void parseBody(byte[] body, String contentType, Map<String, Object> params) {
        if (body.length == 0) {
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JsonElement element = JsonParser.parseString(text);
            params.putAll(GSON.fromJson(element, Map.class));
        } else if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
            parseQuery(text, params);
        }
    }

    // ------------------------------------------------------------------ state helpers

    private User newUser() {
        User user = new User();
        user.id = nextUserId++;
        user.inviteCode = Long.toString(user.id * 7919L, 36).toUpperCase();
        user.trafficTotal = 10L * 1024 * 1024 * 1024;
        users.put(user.id, user);
        return user;
    }

    private String issueToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    private Map<String, Object> tokenData(User user) {
        return map("token", issueToken(user));
    }

    private String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    private String newTicket(String subject) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.put(ticket, subject);
        return ticket;
    }

    private User findBy(String field, String value) {
        if (value == null) {
            return null;
        }
        for (User user : users.values()) {
            String current;
            switch (field) {
                case "account":
                    current = user.account;
                    break;
                case "phone":
                    current = user.phone;
                    break;
                case "email":
                    current = user.email;
                    break;
                case "invite":
                    current = user.inviteCode;
                    break;
                default:
                    current = user.thirdKey;
                    break;
            }
            if (value.equals(current)) {
                return user;
            }
        }
        return null;
    }

    private void addBalance(User user, double amount, String desc) {
        user.balance += amount;
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("id", nextLogId++);
        log.put("desc", desc);
        log.put("amount", amount);
        log.put("create_time", System.currentTimeMillis());
        user.logs.add(0, log);
    }

    private void checkCode(Map<String, String> codes, String target, String code) throws Failure {
        String expected = codes.get(target);
        if (expected == null || !expected.equals(code)) {
            throw new Failure(CODE_WRONG_CODE, "Wrong verification code");
        }
        codes.remove(target);
    }

    /**
     * The user a registration makes, its invite code bound: the guest logged in with the
     * request's token (same user, VIP kept), else a new user. Its account name is "user" + id
     * unless the registration names one.
     */
    private User registrant(Call call) throws Failure {
        User guest = guest(call);
        long parentId = inviterId(call, guest);
        User user = guest != null ? guest : newUser();
        if (parentId != 0) {
            user.parentId = parentId;
        }
        user.guest = false;
        user.account = "user" + user.id;
        return user;
    }

    /** The guest logged in with the request's token, or null. */
    private User guest(Call call) {
        Long id = tokens.get(call.headers.getFirst("token"));
        return id != null && users.get(id).guest ? users.get(id) : null;
    }

    /**
     * The user id of the invite code's owner, 0 when none was given; an unknown code or the
     * user's own fails. Checked before anything is used up or created.
     */
    private long inviterId(Call call, User user) throws Failure {
        String invite = call.param("invite_code");
        if (invite == null || invite.isEmpty()) {
            return 0;
        }
        User parent = findBy("invite", invite);
        if (parent == null || parent == user) {
            throw new Failure(CODE_FAILED, "Invalid invite code");
        }
        return parent.id;
    }

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            result.put((String) keyValues[i], keyValues[i + 1]);
        }
        return result;
    }

    // ------------------------------------------------------------------ documents

    /** The announced app version, as the server config and an upgrade answer give it. */
    private Map<String, Object> androidVersion() {
        return map(
                "versionCode", latestVersionCode,
                "versionName", latestVersionName,
                "content", latestVersionCode > 0 ? "Version " + latestVersionName : "",
                "must", latestVersionMust,
                "url", url() + "download/app.apk");
    }

    private Map<String, Object> serverConfig() {
        Map<String, Object> data = map(
                "version", map("android", androidVersion()),
                "endpoints2", Collections.singletonList(serverConfigUrl()),
                "apiServers", Collections.singletonList(url()),
                "officialWebsite", url() + "web/index.html",
                "userAgreement", url() + "web/agreement.html",
                "privacyPolicy", url() + "web/privacy.html");
        return map("data", data);
    }

    private static String rule(String name) {
        return "# " + name + "\n";
    }

    private Map<String, Object> appConfig() {
        return map(
                "available_routes", java.util.Arrays.asList(0, 1),
                "billing_type", 0,
                "common_problem_url", url() + "web/faq.html",
                "is_guest_register", true,
                "is_account_login", true,
                "is_phone_code_login", true,
                "is_skip_third_register_invite", true,
                "is_invite_force", false);
    }

    private Map<String, Object> userInfo(User user) {
        return map(
                "user_id", user.id,
                "user_name", user.account != null ? user.account
                        : user.phone != null ? user.phone : "user" + user.id,
                "account", user.account,
                "is_guest", user.guest,
                "node_class", user.vipExpireTime > System.currentTimeMillis() ? 1 : 0,
                "set_password", user.password != null,
                "is_bind_parent", user.parentId != 0,
                "invite_code", user.inviteCode,
                "is_lifelong_vip", false,
                "expire_time_v2", user.vipExpireTime,
                "transfer_enable", user.trafficTotal,
                "u", user.trafficUsed / 4,
                "d", user.trafficUsed - user.trafficUsed / 4);
    }

    private static List<Map<String, Object>> plans() {
        List<Map<String, Object>> plans = new ArrayList<>();
        plans.add(map("product_id", 1L, "name", "Monthly", "price", 9.99, "days", 30));
        plans.add(map("product_id", 2L, "name", "Quarterly", "price", 24.99, "days", 90));
        plans.add(map("product_id", 3L, "name", "Yearly", "price", 79.99, "days", 365));
        return plans;
    }

    private static Map<String, Object> servers() {
        List<Map<String, Object>> labels = new ArrayList<>();
        labels.add(label("jp", "Japan", node("Tokyo 01", "jp-01"), node("Osaka 01", "jp-02")));
        labels.add(label("sg", "Singapore", node("Singapore 01", "sg-01")));
        labels.add(label("us", "United States", node("Los Angeles 01", "us-01"),
                node("New York 01", "us-02")));
        return map("labels", labels);
    }

    @SafeVarargs
    private static Map<String, Object> label(String code, String name, Map<String, Object>... nodes) {
        List<Map<String, Object>> filters = new ArrayList<>();
        filters.add(map("name", "All", "nodes", java.util.Arrays.asList(nodes)));
        return map("code", code, "name", name, "iconUrl", null, "filters", filters);
    }

    private static Map<String, Object> node(String name, String proxyName) {
        return map("name", name, "proxyName", proxyName);
    }

    // ------------------------------------------------------------------ routes

    private void registerRoutes() {
        routes.put("/ping", call -> map());
        routes.put("/api/ping", call -> map());

        // base
        routes.put("/api/base/config", call -> appConfig());
        routes.put("/api/base/test/config", call -> map());
        routes.put("/api/base/activate", call -> {
            String machine = call.headers.getFirst("machinecode");
            if (machine != null && !activatedMachines.contains(machine)) {
                activatedMachines.add(machine);
            }
            return map("activated", true);
        });
        routes.put("/api/base/uploadLog", call -> {
            String name = call.require("name");
            byte[] content;
            try {
                content = java.util.Base64.getDecoder().decode(call.require("content"));
            } catch (IllegalArgumentException e) {
                throw new Failure(CODE_FAILED, "Invalid content");
            }
            uploadedLogs.put(name, content.length);
            return map();
        });
        routes.put("/api/base/phoneCode", call -> {
            String phone = call.require("phone");
            String code = newCode();
            // The code is only stored, for phoneCode(phone) to read back; no message goes out to
            // the phone number.
            phoneCodes.put(phone, code);
            return map();
        });
        routes.put("/api/base/emailCode", call -> {
            String email = call.require("email");
            String code = newCode();
            // The code is only stored, for emailCode(email) to read back; no mail goes out to the
            // address.
            emailCodes.put(email, code);
            return map();
        });

        // passport: logins
        routes.put("/api/user/passport/loginByGuestV2", call -> {
            String machine = call.headers.getFirst("machinecode");
            User user = null;
            for (User candidate : users.values()) {
                if (candidate.guest && machine != null && machine.equals(candidate.machineCode)) {
                    user = candidate;
                }
            }
            if (user == null) {
                user = newUser();
                user.guest = true;
                user.account = "guest" + user.id;
                user.machineCode = machine;
            }
            return tokenData(user);
        });
        routes.put("/api/user/passport/loginByAccount", call -> {
            User user = findBy("account", call.require("account"));
            if (user == null || user.password == null
                    || !user.password.equals(call.require("password"))) {
                throw new Failure(CODE_WRONG_PASSWORD, "Wrong account or password");
            }
            return tokenData(user);
        });
        routes.put("/api/user/passport/loginByPhoneCode", call -> {
            String phone = call.require("phone");
            checkCode(phoneCodes, phone, call.require("code"));
            User user = findBy("phone", phone);
            if (user == null) {
                throw new Failure(CODE_NOT_REGISTERED, "Not registered",
                        map("token", newTicket("phone:" + phone)));
            }
            return tokenData(user);
        });
        routes.put("/api/user/passport/loginByGoogle", call -> thirdLogin("google:" + call.require("payload")));
        routes.put("/api/user/passport/loginByDypns", call -> {
            // The real backend asks the carrier for the number behind the one-tap token; the
            // stand-in SDK's token carries it after its prefix.
            String payload = call.require("payload");
            if (!payload.startsWith(DYPNS_TOKEN_PREFIX)
                    || payload.length() == DYPNS_TOKEN_PREFIX.length()) {
                throw new Failure(CODE_FAILED, "Invalid one-tap token");
            }
            String phone = payload.substring(DYPNS_TOKEN_PREFIX.length());
            User user = findBy("phone", phone);
            if (user == null) {
                throw new Failure(CODE_NOT_REGISTERED, "Not registered",
                        map("token", newTicket("dypns:" + phone)));
            }
            return tokenData(user);
        });

        // passport: registers
        routes.put("/api/user/passport/register", call -> {
            String account = call.require("account");
            String password = call.require("password");
            if (findBy("account", account) != null) {
                throw new Failure(CODE_ALREADY_REGISTERED, "Account already registered");
            }
            User user = registrant(call);
            user.account = account;
            user.password = password;
            return tokenData(user);
        });
        routes.put("/api/user/passport/registerByPhone", call -> {
            String phone = call.require("phone");
            inviterId(call, guest(call));
            checkCode(phoneCodes, phone, call.require("code"));
            if (findBy("phone", phone) != null) {
                throw new Failure(CODE_ALREADY_REGISTERED, "Phone already registered");
            }
            User user = registrant(call);
            user.phone = phone;
            user.password = call.param("password");
            return tokenData(user);
        });
        routes.put("/api/user/passport/registerByPhoneCode", call -> registerByTicket(call, "phone:"));
        routes.put("/api/user/passport/registerByGoogle", call -> registerByTicket(call, "google:"));
        routes.put("/api/user/passport/registerByDypns", call -> registerByTicket(call, "dypns:"));
        routes.put("/api/user/passport/quickLoginInfo", call -> {
            User user = call.user();
            return map("url", url() + "web/quick-login.html?token=" + issueToken(user));
        });
        routes.put("/api/user/passport/h5/credentials", call -> tokenData(call.user()));
        routes.put("/api/user/passport/logout", call -> {
            call.user();
            String token = call.headers.getFirst("token");
            tokens.remove(token);
            revokedTokens.add(token);
            return map();
        });

        // user
        routes.put("/api/user/info", call -> userInfo(call.user()));
        routes.put("/api/user/updatePassword", call -> {
            User user = call.user();
            String oldPassword = call.param("old_password");
            String newPassword = call.require("new_password");
            if (user.password != null && !user.password.equals(oldPassword)) {
                throw new Failure(CODE_WRONG_PASSWORD, "Wrong old password");
            }
            user.password = newPassword;
            return map();
        });
        routes.put("/api/user/setPassword", call -> {
            User user = call.user();
            String account = call.param("account");
            if (account != null && !account.isEmpty()) {
                User other = findBy("account", account);
                if (other != null && other != user) {
                    throw new Failure(CODE_ALREADY_REGISTERED, "Account already registered");
                }
                user.account = account;
            }
            user.password = call.require("password");
            user.guest = false;
            return map();
        });
        routes.put("/api/user/bindParent", call -> {
            User user = call.user();
            if (user.parentId != 0) {
                throw new Failure(CODE_FAILED, "Already bound");
            }
            call.require("invite_code");
            user.parentId = inviterId(call, user);
            return map();
        });
        routes.put("/api/user/account/balance", call -> map("balance", call.user().balance));
        routes.put("/api/user/account/logs", call -> {
            User user = call.user();
            String lastId = call.param("last_id");
            String numText = call.param("num");
            int num = numText == null ? 20 : Integer.parseInt(numText);
            List<Map<String, Object>> page = new ArrayList<>();
            boolean started = lastId == null;
            for (Map<String, Object> log : user.logs) {
                if (!started) {
                    started = String.valueOf(log.get("id")).equals(lastId);
                    continue;
                }
                if (page.size() < num) {
                    page.add(log);
                }
            }
            return map("list", page);
        });
        routes.put("/api/user/agent/info", call -> {
            User user = call.user();
            return map("rebate_ratio", user.rebateRatio, "first_rebate_ratio", user.firstRebateRatio);
        });
        routes.put("/api/user/agent/intro", call -> "Invite friends: you get a share of every"
                + " purchase they make, paid into your wallet.");
        routes.put("/api/user/message/unread", call -> {
            int unread = 0;
            for (Map<String, Object> message : call.user().messages) {
                if (!Boolean.TRUE.equals(message.get("is_read"))) {
                    unread++;
                }
            }
            return map("unread", unread);
        });
        routes.put("/api/user/message/list", call -> {
            User user = call.user();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> message : user.messages) {
                list.add(new LinkedHashMap<>(message));
                message.put("is_read", true);
            }
            return map("list", list);
        });

        // hall
        routes.put("/api/hall/notices", call -> {
            List<Map<String, Object>> notices = new ArrayList<>();
            notices.add(map("id", 1L, "popup", false, "title", "Welcome",
                    "content", "<p>Welcome to the service.</p>"));
            if (popupNotice != null) {
                notices.add(map("id", 2L, "popup", true, "title", popupNotice, "content", "<p>" + popupNotice + "</p>"));
            }
            return map("notices", notices);
        });
        routes.put("/api/hall/bannersV2", call -> {
            List<Map<String, Object>> banners = new ArrayList<>();
            banners.add(map("cover", url() + "web/banner1.png", "app", map("jump_path", "invite"),
                    "browser", null));
            banners.add(map("cover", url() + "web/banner2.png", "app", null, "browser",
                    map("jump_type", 0, "need_login", true, "jump_path", url() + "web/activity.html")));
            return map("banners", banners);
        });
        routes.put("/api/hall/activity/lottery/desc", call -> map("status", lotteryRunning,
                "desc", lotteryRunning ? "Draw once a day for free VIP days" : ""));
        routes.put("/api/hall/activity/lottery/start", call -> {
            User user = call.user();
            if (!lotteryRunning) {
                throw new Failure(CODE_LOTTERY_NOT_DURING, "The lottery is not running");
            }
            if (user.lotteryDrawn) {
                throw new Failure(CODE_LOTTERY_COMPLETED, "You have already drawn");
            }
            user.lotteryDrawn = true;
            long now = System.currentTimeMillis();
            user.vipExpireTime = Math.max(user.vipExpireTime, now) + 24L * 3600 * 1000;
            return map("desc", "1 VIP day");
        });
        routes.put("/api/hall/activity/buyVipActivity", call -> {
            List<Map<String, Object>> content = new ArrayList<>();
            if (buyVipDescs != null) {
                buyVipDescs.forEach((target, desc) -> content.add(map("target", target, "desc", desc)));
            }
            return map("status", buyVipDescs != null, "content", content);
        });
        routes.put("/api/hall/activity/inviteActivity", call -> {
            List<Map<String, Object>> content = new ArrayList<>();
            if (inviteTargets != null) {
                inviteTargets.forEach(target -> content.add(map("target", target)));
            }
            return map("status", inviteTargets != null, "content", content);
        });

        // shop
        routes.put("/api/trans/shop/plans", call -> map("plans", plans()));
        routes.put("/api/trans/shop/plansById", call -> {
            String ids = call.param("product_ids");
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> plan : plans()) {
                if (ids != null && ids.matches(".*\\b" + plan.get("product_id") + "\\b.*")) {
                    result.add(plan);
                }
            }
            return map("plans", result);
        });
        routes.put("/api/trans/order/list", call -> map("list", call.user().orders));
        routes.put("/api/trans/shop/card/exchangeInfo", call -> map("show_exchange", true));
        routes.put("/api/trans/shop/card/exchange", call -> {
            User user = call.user();
            Integer days = exchangeCodes.remove(call.require("code"));
            if (days == null) {
                throw new Failure(CODE_FAILED, "Invalid or used code");
            }
            long now = System.currentTimeMillis();
            user.vipExpireTime = Math.max(user.vipExpireTime, now) + days * 24L * 3600 * 1000;
            return map();
        });

        // servers
        routes.put("/api/user/servers", call -> servers());
    }

    /** Login with a third-party key: token, or 107 with a register ticket. */
    private Object thirdLogin(String key) throws Failure {
        User user = findBy("third", key);
        if (user == null) {
            throw new Failure(CODE_NOT_REGISTERED, "Not registered", map("token", newTicket(key)));
        }
        return tokenData(user);
    }

    /** Registers the subject of a 107 ticket ("token" param) whose kind has the given prefix. */
    private Object registerByTicket(Call call, String prefix) throws Failure {
        String subject = tickets.get(call.require("token"));
        if (subject == null || !subject.startsWith(prefix)) {
            throw new Failure(CODE_FAILED, "Invalid register ticket");
        }
        User user = registrant(call);
        if (prefix.equals("phone:") || prefix.equals("dypns:")) {
            user.phone = subject.substring(prefix.length());
        } else {
            user.thirdKey = subject;
        }
        tickets.remove(call.param("token"));
        return tokenData(user);
    }
}
