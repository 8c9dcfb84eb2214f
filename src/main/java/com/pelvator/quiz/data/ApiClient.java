/*
 * Exchanges JSON with one fixed HTTPS backend host for sign-in, membership lookup and payment
 * orders, and turns the replies into small value objects. Every call goes through trustedUrl,
 * which rejects any other scheme or host. It then goes through open, which sets timeouts, turns
 * off redirects and adds the bearer token from AccountStore when the call is authenticated.
 * request writes an optional size-capped JSON body, reads a size-capped reply and throws
 * ApiException with a display message for non-2xx statuses. fetchOrderQr skips request because its
 * reply is a PNG image, not JSON.
 */
package com.pelvator.quiz.data;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * The token is read from this store on every authenticated call, so a session saved after
     * construction is picked up without creating a new client.
     */
    private final AccountStore accountStore;

    public ApiClient(Context context) {
        accountStore = new AccountStore(context);
    }

    /**
     * The register flag picks the auth/register or auth/login endpoint. The session is returned,
     * not stored, so the caller has to save it, for example through
     * AccountStore.saveServerSession. expiresAt must be an ISO-8601 instant ending in Z, or
     * Instant.parse throws.
     */
    public AuthResult authenticate(String account, String password, boolean register) throws Exception {
        JSONObject body = new JSONObject().put("account", account).put("password", password);
        JSONObject response = request("auth/" + (register ? "register" : "login"), "POST", body, null, false);
        String token = response.getString("token");
        long expiresAt = Instant.parse(response.getString("expiresAt")).toEpochMilli();
        return new AuthResult(token, expiresAt);
    }

    public void logout() {
        try {
            // The call is authenticated, so when no live token is stored, open throws with status
            // 401 before any network traffic, and the catch below swallows that too.
            request("auth/logout", "POST", new JSONObject(), null, true);
        } catch (Exception ignored) {
            // Logout failures are ignored.
        }
    }

    public Membership fetchMembership() throws Exception {
        JSONObject response = request("products/oil-drilling-quiz-android/me", "GET", null, null, true);
        return new Membership(response.getJSONObject("user").getJSONObject("membership"));
    }

    public Order createOrder(String planId, String method) throws Exception {
        JSONObject body = new JSONObject().put("planId", planId).put("method", method);
        // A new random key is made on every createOrder call, so calling the method twice sends
        // two different keys.
        String idempotencyKey = "android-" + UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
        JSONObject response = request("products/oil-drilling-quiz-android/orders",
                "POST", body, idempotencyKey, true);
        return new Order(response.getJSONObject("order"));
    }

    public Order fetchOrder(String orderNo) throws Exception {
        JSONObject response = request("products/oil-drilling-quiz-android/orders/" + orderNo,
                "GET", null, null, true);
        return new Order(response.getJSONObject("order"));
    }

    public byte[] fetchOrderQr(String orderNo) throws Exception {
        HttpURLConnection connection = open(
                trustedUrl("https://api.quiz.example/api/v1/products/oil-drilling-quiz-android/orders/"
                        + orderNo + "/qrcode"),
                "GET",
                true);
        // Redirects are turned off in open, so a 3xx status arrives here and is reported like any
        // other non-200 status.
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new ApiException(status, "无法获取支付宝付款码");
        }
        String contentType = connection.getContentType();
        // The check is a prefix match after lower-casing. "IMAGE/PNG" passes, and so does
        // image/png followed by parameters, while a missing content type is rejected.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("image/png")) {
            throw new ApiException(status, "付款码格式不安全");
        }
        // Capped at 2 MiB, twice the limit that request applies to JSON replies.
        return readLimited(connection.getInputStream(), 2 * 1024 * 1024);
    }

    private JSONObject request(String endpoint, String method, JSONObject body,
                               String idempotencyKey, boolean authenticated) throws Exception {
        URL url = trustedUrl("https://api.quiz.example/api/v1/" + endpoint);
        HttpURLConnection connection = open(url, method, authenticated);
        if (idempotencyKey != null) {
            connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // A body over 64 KiB is refused before anything is written. Below, fixed-length
            // streaming sends the exact byte count up front instead of chunked encoding.
            if (bytes.length > 64 * 1024) {
                throw new ApiException(0, "请求内容过大");
            }
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }

        // getResponseCode completes the request and blocks until the status line arrives, within
        // the read timeout set in open.
        int status = connection.getResponseCode();
        // Because open does not follow redirects, any 3xx is turned into an error here rather than
        // read as a reply.
        if (status >= 300 && status < 400) {
            throw new ApiException(status, "服务器发生不安全跳转");
        }
        // Error replies come from the error stream, which can be null. readLimited turns null into
        // an empty array, and an empty body becomes an empty JSONObject instead of a parse error.
        InputStream input = status >= 200 && status < 300
                ? connection.getInputStream() : connection.getErrorStream();
        byte[] data = readLimited(input, 1024 * 1024);
        JSONObject result = data.length == 0 ? new JSONObject() : new JSONObject(
                new String(data, StandardCharsets.UTF_8));
        if (status < 200 || status >= 300) {
            // The message field wins over error, which wins over a generic text. A non-empty error
            // body that is not JSON throws from the JSONObject constructor above instead of
            // reaching this line.
            String message = result.optString("message", result.optString("error", "请求失败"));
            throw new ApiException(status, friendlyMessage(message, status));
        }
        return result;
    }

    private URL trustedUrl(String value) throws Exception {
        URL url = new URL(value);
        // Scheme and host are compared case-insensitively against the single fixed backend, and
        // anything else throws before a connection is opened.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"api.quiz.example".equalsIgnoreCase(url.getHost())) {
            throw new ApiException(0, "后台地址不安全");
        }
        return url;
    }

    private HttpURLConnection open(URL url, String method, boolean authenticated) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        // With redirect following off, a reply cannot send the request, or its Authorization
        // header, on to another URL.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json, image/png");
        connection.setRequestProperty("User-Agent", "PelvaTorQuizAndroid/1.2.7");
        // A missing or expired session fails here with status 401, the same code a server
        // rejection carries, so MembershipSync logs out in both cases.
        if (authenticated) {
            String token = accountStore.token();
            if (token.isEmpty()) {
                throw new ApiException(401, "请重新登录");
            }
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private static byte[] readLimited(InputStream input, int maximumBytes) throws Exception {
        if (input == null) {
            return new byte[0];
        }
        // Both streams are closed on exit, including when the size limit trips partway through.
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int count;
            while ((count = source.read(buffer)) != -1) {
                // The total is checked after each chunk is added. With the 1 MiB cap, a
                // 1,048,577-byte reply throws on the chunk that crosses 1,048,576, and nothing
                // from that chunk is kept.
                total += count;
                if (total > maximumBytes) {
                    throw new ApiException(0, "服务器响应过大");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static String nullable(JSONObject source, String key) {
        // isNull is true for both a missing key and a JSON null, so both become Java null here,
        // while any real value comes back as a string.
        return source.isNull(key) ? null : source.optString(key, null);
    }

    private static String friendlyMessage(String message, int status) {
        // Status checks come first, so a 401 always gets the login text whatever the server says.
        // The 409 and 429 texts also appear when only the message code matches, under any other
        // status.
        if (status == 401) {
            return "手机号或密码不正确，或登录已过期";
        }
        if (status == 409 || "account_exists".equals(message)) {
            return "该手机号已注册，请直接登录";
        }
        if (status == 429 || "too_many_requests".equals(message)) {
            return "操作过于频繁，请稍后重试";
        }
        if ("payments_not_enabled".equals(message)) {
            return "支付服务暂未启用";
        }
        if ("payment_create_failed".equals(message)) {
            return "创建支付订单失败";
        }
        // Any message code not handled above is shown to the user exactly as the server sent it.
        return message == null || message.isEmpty() ? "服务器请求失败" : message;
    }

    public static final class AuthResult {
        public final String token;
        public final long expiresAt;
        public AuthResult(String token, long expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    public static final class Order {
        public final String orderNo;
        public final String planId;
        public final String planName;
        public final String method;
        /**
         * The amount is in fen as an int, and a missing or non-numeric field reads as 0.
         */
        public final int amountFen;
        public final String status;
        public final String paymentUrl;
        public final String codeUrl;
        public final String alipayOrder;
        public final String errorMessage;

        Order(JSONObject source) {
            orderNo = source.optString("orderNo");
            planId = source.optString("planId");
            planName = source.optString("planName");
            method = source.optString("method");
            amountFen = source.optInt("amountFen");
            status = source.optString("status");
            paymentUrl = nullable(source, "paymentUrl");
            codeUrl = nullable(source, "codeUrl");
            alipayOrder = nullable(source, "alipayOrder");
            errorMessage = nullable(source, "errorMessage");
        }

        public boolean isPaid() { return "paid".equalsIgnoreCase(status); }
        /**
         * Any status not listed here counts as not terminal. That includes an empty status from a
         * missing field.
         */
        public boolean isTerminal() {
            return isPaid() || "closed".equalsIgnoreCase(status)
                    || "cancelled".equalsIgnoreCase(status)
                    || "expired".equalsIgnoreCase(status)
                    || "failed".equalsIgnoreCase(status)
                    || "payment_error".equalsIgnoreCase(status);
        }
    }

    public static final class Membership {
        public final boolean active;
        public final String planId;
        public final String planName;
        public final String expiresAt;

        Membership(JSONObject source) {
            // A missing active flag counts as inactive.
            active = source.optBoolean("active", false);
            planId = nullable(source, "planId");
            planName = nullable(source, "planName");
            expiresAt = nullable(source, "expiresAt");
        }
    }

    public static final class ApiException extends Exception {
        /**
         * 0 marks failures raised on the device, such as a rejected URL or an oversized body or
         * reply. 401 is also used when no token is stored.
         */
        public final int statusCode;
        public ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }
}
