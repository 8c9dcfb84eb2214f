/*
 * Stand-in for the quiz backend (api.quiz.example), a sign-in and billing service that can't be
 * had here. It answers the calls that ApiClient makes, keeping accounts, tokens, orders and
 * memberships in memory. Orders stay unpaid: only POST payments/alipay/notify, this stand-in's
 * version of Alipay's payment notification, which only tests call, marks one paid and gives its
 * account the lifetime membership.
 *
 * Run: java stubs/server/QuizApiStub.java KEYSTORE.p12 PASSWORD [PORT]   (port 443 by default)
 * It stops when the process that started it ends.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class QuizApiStub {
    static final String PRODUCT = "/api/v1/products/oil-drilling-quiz-android/";
    static final String LIFETIME = "oil-lifetime";
    static final String LIFETIME_END = "2099-12-31T23:59:59Z";

    record Session(String phone, Instant expiresAt) {}
    record Order(String orderNo, String phone, String status) {}

    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    static final Map<String, Session> sessions = new ConcurrentHashMap<>();
    static final Map<String, Order> orders = new ConcurrentHashMap<>();
    static final Map<String, Boolean> lifetimeMembers = new ConcurrentHashMap<>();
    static final AtomicLong orderCounter = new AtomicLong(100000);

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(args[0])) {
            keyStore.load(input, args[1].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", QuizApiStub::handle);
        server.start();
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        System.out.println("quiz API stand-in on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("POST") && path.equals("/api/v1/payments/alipay/notify")) {
                notifyPaid(exchange, body);
                return;
            }
            if (method.equals("POST") && path.equals("/api/v1/auth/register")) {
                authenticate(exchange, body, true);
                return;
            }
            if (method.equals("POST") && path.equals("/api/v1/auth/login")) {
                authenticate(exchange, body, false);
                return;
            }
            String token = bearer(exchange);
            Session session = token == null ? null : sessions.get(token);
            if (session == null || session.expiresAt().isBefore(Instant.now())) {
                send(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            if (method.equals("POST") && path.equals("/api/v1/auth/logout")) {
                sessions.remove(token);
                send(exchange, 200, "{}");
            } else if (method.equals("GET") && path.equals(PRODUCT + "me")) {
                boolean active = lifetimeMembers.containsKey(session.phone());
                send(exchange, 200, "{\"user\":{\"account\":" + quote(session.phone())
                        + ",\"membership\":{\"active\":" + active
                        + ",\"planId\":" + (active ? quote(LIFETIME) : "null")
                        + ",\"planName\":" + (active ? quote("永久会员") : "null")
                        + ",\"expiresAt\":" + (active ? quote(LIFETIME_END) : "null") + "}}}");
            } else if (method.equals("POST") && path.equals(PRODUCT + "orders")) {
                if (!LIFETIME.equals(field(body, "planId"))) {
                    send(exchange, 400, "{\"error\":\"invalid_plan\",\"message\":\"套餐不存在\"}");
                } else if (!"alipay".equals(field(body, "method"))) {
                    send(exchange, 400, "{\"error\":\"unsupported_method\",\"message\":\"不支持的支付方式\"}");
                } else {
                    Order order = new Order("OQ" + orderCounter.incrementAndGet(), session.phone(), "pending");
                    orders.put(order.orderNo(), order);
                    send(exchange, 200, orderJson(order));
                }
            } else if (method.equals("GET") && path.startsWith(PRODUCT + "orders/")) {
                Order order = orders.get(path.substring((PRODUCT + "orders/").length()));
                if (order == null || !order.phone().equals(session.phone())) {
                    send(exchange, 404, "{\"error\":\"order_not_found\",\"message\":\"订单不存在\"}");
                } else {
                    send(exchange, 200, orderJson(order));
                }
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    static void authenticate(HttpExchange exchange, String body, boolean register) throws Exception {
        String phone = field(body, "account");
        String password = field(body, "password");
        if (phone == null || !phone.matches("1\\d{10}") || password == null || password.length() < 8) {
            send(exchange, 400, "{\"error\":\"invalid_credentials_format\",\"message\":\"手机号或密码格式不正确\"}");
            return;
        }
        if (register ? passwords.putIfAbsent(phone, password) != null : !password.equals(passwords.get(phone))) {
            send(exchange, register ? 409 : 401, register ? "{\"error\":\"account_exists\"}" : "{\"error\":\"invalid_credentials\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        Instant expiresAt = Instant.now().plus(Duration.ofDays(30));
        sessions.put(token, new Session(phone, expiresAt));
        send(exchange, 200, "{\"token\":" + quote(token) + ",\"expiresAt\":" + quote(expiresAt.toString()) + "}");
    }

    /** Form fields out_trade_no and trade_status, as Alipay's asynchronous notification sends them. */
    static void notifyPaid(HttpExchange exchange, String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) form.put(parts[0], URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        // Only out_trade_no and trade_status are read; the sign and sign_type fields that Alipay
        // sends with each asynchronous notification are neither required nor verified here.
        // Alipay's notification also carries total_amount and app_id, which are not compared with
        // the order.
        Order order = orders.get(String.valueOf(form.get("out_trade_no")));
        String status = form.get("trade_status");
        if (order == null || !("TRADE_SUCCESS".equals(status) || "TRADE_FINISHED".equals(status))) {
            sendText(exchange, "failure");
            return;
        }
        orders.put(order.orderNo(), new Order(order.orderNo(), order.phone(), "paid"));
        lifetimeMembers.put(order.phone(), true);
        sendText(exchange, "success");
    }

    static String orderJson(Order order) {
        // The order string holds only app_id, method and biz_content, whereas an Alipay app
        // payment order string also carries sign, sign_type, charset, timestamp and version; the
        // Alipay client checks the signature, but the PayTask in this document never reads
        // orderInfo.
        String alipayOrder = "app_id=stand-in&method=alipay.trade.app.pay&biz_content="
                + "{\"out_trade_no\":\"" + order.orderNo() + "\",\"total_amount\":\"21.00\",\"subject\":\"永久会员\"}";
        return "{\"order\":{\"orderNo\":" + quote(order.orderNo()) + ",\"planId\":" + quote(LIFETIME)
                + ",\"planName\":" + quote("永久会员") + ",\"method\":\"alipay\",\"amountFen\":2100,\"status\":"
                + quote(order.status()) + ",\"paymentUrl\":null,\"codeUrl\":null,\"alipayOrder\":"
                + quote(alipayOrder) + ",\"errorMessage\":null}}";
    }

    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** A string field of a flat JSON request body, as ApiClient writes it; null when absent. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String json) throws Exception {
        respond(exchange, status, "application/json; charset=utf-8", json);
    }

    static void sendText(HttpExchange exchange, String text) throws Exception {
        respond(exchange, 200, "text/plain; charset=utf-8", text);
    }

    static void respond(HttpExchange exchange, int status, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
