// Stand-in for the app's backend, which can't be had here. A small HTTP server on the loopback address
// that answers every call the app makes. Each body is computed from stubs/data.json (system property
// `backend.data` overrides the path) and from the in-memory state that earlier calls changed; a new
// BackendServer starts again from the data file.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final int PAGE_SIZE = 10;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final int port;
    private HttpServer server;
    private ExecutorService executor;
    private JsonObject db;
    private String lang;

    public BackendServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new BackendServer(port).start();
        System.out.println("Backend stand-in listening on http://localhost:" + port + "/");
    }

    public void start() {
        System.setProperty("java.awt.headless", "true");
        try {
            db = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/data.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
            for (String list : new String[]{"orders", "tickets"}) {
                for (JsonElement e : db.getAsJsonArray(list)) {
                    resolveDates(e.getAsJsonObject());
                    if (e.getAsJsonObject().has("replays"))
                        for (JsonElement r : e.getAsJsonObject().getAsJsonArray("replays")) resolveDates(r.getAsJsonObject());
                }
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The live state (data file plus every change made since start). */
    public JsonObject data() {
        return db;
    }

    // ---------------------------------------------------------------- HTTP

    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            p.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Object result;
            synchronized (this) {
                lang = "fr".equals(p.get("lang")) ? "fr" : "ar";
                result = route(ex.getRequestMethod(), ex.getRequestURI().getPath().split("/"), p);
            }
            if (result instanceof byte[]) {
                type = "image/png";
                body = (byte[]) result;
            } else {
                body = (result instanceof JsonElement ? GSON.toJson((JsonElement) result) : String.valueOf(result)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            body = f.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 400;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0)
                map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private Object route(String method, String[] path, Map<String, String> p) {
        String name = path.length > 1 ? path[1] : "";
        int id = path.length > 2 ? num(path[2]) : 0;
        switch (method + " " + name) {
            case "POST login": return login(p);
            case "GET user": { JsonObject u = auth(p); return userJson(u, p.get("token")); }
            case "POST user": return signUp(p);
            case "POST update_app_token": auth(p).addProperty("apptoken", p.get("apptoken")); return 1;

            case "GET category": return categories();
            case "GET family": return families(num(p.get("category")));
            case "GET brand": return named(db.getAsJsonArray("brands"));
            case "GET product": return products(p, num(p.get("family")), num(p.get("family")) > 0 ? 0 : num(p.get("category")), 0, null, false);
            case "GET filtred_products": return products(p, num(p.get("family")), num(p.get("category")), num(p.get("brand")), p.get("product_name"), false);
            case "GET offer_products": return products(p, 0, 0, 0, null, true);
            case "GET suggested_products": return suggested(p, id);
            case "GET wilaya": return named(db.getAsJsonArray("wilayas"));
            case "GET daira": return dairas(num(p.get("wilaya")));
            case "GET town": return towns(num(p.get("daira")));

            case "GET get_cart.php": return getCartPhp(p);
            case "GET cart": return cartProducts(auth(p));
            case "POST cart": return setCart(auth(p), num(p.get("product")), Integer.parseInt(p.get("amount")));
            case "GET product_amount": return amountOf(cart(auth(p)), num(p.get("product")));
            case "GET product_number": return cart(auth(p)).size();
            case "GET cart_total": return total(auth(p), num(p.get("town")), false, false);

            case "GET delivery_times": auth(p); return deliveryTimes(false);
            case "GET express_delivery_times": auth(p); return deliveryTimes(true);
            case "GET order_total": return total(auth(p), num(p.get("town")), "true".equals(p.get("express")), "true".equals(p.get("wallet_payment")));
            case "POST order": return placeOrder(auth(p), p);
            case "GET order": return id > 0 ? orderJson(order(auth(p), id)) : orders(auth(p), num(p.get("page")));
            case "DELETE order": return cancel(auth(p), id);
            case "GET order_products": return archive(order(auth(p), id));
            case "GET order_review": return review(order(auth(p), id));
            case "POST order_review": return sendReview(order(auth(p), id), p);
            case "POST copy_order": return copyOrder(auth(p), order(auth(p), id));

            case "GET ticket": return tickets(auth(p));
            case "PUT set_ticket_as_seen": return seen(auth(p), id);
            case "GET transaction": return transactions(auth(p));
            case "GET address": return addresses(auth(p));
            case "POST address": return addAddress(auth(p), p);

            case "GET image.php": return image(p);
            default: throw new Fail(404, "no such endpoint: " + method + " /" + name);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** Dates written "+N" / "-N" (optionally followed by a time) become N days from today. */
    private static void resolveDates(JsonObject o) {
        for (String key : new String[]{"date", "deleverdate"}) {
            if (o.has(key) && o.get(key).getAsString().matches("[+-]\\d+.*")) {
                String[] parts = o.get(key).getAsString().split(" ", 2);
                o.addProperty(key, LocalDate.now().plusDays(Integer.parseInt(parts[0].replace("+", ""))) + (parts.length > 1 ? " " + parts[1] : ""));
            }
        }
    }

    /** A value in the asked language: either a plain string or an {ar, fr} object. */
    private String loc(JsonElement e) {
        return e.isJsonObject() ? e.getAsJsonObject().get(lang).getAsString() : e.getAsString();
    }

    private JsonObject find(String list, int id) {
        for (JsonElement e : db.getAsJsonArray(list))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static List<JsonObject> where(JsonArray list, String key, int value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : list)
            if (value == 0 || e.getAsJsonObject().get(key).getAsInt() == value) out.add(e.getAsJsonObject());
        return out;
    }

    private static int nextId(JsonArray list) {
        int max = 0;
        for (JsonElement e : list) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, from.get(k));
        return o;
    }

    private JsonObject idName(JsonObject from) {
        JsonObject o = copy(from, "id");
        o.addProperty("name", loc(from.get("name")));
        return o;
    }

    private JsonArray named(Iterable<?> items) {
        JsonArray out = new JsonArray();
        for (Object e : items) out.add(idName((JsonObject) e));
        return out;
    }

    // ---------------------------------------------------------------- users

    private JsonObject userByName(String username) {
        for (JsonElement e : db.getAsJsonArray("users"))
            if (e.getAsJsonObject().get("username").getAsString().equals(username)) return e.getAsJsonObject();
        return null;
    }

    /** The user whose username and token were sent: 401 otherwise, 403 when blocked. */
    private JsonObject auth(Map<String, String> p) {
        JsonObject u = userByName(p.get("username"));
        if (u == null || !u.getAsJsonArray("tokens").contains(new JsonPrimitive(String.valueOf(p.get("token")))))
            throw new Fail(401, "not logged in");
        if (u.get("blocked").getAsBoolean()) throw new Fail(403, "blocked account");
        return u;
    }

    /** Credentials are optional on catalogue calls; when sent they must be right. */
    private JsonObject optionalUser(Map<String, String> p) {
        return p.containsKey("username") ? auth(p) : null;
    }

    private JsonObject userJson(JsonObject u, String token) {
        JsonObject o = copy(u, "name", "username", "phone", "gender", "birthday", "email");
        o.addProperty("token", token);
        o.add("town", townJson(find("towns", u.get("town").getAsInt())));
        return o;
    }

    private Object login(Map<String, String> p) {
        JsonObject u = userByName(p.get("username"));
        if (u == null || !u.get("password").getAsString().equals(p.get("password"))) throw new Fail(401, "wrong username or password");
        if (u.get("blocked").getAsBoolean()) throw new Fail(403, "blocked account");
        String token = UUID.randomUUID().toString().replace("-", "");
        u.getAsJsonArray("tokens").add(token);
        return userJson(u, token);
    }

    /** Sign-up answers "1" on success, or an error text longer than 7 characters (the app shows it). */
    private Object signUp(Map<String, String> p) {
        for (String k : new String[]{"name", "username", "password", "phone", "town", "gender"})
            if (p.get(k) == null || p.get(k).trim().isEmpty()) return "يرجى ملء كل الحقول / Veuillez remplir tous les champs";
        if (userByName(p.get("username").trim()) != null) return "اسم المستخدم مستعمل / Ce nom d'utilisateur est déjà pris";
        if (find("towns", num(p.get("town"))) == null) return "البلدية غير معروفة / Commune inconnue";
        JsonObject u = new JsonObject();
        u.addProperty("id", nextId(db.getAsJsonArray("users")));
        u.addProperty("username", p.get("username").trim());
        u.addProperty("password", p.get("password"));
        u.addProperty("name", p.get("name").trim());
        u.addProperty("phone", p.get("phone").trim());
        u.addProperty("gender", num(p.get("gender")));
        u.add("birthday", JsonNull.INSTANCE);
        u.add("email", JsonNull.INSTANCE);
        u.addProperty("town", num(p.get("town")));
        u.addProperty("blocked", false);
        u.add("tokens", new JsonArray());
        u.add("cart", new JsonObject());
        db.getAsJsonArray("users").add(u);
        return 1;
    }

    // ---------------------------------------------------------------- places

    private JsonObject dairaJson(JsonObject d) {
        JsonObject o = idName(d);
        o.add("wilaya", idName(find("wilayas", d.get("wilaya").getAsInt())));
        return o;
    }

    private JsonObject townJson(JsonObject t) {
        JsonObject o = copy(t, "id", "phone", "latitude", "longitude", "neLatitude", "neLongitude", "soLatitude", "soLongitude", "zoom");
        o.addProperty("name", loc(t.get("name")));
        o.add("daira", dairaJson(find("dairas", t.get("daira").getAsInt())));
        return o;
    }

    private JsonArray dairas(int wilaya) {
        JsonArray out = new JsonArray();
        for (JsonObject d : where(db.getAsJsonArray("dairas"), "wilaya", wilaya)) out.add(dairaJson(d));
        return out;
    }

    private JsonArray towns(int daira) {
        JsonArray out = new JsonArray();
        for (JsonObject t : where(db.getAsJsonArray("towns"), "daira", daira)) out.add(townJson(t));
        return out;
    }

    private JsonObject addressJson(JsonObject a) {
        JsonObject o = copy(a, "id", "address", "latitude", "longitude");
        o.add("town", townJson(find("towns", a.get("town").getAsInt())));
        return o;
    }

    private JsonArray addresses(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonObject a : where(db.getAsJsonArray("addresses"), "user", u.get("id").getAsInt())) out.add(addressJson(a));
        return out;
    }

    private JsonObject addAddress(JsonObject u, Map<String, String> p) {
        if (p.get("address") == null || p.get("address").trim().isEmpty() || find("towns", num(p.get("town"))) == null)
            throw new Fail(400, "address and a known town are needed");
        JsonObject a = new JsonObject();
        a.addProperty("id", nextId(db.getAsJsonArray("addresses")));
        a.add("user", u.get("id"));
        a.addProperty("address", p.get("address").trim());
        a.addProperty("town", num(p.get("town")));
        a.addProperty("latitude", Double.parseDouble(p.get("latitude")));
        a.addProperty("longitude", Double.parseDouble(p.get("longitude")));
        db.getAsJsonArray("addresses").add(a);
        return addressJson(a);
    }

    // ---------------------------------------------------------------- catalogue

    private static double effectivePrice(JsonObject pr) {
        return pr.get("newPrice").getAsDouble() != 0 ? pr.get("newPrice").getAsDouble() : pr.get("price").getAsDouble();
    }

    private JsonArray categories() {
        JsonArray out = new JsonArray();
        for (JsonElement pr : db.getAsJsonArray("products")) {
            if (pr.getAsJsonObject().get("newPrice").getAsDouble() != 0) {
                JsonObject offers = new JsonObject();
                offers.addProperty("id", 0);
                offers.addProperty("name", loc(db.get("offers")));
                out.add(offers);
                break;
            }
        }
        out.addAll(named(db.getAsJsonArray("categories")));
        return out;
    }

    private JsonArray families(int category) {
        return named(where(db.getAsJsonArray("families"), "category", category));
    }

    private JsonObject productJson(JsonObject pr, JsonObject cart) {
        JsonObject o = copy(pr, "id", "step", "minAmount", "stock", "price", "newPrice");
        o.addProperty("name", loc(pr.get("name")));
        o.addProperty("unit", loc(pr.get("unit")));
        o.addProperty("amount", cart == null ? 0 : amountOf(cart, pr.get("id").getAsInt()));
        JsonObject brand = find("brands", pr.get("brand").getAsInt());
        o.add("brand", brand == null ? JsonNull.INSTANCE : idName(brand));
        return o;
    }

    private int categoryOf(JsonObject pr) {
        return find("families", pr.get("family").getAsInt()).get("category").getAsInt();
    }

    /** Products matching every filter that is not 0 / null; each with the caller's cart amount when logged in. */
    private JsonArray products(Map<String, String> p, int family, int category, int brand, String name, boolean offersOnly) {
        JsonObject u = optionalUser(p);
        String needle = name == null || name.equals("null") ? "" : name.trim().toLowerCase();
        JsonArray out = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("products")) {
            JsonObject pr = e.getAsJsonObject();
            if ((family == 0 || pr.get("family").getAsInt() == family)
                    && (category == 0 || categoryOf(pr) == category)
                    && (brand == 0 || pr.get("brand").getAsInt() == brand)
                    && loc(pr.get("name")).toLowerCase().contains(needle)
                    && (!offersOnly || pr.get("newPrice").getAsDouble() != 0))
                out.add(productJson(pr, u == null ? null : cart(u)));
        }
        return out;
    }

    /** The other products of the same category. */
    private JsonArray suggested(Map<String, String> p, int id) {
        JsonObject u = optionalUser(p);
        JsonObject product = find("products", id);
        JsonArray out = new JsonArray();
        if (product == null) return out;
        for (JsonElement e : db.getAsJsonArray("products")) {
            JsonObject pr = e.getAsJsonObject();
            if (pr.get("id").getAsInt() != id && categoryOf(pr) == categoryOf(product))
                out.add(productJson(pr, u == null ? null : cart(u)));
        }
        return out;
    }

    // ---------------------------------------------------------------- cart

    /** The user's cart: product id -> amount in steps. */
    private static JsonObject cart(JsonObject u) {
        return u.getAsJsonObject("cart");
    }

    private static int amountOf(JsonObject cart, int product) {
        return cart.has(String.valueOf(product)) ? cart.get(String.valueOf(product)).getAsInt() : 0;
    }

    private int getCartPhp(Map<String, String> p) {
        JsonObject u = userByName(p.get("username"));
        return u == null ? 0 : amountOf(cart(u), num(p.get("product_id")));
    }

    private int setCart(JsonObject u, int product, int amount) {
        if (find("products", product) == null) throw new Fail(404, "unknown product");
        if (amount <= 0) cart(u).remove(String.valueOf(product));
        else cart(u).addProperty(String.valueOf(product), amount);
        return cart(u).size();
    }

    /** The cart's products; price is what the cart charges (the new price when there is one), as in order lines. */
    private JsonArray cartProducts(JsonObject u) {
        JsonArray out = new JsonArray();
        for (String id : cart(u).keySet()) {
            JsonObject pr = find("products", Integer.parseInt(id)), o = productJson(pr, cart(u));
            o.addProperty("price", effectivePrice(pr));
            o.addProperty("newPrice", 0.0);
            out.add(o);
        }
        return out;
    }

    private double cartPrice(JsonObject u) {
        double sum = 0;
        for (Map.Entry<String, JsonElement> e : cart(u).entrySet())
            sum += e.getValue().getAsInt() * effectivePrice(find("products", Integer.parseInt(e.getKey())));
        return round(sum);
    }

    private double balance(JsonObject u) {
        double sum = 0;
        for (JsonObject t : where(db.getAsJsonArray("transactions"), "user", u.get("id").getAsInt()))
            sum += ("1".equals(t.get("isDeposit").getAsString()) ? 1 : -1) * t.get("amount").getAsDouble();
        return round(sum);
    }

    private JsonObject townOrHome(JsonObject u, int town) {
        JsonObject t = find("towns", town);
        return t != null ? t : find("towns", u.get("town").getAsInt());
    }

    /** Cart price, delivery price of the town (express price when asked), and the wallet's share when asked. */
    private JsonObject total(JsonObject u, int town, boolean express, boolean wallet) {
        double price = cartPrice(u);
        double delivery = townOrHome(u, town).get(express ? "expressPrice" : "deliveryPrice").getAsDouble();
        double walletShare = wallet ? Math.max(0, Math.min(balance(u), price + delivery)) : 0;
        JsonObject o = new JsonObject();
        o.addProperty("totalPrice", price);
        o.addProperty("deliveryPrice", delivery);
        o.addProperty("walletPayment", walletShare);
        o.addProperty("cashPayment", round(price + delivery - walletShare));
        return o;
    }

    // ---------------------------------------------------------------- delivery and orders

    private int taken(String date, String time) {
        int n = 0;
        for (JsonElement e : db.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.get("state").getAsString().equals("3") && o.get("deleverdate").getAsString().equals(date) && o.get("delevertime").getAsString().equals(time)) n++;
        }
        return n;
    }

    /** Dates from tomorrow (express: today), each with its slots; reserved = 1 once a slot is full. */
    private JsonArray deliveryTimes(boolean express) {
        JsonArray out = new JsonArray();
        LocalDate first = LocalDate.now().plusDays(express ? 0 : 1);
        for (int d = 0; d < db.get(express ? "expressDays" : "days").getAsInt(); d++) {
            String date = first.plusDays(d).toString();
            JsonArray intervals = new JsonArray();
            for (JsonElement s : db.getAsJsonArray(express ? "expressSlots" : "slots")) {
                String time = s.getAsJsonObject().get("time").getAsString();
                JsonObject interval = new JsonObject();
                interval.addProperty("time", time);
                interval.addProperty("reserved", taken(date, time) >= s.getAsJsonObject().get("capacity").getAsInt() ? 1 : 0);
                intervals.add(interval);
            }
            JsonObject day = new JsonObject();
            day.addProperty("date", date);
            day.add("intervals", intervals);
            out.add(day);
        }
        return out;
    }

    private JsonObject order(JsonObject u, int id) {
        JsonObject o = find("orders", id);
        if (o == null || o.get("user").getAsInt() != u.get("id").getAsInt()) throw new Fail(404, "no such order");
        return o;
    }

    /** Goods total and extra are summed from the order's lines (extra is counted in units, like the app shows it). */
    private JsonObject orderJson(JsonObject o) {
        double total = 0, extra = 0;
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            total += l.get("amount").getAsInt() * l.get("price").getAsDouble();
            extra += l.get("extra").getAsDouble() * l.get("price").getAsDouble() / l.get("step").getAsDouble();
        }
        JsonObject out = copy(o, "id", "state", "dprice", "wallet", "date", "deleverdate", "delevertime");
        out.addProperty("total", round(total));
        out.addProperty("extra", round(extra));
        out.add("address", addressJson(find("addresses", o.get("address").getAsInt())));
        return out;
    }

    /** One page (10, newest first); an empty array past the last page. */
    private JsonArray orders(JsonObject u, int page) {
        List<JsonObject> mine = where(db.getAsJsonArray("orders"), "user", u.get("id").getAsInt());
        mine.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
        JsonArray out = new JsonArray();
        for (int i = (Math.max(page, 1) - 1) * PAGE_SIZE; i < Math.min(mine.size(), Math.max(page, 1) * PAGE_SIZE); i++)
            out.add(orderJson(mine.get(i)));
        return out;
    }

    private void addTransaction(JsonObject u, boolean deposit, double amount) {
        JsonObject t = new JsonObject();
        t.add("user", u.get("id"));
        t.addProperty("date", now("yyyy-MM-dd HH:mm"));
        t.addProperty("isDeposit", deposit ? "1" : "0");
        t.addProperty("amount", amount);
        db.getAsJsonArray("transactions").add(t);
    }

    /** Made from the cart, which it empties; takes the slot and records the wallet payment. */
    private JsonObject placeOrder(JsonObject u, Map<String, String> p) {
        JsonObject address = find("addresses", num(p.get("address")));
        if (address == null || address.get("user").getAsInt() != u.get("id").getAsInt()) throw new Fail(400, "unknown address");
        if (cart(u).size() == 0) throw new Fail(400, "the cart is empty");
        boolean express = "true".equals(p.get("express"));
        for (JsonElement s : db.getAsJsonArray(express ? "expressSlots" : "slots"))
            if (s.getAsJsonObject().get("time").getAsString().equals(p.get("delivertime"))
                    && taken(p.get("deliverdate"), p.get("delivertime")) >= s.getAsJsonObject().get("capacity").getAsInt())
                throw new Fail(409, "this delivery slot is full");
        JsonObject total = total(u, num(p.get("town")), express, "true".equals(p.get("wallet_payment")));
        JsonArray lines = new JsonArray();
        for (Map.Entry<String, JsonElement> e : cart(u).entrySet()) {
            JsonObject pr = find("products", Integer.parseInt(e.getKey()));
            JsonObject l = new JsonObject();
            l.add("product", pr.get("id"));
            l.addProperty("price", effectivePrice(pr));
            l.add("step", pr.get("step"));
            l.add("amount", e.getValue());
            l.addProperty("extra", 0.0);
            lines.add(l);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", nextId(db.getAsJsonArray("orders")));
        o.add("user", u.get("id"));
        o.add("address", address.get("id"));
        o.addProperty("state", "0");
        o.addProperty("date", now("yyyy-MM-dd HH:mm"));
        o.addProperty("deleverdate", p.get("deliverdate"));
        o.addProperty("delevertime", p.get("delivertime"));
        o.add("dprice", total.get("deliveryPrice"));
        o.add("wallet", total.get("walletPayment"));
        o.addProperty("express", express);
        o.addProperty("note", p.getOrDefault("note", ""));
        o.add("lines", lines);
        db.getAsJsonArray("orders").add(o);
        if (total.get("walletPayment").getAsDouble() > 0) addTransaction(u, false, total.get("walletPayment").getAsDouble());
        u.add("cart", new JsonObject());
        return orderJson(o);
    }

    /** Only a pending order (state 0) can be cancelled: it becomes 3 and its wallet payment is paid back. */
    private JsonObject cancel(JsonObject u, int id) {
        JsonObject o = order(u, id);
        if (!o.get("state").getAsString().equals("0")) throw new Fail(409, "only a pending order can be cancelled");
        o.addProperty("state", "3");
        if (o.get("wallet").getAsDouble() > 0) addTransaction(u, true, o.get("wallet").getAsDouble());
        return orderJson(o);
    }

    private JsonArray archive(JsonObject o) {
        JsonArray out = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("lines")) {
            JsonObject l = e.getAsJsonObject();
            JsonObject a = copy(l, "price", "step", "amount", "extra");
            a.add("product", productJson(find("products", l.get("product").getAsInt()), null));
            out.add(a);
        }
        return out;
    }

    private JsonObject review(JsonObject o) {
        if (!o.has("review")) throw new Fail(404, "not reviewed");
        return o.getAsJsonObject("review");
    }

    private JsonObject sendReview(JsonObject o, Map<String, String> p) {
        int rating = num(p.get("rating"));
        if (rating < 1 || rating > 5) throw new Fail(400, "rating must be 1 to 5");
        JsonObject r = new JsonObject();
        r.addProperty("rating", rating);
        r.addProperty("feedback", p.getOrDefault("feedback", ""));
        o.add("review", r);
        return r;
    }

    /** Puts the order's products back in the cart, each with the order's amount. */
    private int copyOrder(JsonObject u, JsonObject o) {
        for (JsonElement e : o.getAsJsonArray("lines"))
            cart(u).add(e.getAsJsonObject().get("product").getAsString(), e.getAsJsonObject().get("amount"));
        return cart(u).size();
    }

    // ---------------------------------------------------------------- support and wallet

    private JsonObject ticketJson(JsonObject t) {
        JsonObject o = copy(t, "id", "subject", "date", "state");
        o.addProperty("subject", loc(t.get("subject")));
        JsonArray replays = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("replays")) {
            JsonObject r = e.getAsJsonObject();
            JsonObject out = copy(r, "date", "seen");
            out.addProperty("message", loc(r.get("message")));
            out.add("ticket", t.get("id"));
            int user = r.get("user").getAsInt();
            out.add("user", user == 0 ? JsonNull.INSTANCE : userJson(find("users", user), null));
            replays.add(out);
        }
        o.add("replays", replays);
        return o;
    }

    private JsonArray tickets(JsonObject u) {
        List<JsonObject> mine = where(db.getAsJsonArray("tickets"), "user", u.get("id").getAsInt());
        mine.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
        JsonArray out = new JsonArray();
        for (JsonObject t : mine) out.add(ticketJson(t));
        return out;
    }

    /** Marks the system replies of the user's ticket as seen. */
    private JsonObject seen(JsonObject u, int id) {
        JsonObject t = find("tickets", id);
        if (t == null || t.get("user").getAsInt() != u.get("id").getAsInt()) throw new Fail(404, "no such ticket");
        for (JsonElement r : t.getAsJsonArray("replays"))
            if (r.getAsJsonObject().get("user").getAsInt() == 0) r.getAsJsonObject().addProperty("seen", 1);
        return ticketJson(t);
    }

    /** Newest first. */
    private JsonArray transactions(JsonObject u) {
        JsonArray out = new JsonArray();
        for (JsonObject t : where(db.getAsJsonArray("transactions"), "user", u.get("id").getAsInt()))
            out.add(copy(t, "date", "isDeposit", "amount"));
        JsonArray reversed = new JsonArray();
        for (int i = out.size() - 1; i >= 0; i--) reversed.add(out.get(i));
        return reversed;
    }

    // ---------------------------------------------------------------- images

    /** A PNG of the asked size in one solid colour that differs from product to product. */
    private byte[] image(Map<String, String> p) {
        int id = num(String.valueOf(p.get("src")).replaceAll("\\..*", ""));
        if (find("products", id) == null) throw new Fail(404, "no such image");
        BufferedImage img = new BufferedImage(num(p.get("width")), num(p.get("height")), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((id * 0.27f) % 1f, 0.55f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
