/*
 * Stand-in for LeanCloud's REST service: an in-memory HTTP server on 127.0.0.1 that serves what
 * storage-core sends for TDSUser's calls (users by auth data, sessions, user updates, friend requests,
 * friends and finds). Every object, token and field comes from the requests it was sent.
 */
package com.tapsdk.bootstrap.stubs;

import cn.leancloud.LCException;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class LeanCloudServer {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final String USER = "_User";
    private static final String REQUEST = "_FriendshipRequest";
    private static final String FOLLOWEE = "_Followee";

    /** className -> objectId -> fields */
    private final Map<String, Map<String, Map<String, Object>>> classes = new HashMap<>();
    private final HttpServer server;

    public LeanCloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/1.1/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object response;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            Map<String, Object> body = Objects.requireNonNullElse(GSON.fromJson(reader, Map.class), new HashMap<>());
            Map<String, String> params = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : null == rawQuery ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", StandardCharsets.UTF_8));
            }
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring("/1.1/".length());
            String[] path = route.split("[ /]");
            if (route.equals("POST users")) {
                response = loginWithAuthData((Map<String, Object>) body.get("authData"));
            } else if (route.equals("GET users/me")) {
                response = find(USER, Map.of("sessionToken", String.valueOf(params.get("session_token")))).stream()
                        .findFirst().orElseThrow(() -> new ServiceError(400, LCException.USER_DOESNOT_EXIST, "Could not find user."));
            } else if (route.equals("POST users/friendshipRequests")) {
                Map<String, Object> request = new HashMap<>(body);
                request.put("status", "pending");
                response = save(REQUEST, request);
            } else if (route.startsWith("PUT users/friendshipRequests/")) {
                response = answer(get(REQUEST, path[3]), path[4], (Map<String, Object>) body.get("friendship"));
            } else if (route.equals("GET users/self/friends")) {
                response = Map.of("results", query(FOLLOWEE, params));
            } else if (route.startsWith("GET classes/")) {
                response = Map.of("results", query(path[2], params));
            } else if (route.startsWith("PUT classes/")) {
                // Any object is updated without checking a session token or ACL, which LeanCloud's
                // service requires for protected writes such as a user's own fields.
                response = update(get(path[2], path[3]), body);
            } else if (route.startsWith("DELETE classes/")) {
                table(path[2]).remove(path[3]);
                response = Map.of();
            } else {
                throw new ServiceError(404, 404, "Unknown route " + route);
            }
        } catch (ServiceError e) {
            status = e.status;
            response = Map.of("code", e.code, "error", e.getMessage());
        }
        byte[] bytes = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Logs in the user bound to this platform account, or signs a new one up. */
    private Map<String, Object> loginWithAuthData(Map<String, Object> authData) {
        String platform = authData.keySet().iterator().next();
        Map<String, Object> data = (Map<String, Object>) authData.get(platform);
        Object accountId = accountId(data);
        for (Map<String, Object> user : table(USER).values()) {
            Map<String, Object> bound = (Map<String, Object>) user.get("authData");
            if (null != accountId && null != bound && bound.get(platform) instanceof Map
                    && accountId.equals(accountId((Map<String, Object>) bound.get(platform)))) {
                bound.put(platform, data);
                return touch(user);
            }
        }
        Map<String, Object> user = new HashMap<>();
        user.put("username", UUID.randomUUID().toString().replace("-", ""));
        user.put("sessionToken", UUID.randomUUID().toString().replace("-", ""));
        user.put("shortId", UUID.randomUUID().toString().substring(0, 8));
        user.put("authData", new HashMap<>(authData));
        if ("taptap".equals(platform)) {
            user.put("nickname", data.get("name"));
            user.put("avatar", data.get("avatar"));
        }
        return save(USER, user);
    }

    private static Object accountId(Map<String, Object> data) {
        for (String key : new String[] {"openid", "uid", "id"}) {
            if (null != data.get(key)) {
                return data.get(key);
            }
        }
        return null;
    }

    /** Accepting makes each user the other's friend, each with the attributes given on their side. */
    private Map<String, Object> answer(Map<String, Object> request, String verb, Map<String, Object> attributes) {
        request.put("status", verb.equals("accept") ? "accepted" : "declined");
        if (verb.equals("accept")) {
            follow(request.get("user"), request.get("friend"), (Map<String, Object>) request.get("friendship"));
            follow(request.get("friend"), request.get("user"), attributes);
        }
        return touch(request);
    }

    private void follow(Object user, Object followee, Map<String, Object> attributes) {
        Map<String, Object> row = null == attributes ? new HashMap<>() : new HashMap<>(attributes);
        row.put("user", user);
        row.put("followee", followee);
        row.put("friendStatus", true);
        save(FOLLOWEE, row);
    }

    /** Sets each key of the body (a dotted key reaches into a map); {"__op":"Delete"} removes it. */
    private Map<String, Object> update(Map<String, Object> record, Map<String, Object> body) {
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            String[] keys = entry.getKey().split("\\.");
            Map<String, Object> target = record;
            for (int i = 0; i < keys.length - 1; i++) {
                target = (Map<String, Object>) target.computeIfAbsent(keys[i], key -> new HashMap<>());
            }
            Object value = entry.getValue();
            // Only the Delete operation is understood; other __op values such as Increment or Add
            // are stored as the raw map, while the service applies them.
            if (value instanceof Map && "Delete".equals(((Map<?, ?>) value).get("__op"))) {
                target.remove(keys[keys.length - 1]);
            } else {
                target.put(keys[keys.length - 1], value);
            }
        }
        return touch(record);
    }

    private List<Map<String, Object>> query(String className, Map<String, String> params) {
        // Only where, include and order are read; limit, skip and count are ignored, so every
        // match is returned, unlike the service, which applies them.
        Map<String, Object> where = params.containsKey("where") ? GSON.fromJson(params.get("where"), Map.class) : Map.of();
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> record : find(className, where)) {
            Map<String, Object> result = withoutSession(record);
            for (String key : params.getOrDefault("include", "").split(",")) {
                if (result.get(key) instanceof Map) {
                    Map<String, Object> pointer = (Map<String, Object>) result.get(key);
                    Map<String, Object> included = withoutSession(get((String) pointer.get("className"), (String) pointer.get("objectId")));
                    included.putAll(pointer);
                    result.put(key, included);
                }
            }
            results.add(result);
        }
        String order = params.get("order");
        if (null != order) {
            // Values are compared as strings and only one key is used, so numbers sort as text,
            // while the service compares typed values and accepts comma-separated keys.
            Comparator<Map<String, Object>> byKey = Comparator.comparing(r -> String.valueOf(r.get(order.replace("-", ""))));
            results.sort(order.startsWith("-") ? byKey.reversed() : byKey);
        }
        return results;
    }

    /** A copy for other users' eyes: a session token is only ever given to its own user. */
    private static Map<String, Object> withoutSession(Map<String, Object> record) {
        Map<String, Object> copy = new HashMap<>(record);
        copy.remove("sessionToken");
        return copy;
    }

    private List<Map<String, Object>> find(String className, Map<String, Object> where) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : table(className).values()) {
            if (matches(record, where)) {
                found.add(record);
            }
        }
        return found;
    }

    /** Equality (pointers by objectId), $in and $or. */
    private static boolean matches(Map<String, Object> record, Map<String, Object> where) {
        // Operators other than $in and $or, such as $gt or $exists, are compared as plain values
        // and so fail to match nearly any record, whereas the service evaluates them.
        for (Map.Entry<String, Object> condition : where.entrySet()) {
            Object wanted = condition.getValue();
            Object value = record.get(condition.getKey());
            boolean match;
            if (condition.getKey().equals("$or")) {
                match = ((List<Map<String, Object>>) wanted).stream().anyMatch(alternative -> matches(record, alternative));
            } else if (wanted instanceof Map && ((Map<?, ?>) wanted).containsKey("$in")) {
                match = ((List<?>) ((Map<?, ?>) wanted).get("$in")).contains(value);
            } else if (wanted instanceof Map && ((Map<?, ?>) wanted).containsKey("objectId")) {
                match = value instanceof Map && Objects.equals(((Map<?, ?>) wanted).get("objectId"), ((Map<?, ?>) value).get("objectId"));
            } else {
                match = Objects.equals(wanted, value);
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    private Map<String, Map<String, Object>> table(String className) {
        return classes.computeIfAbsent(className, name -> new LinkedHashMap<>());
    }

    private Map<String, Object> get(String className, String objectId) {
        Map<String, Object> record = table(className).get(objectId);
        if (null == record) {
            throw new ServiceError(404, LCException.OBJECT_NOT_FOUND, "Object not found.");
        }
        return record;
    }

    private Map<String, Object> save(String className, Map<String, Object> record) {
        String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        record.put("objectId", objectId);
        record.put("createdAt", now());
        table(className).put(objectId, record);
        return touch(record);
    }

    private static Map<String, Object> touch(Map<String, Object> record) {
        record.put("updatedAt", now());
        return record;
    }

    private static String now() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(ISO);
    }

    private static final class ServiceError extends RuntimeException {
        private final int status;
        private final int code;

        ServiceError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
