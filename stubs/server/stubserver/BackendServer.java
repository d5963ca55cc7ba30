// Stand-in for the app's backend server: HTTP on loopback, RC4-encrypted JSON API and small H5 pages, state in memory.
package stubserver;

import com.app.chonglangbao.utils.RC4;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    private static final Charset UTF8 = Charset.forName("UTF-8"), LATIN1 = Charset.forName("ISO-8859-1");
    private static final String KEY = "RC4_KEY_PLACEHOLDER";

    /** An issued data card (19-digit ICCID); tests may change its fields. Flux in bytes, end date yyyy-MM-dd. */
    public static class Card {
        public final String iccid;
        public long totalFlux, usedFlux;
        public String endDate, alias = "";
        public boolean needActive, needVerify, special;
        final int id;
        Long owner;
        String packageName = "";
        final List<Object[]> daily = new ArrayList<Object[]>();

        Card(int id, String iccid) {
            this.id = id;
            this.iccid = iccid;
        }
    }

    static class User {
        long id;
        String mobile = "", password = "", nickname = "", avatar = "", smallAvatar = "", birthday = "", gender = "",
                description = "", createdAt;
        int points;
        final Map<String, String> thirds = new LinkedHashMap<String, String>();
        final List<Object[]> pointLog = new ArrayList<Object[]>();
    }

    static class Order {
        int id;
        long user;
        String iccid;
        Map<String, Object> pkg;
        boolean paid;
    }

    static class Pay {
        long user;
        List<Order> orders = new ArrayList<Order>();
        int point = -1;
    }

    static class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Random random = new SecureRandom();
    private final Gson gson = new Gson();
    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<String, Long> sessions = new HashMap<String, Long>();
    private final Map<String, Long> identities = new HashMap<String, Long>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Card> cards = new LinkedHashMap<String, Card>();
    private final List<Map<String, Object>> packages = new ArrayList<Map<String, Object>>();
    private final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
    private final Map<String, Pay> pays = new HashMap<String, Pay>();
    private final List<Map<String, Object>> faq = new ArrayList<Map<String, Object>>();
    private final List<String> feedback = new ArrayList<String>();
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();
    private int nextId = 1, tipId, tipSeconds;

    /** Binds 127.0.0.1:port (0 = any free port); call start(). */
    public BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(executor);
        addPackage("0.5G 月包", 1, 0.5f, 5, "");
        addPackage("1G 月包", 1, 1, 10, "");
        addPackage("3G 月包", 1, 3, 25, "热销");
        addPackage("6G 季包", 3, 6, 50, "");
        addPackage("20G 年包", 12, 20, 150, "超值");
        for (String name : new String[]{"无法连接盒子", "流量不准确", "充值未到账", "其他问题"}) {
            faq.add(m("id", faq.size() + 1, "name", name));
        }
    }

    public BackendServer start() {
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- for tests ----

    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    public synchronized Card addCard(String iccid, long totalFlux, long usedFlux, String endDate) {
        Card c = new Card(nextId++, iccid);
        c.totalFlux = totalFlux;
        c.usedFlux = usedFlux;
        c.endDate = endDate;
        cards.put(iccid, c);
        return c;
    }

    /** One day's traffic of a card (day yyyy-MM-dd); it counts as used flux. */
    public synchronized void addDailyFlux(String iccid, String day, long bytes) {
        Card c = cards.get(iccid);
        c.daily.add(new Object[]{day, bytes});
        c.usedFlux += bytes;
    }

    /** The campaign /v1/tips/active answers (its page is /activity?id=); id 0 ends it. */
    public synchronized void setActiveTip(int id, int seconds) {
        tipId = id;
        tipSeconds = seconds;
    }

    /** What the payment provider's notice does: the orders of the pay token are paid, flux and points given. */
    public synchronized boolean markPaid(String payToken) {
        Pay pay = pays.get(payToken);
        if (pay == null || pay.point >= 0) {
            return false;
        }
        pay.point = 0;
        for (Order o : pay.orders) {
            if (o.paid) {
                continue;
            }
            o.paid = true;
            Card c = cards.get(o.iccid);
            c.totalFlux += (long) (((Number) o.pkg.get("flux")).doubleValue() * 1e9);
            c.packageName = (String) o.pkg.get("package_name");
            LocalDate from = LocalDate.now();
            try {
                LocalDate end = LocalDate.parse(c.endDate);
                from = end.isAfter(from) ? end : from;
            } catch (Exception e) {
                // no end date yet
            }
            c.endDate = from.plusMonths((Integer) o.pkg.get("time")).toString();
            pay.point += ((Number) o.pkg.get("price")).intValue();
        }
        User u = users.get(pay.user);
        u.points += pay.point;
        u.pointLog.add(new Object[]{pay.point, "充值流量", now()});
        return true;
    }

    /** A point record of a user (updatedAt yyyy-MM-ddTHH:mm:ss); the balance moves with it. */
    public synchronized void addPoints(String mobile, int point, String event, String updatedAt) {
        User u = byMobile(mobile);
        u.points += point;
        u.pointLog.add(new Object[]{point, event, updatedAt});
    }

    /** Feedback received, as "ids:content". */
    public synchronized List<String> feedback() {
        return new ArrayList<String>(feedback);
    }

    // ---- HTTP ----

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<String, String>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[][] file = new byte[1][];
            if (type != null && type.startsWith("multipart/")) {
                multipart(body, type, p, file);
            } else {
                form(new String(body, UTF8), p);
            }
            if (path.startsWith("/v1/")) {
                int status = 200;
                Object reply;
                try {
                    reply = api(path, p, file[0], "http://" + ex.getRequestHeaders().getFirst("Host"));
                } catch (Fail f) {
                    status = f.status;
                    reply = m("code", f.code, "message", f.getMessage());
                }
                send(ex, status, "application/octet-stream",
                        new RC4(KEY.getBytes("UTF-8")).decrypt(gson.toJson(reply).getBytes(UTF8)));
            } else if (path.equals("/pay/alipay/notify")) {
                // Only trade_status and out_trade_no are read; Alipay's notices also carry a sign
                // parameter, and it is not looked at here.
                boolean paid = "TRADE_SUCCESS".equals(p.get("trade_status")) && markPaid(p.get("out_trade_no"));
                send(ex, 200, "text/plain", (paid ? "success" : "fail").getBytes(UTF8));
            } else if (path.equals("/Service/welfare")) {
                boolean on = tipId > 0 && sessions.containsKey(p.get("userToken"));
                send(ex, 200, "application/json", gson.toJson(m("msg", on ? "success" : "none")).getBytes(UTF8));
            } else if (path.startsWith("/images/")) {
                byte[] image = images.get(path.substring(8).replace("_s", ""));
                send(ex, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
            } else {
                String html = page(path, p);
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8",
                        (html == null ? html("404", "<p>页面不存在</p>", "") : html).getBytes(UTF8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        } finally {
            ex.close();
        }
    }

    private Object api(String path, Map<String, String> p, byte[] file, String base) {
        User u;
        Card c;
        switch (path) {
            case "/v1/messages/send": {
                String mobile = p.get("mobile");
                check(mobile != null && mobile.matches("1\\d{10}"), 400, "手机号码格式错误");
                codes.put(mobile, String.format("%06d", random.nextInt(1000000)));
                return m();
            }
            case "/v1/messages/validate":
                code(p, false);
                return m();
            case "/v1/users/register":
                check(byMobile(p.get("mobile")) == null, 400, "手机号已注册");
                code(p, true);
                u = newUser();
                u.mobile = p.get("mobile");
                u.password = need(p, "password");
                return m("user", user(u));
            case "/v1/users/password/reset":
                u = byMobile(p.get("mobile"));
                check(u != null, 400, "无效参数");
                code(p, true);
                u.password = need(p, "new_password");
                return m();
            case "/v1/users/login":
                u = byMobile(p.get("mobile"));
                check(u != null && u.password.equals(p.get("password")), 400, "手机号或密码错误");
                return login(u, false);
            case "/v1/users/show":
                return user(session(p));
            case "/v1/users/update":
                u = session(p);
                String nickname = p.get("nickname");
                if (nickname != null && !nickname.isEmpty()) {
                    for (User o : users.values()) {
                        check(o == u || !nickname.equals(o.nickname), 21101, "昵称已存在");
                    }
                    u.nickname = nickname;
                }
                if (p.containsKey("avatar")) {
                    u.avatar = p.get("avatar");
                    u.smallAvatar = u.avatar.contains("/images/") ? u.avatar.replace(".jpg", "_s.jpg") : u.avatar;
                }
                u.description = p.containsKey("description") ? p.get("description") : u.description;
                u.birthday = p.containsKey("birthday") ? p.get("birthday") : u.birthday;
                u.gender = p.containsKey("gender") ? p.get("gender") : u.gender;
                return user(u);
            case "/v1/users/password/update":
                u = session(p);
                check(u.password.equals(p.get("old_password")), 400, "密码输入不一致");
                u.password = need(p, "new_password");
                return m();
            case "/v1/users/qq/callback":
                return third(p, "qq", need(p, "openid"));
            case "/v1/users/weixin/callback":
                return third(p, "weixin", need(p, "code"));
            case "/v1/users/weibo/callback":
                return third(p, "weibo", need(p, "uid"));
            case "/v1/users/bind": {
                u = session(p);
                String mobile = need(p, "mobile");
                code(p, true);
                User other = byMobile(mobile);
                if (other == null || other == u) {
                    u.mobile = mobile;
                    if (p.get("password") != null) {
                        u.password = p.get("password");
                    }
                    return m("user", user(u), "session", m("session_id", p.get("access_token"), "user_id", u.id));
                }
                // the number has an account already: the third-party sign-ins move to it
                final long from = u.id, to = other.id;
                identities.replaceAll((k, v) -> v == from ? to : v);
                other.thirds.putAll(u.thirds);
                u.thirds.clear();
                return login(other, false);
            }
            case "/v1/users/third": {
                u = session(p);
                List<Object> binds = new ArrayList<Object>();
                for (Map.Entry<String, String> e : u.thirds.entrySet()) {
                    binds.add(m("type", e.getKey(), "created_at", e.getValue(), "user_id", u.id));
                }
                return m("binds", binds);
            }
            case "/v1/users/third/unbind": {
                u = session(p);
                String type = need(p, "type");
                check(u.thirds.remove(type) != null, 400, "未绑定");
                final long id = u.id;
                identities.entrySet().removeIf(e -> e.getKey().startsWith(type + ":") && e.getValue() == id);
                return m();
            }
            case "/v1/upload/image": {
                session(p);
                check(file != null, 400, "无效参数");
                String n = String.valueOf(images.size() + 1);
                images.put(n + ".jpg", file);
                return m("url", base + "/images/" + n + ".jpg", "s_url", base + "/images/" + n + "_s.jpg");
            }
            case "/v1/cards/bind":
                u = session(p);
                c = cards.get(p.get("iccid"));
                check(c != null, 21304, "无效的ICCID");
                check(c.owner == null || c.owner == u.id, 400, "该卡已被其他用户绑定");
                c.owner = u.id;
                c.alias = p.get("alias") != null ? p.get("alias") : c.alias;
                return m();
            case "/v1/cards/unbind":
                u = session(p);
                for (String iccid : need(p, "iccid").split(",")) {
                    c = cards.get(iccid.trim());
                    if (c != null && c.owner != null && c.owner == u.id) {
                        c.owner = null;
                        c.alias = "";
                    }
                }
                return m();
            case "/v1/cards/update":
                u = session(p);
                c = card(p.get("iccid"));
                check(c.owner != null && c.owner == u.id, 400, "该卡未绑定");
                c.alias = p.get("alias") != null ? p.get("alias") : "";
                return m();
            case "/v1/cards/show":
                session(p);
                c = card(p.get("iccid"));
                return m("iccid", c.iccid, "alias", c.alias);
            case "/v1/cards/users": {
                u = session(p);
                List<Object> list = new ArrayList<Object>();
                for (Card k : cards.values()) {
                    if (k.owner != null && k.owner == u.id) {
                        list.add(m("id", k.id, "iccid", k.iccid, "alias", k.alias, "packageName", k.packageName));
                    }
                }
                return m("cards", slice(list, p));
            }
            case "/v1/cards/used":
                return flux(card(p.get("iccid")));
            case "/v1/cards/used/lookup": {
                List<Object> list = new ArrayList<Object>();
                for (String iccid : need(p, "iccid").split(",")) {
                    if (cards.containsKey(iccid.trim())) {
                        list.add(flux(cards.get(iccid.trim())));
                    }
                }
                return m("cards", list);
            }
            case "/v1/cards/status":
                c = card(p.get("iccid"));
                return m("iccid", c.iccid, "need_active", c.needActive, "need_verify", c.needVerify);
            case "/v1/cards/init":
                c = card(p.get("iccid"));
                check(c.needActive, 400, "激活失败");
                c.needActive = false;
                return m();
            case "/v1/fluxes/special/card":
                c = cards.get(p.get("iccid"));
                return m("special", c != null && c.special);
            case "/v1/fluxes/items":
                if (p.get("iccid") != null && !p.get("iccid").isEmpty()) {
                    card(p.get("iccid")); // the packages of a card the server knows
                }
                return m("items", packages);
            case "/v1/fluxes/daily": {
                c = card(p.get("iccid"));
                List<Object> list = new ArrayList<Object>();
                for (int i = c.daily.size() - 1; i >= 0; i--) {
                    list.add(m("flux", c.daily.get(i)[1], "used_at", c.daily.get(i)[0]));
                }
                return m("fluxs", slice(list, p));
            }
            case "/v1/fluxes/orders/create": {
                u = session(p);
                Map<String, Object> pkg = null;
                for (Map<String, Object> k : packages) {
                    if (String.valueOf(k.get("id")).equals(p.get("item_id"))) {
                        pkg = k;
                    }
                }
                check(pkg != null, 400, "无效参数");
                List<Card> list = new ArrayList<Card>();
                for (String iccid : need(p, "iccid").split(",")) {
                    list.add(card(iccid.trim()));
                    check(!list.get(list.size() - 1).needActive, 400, "卡未激活");
                }
                List<Object> made = new ArrayList<Object>();
                for (Card k : list) {
                    Order o = new Order();
                    o.id = nextId++;
                    o.user = u.id;
                    o.iccid = k.iccid;
                    o.pkg = pkg;
                    orders.put(o.id, o);
                    made.add(m("id", o.id, "iccid", o.iccid, "item_id", pkg.get("id"), "price", pkg.get("price")));
                }
                return m("orders", made);
            }
            case "/v1/pay/alipay/create":
            case "/v1/pay/weixin/create": {
                u = session(p);
                Pay pay = new Pay();
                pay.user = u.id;
                float total = 0;
                for (String id : need(p, "order_id").split(",")) {
                    Order o = id.trim().matches("\\d+") ? orders.get(Integer.valueOf(id.trim())) : null;
                    check(o != null && o.user == u.id && !o.paid, 400, "订单无效");
                    pay.orders.add(o);
                    total += ((Number) o.pkg.get("price")).floatValue();
                }
                String token = token();
                pays.put(token, pay);
                if (path.contains("alipay")) {
                    // The order string holds only the trade number, subject, fee and notify URL,
                    // while an Alipay order string also carries partner, seller and sign fields.
                    return m("pay_info", "out_trade_no=\"" + token + "\"&subject=\"流量充值\"&total_fee=\""
                            + String.format("%.2f", total) + "\"&notify_url=\"" + base + "/pay/alipay/notify\"", "token", token);
                }
                String nonce = token().substring(0, 16), time = String.valueOf(System.currentTimeMillis() / 1000);
                // sign is the hex Java hash code of the token, nonce and time, not the keyed
                // signature over the sorted parameters that WeChat Pay uses.
                return m("partnerid", "stub-partner", "prepayid", token, "package", "Sign=WXPay", "noncestr", nonce,
                        "timestamp", time, "sign", Integer.toHexString((token + nonce + time).hashCode()), "token", token);
            }
            case "/v1/pay/token/point": {
                Pay pay = pays.get(p.get("token"));
                check(pay != null, 400, "无效参数");
                check(pay.point >= 0, 400, "订单未支付");
                return m("point", pay.point, "total_point", users.get(pay.user).points);
            }
            case "/v1/points/show":
                return m("point", session(p).points);
            case "/v1/points/users": {
                u = session(p);
                List<Object> list = new ArrayList<Object>();
                for (int i = u.pointLog.size() - 1; i >= 0; i--) {
                    Object[] e = u.pointLog.get(i);
                    list.add(m("point", e[0], "user_id", u.id, "event", e[1], "updated_at", e[2]));
                }
                return m("points", slice(list, p));
            }
            case "/v1/feedback/faq":
                return m("faq", faq);
            case "/v1/feedback/create": {
                String ids = p.get("id") == null ? "" : p.get("id"), content = p.get("content") == null ? "" : p.get("content");
                check(!ids.isEmpty() || !content.isEmpty(), 400, "无效参数");
                feedback.add(ids + ":" + content);
                return m();
            }
            case "/v1/tips/active":
                return tipId > 0 ? m("id", tipId, "time", tipSeconds, "url", base + "/activity?id=" + tipId) : m();
            default:
                throw new Fail(404, 404, "无效的接口");
        }
    }

    // ---- H5 pages (the app's "tanlu" bridge) ----

    private String page(String path, Map<String, String> q) {
        Long uid = sessions.get(q.get("token"));
        User u = uid == null ? null : users.get(uid);
        switch (path) {
            case "/":
            case "/discover":
            case "/discover/list2":
                return html("发现", "<p>冲浪宝 发现</p>" + link("tanlu.GoPay()", "充值流量") + link("tanlu.Buy()", "积分商城")
                        + link("tanlu.GoUrl('/discover/list/redenvelope')", "流量红包"), "");
            case "/mall/list2": {
                List<Object> costs = new ArrayList<Object>();
                StringBuilder goods = new StringBuilder("<p>积分: " + (u == null ? 0 : u.points) + "</p>");
                for (Map<String, Object> k : packages) {
                    goods.append(link("buy(" + costs.size() + ")", esc(k.get("package_name") + " " + ((Number) k.get("price")).intValue() * 10 + "积分")));
                    costs.add(((Number) k.get("price")).intValue() * 10);
                }
                return html("积分商城", "<div id=t0>" + goods + "</div><div id=t1 style=display:none>"
                                + link("tanlu.GoUrl('/coupon/list')", "我的优惠券") + "</div>",
                        "var S=" + (u == null ? 0 : u.points) + ",P=" + gson.toJson(costs) + ";"
                                + "function buy(i){if(S<P[i])tanlu.toastMessage('积分不足');else tanlu.GoUrl('/coupon/list');}"
                                + TABS + "tanlu.onSumResult(S);");
            }
            case "/coupon/list":
                return html("我的优惠", "<p>暂无优惠券</p>" + link("tanlu.goToMall()", "去商城") + link("tanlu.goToPoint()", "我的积分")
                        + link("tanlu.GoPay()", "充值") + link("tanlu.Buy()", "购买") + link("tanlu.GoUrl('/discover/list2')", "发现"), "");
            case "/fluxes/items": {
                List<String> iccids = new ArrayList<String>();
                for (String s : (q.get("iccid") == null ? "" : q.get("iccid")).split(",")) {
                    if (!s.trim().isEmpty()) {
                        iccids.add(s.trim());
                    }
                }
                StringBuilder rows = new StringBuilder("<p>充值卡: " + esc(String.valueOf(iccids)) + "</p>");
                for (int i = 0; i < packages.size(); i++) {
                    Map<String, Object> k = packages.get(i);
                    rows.append(link("buy(" + i + ")", esc(k.get("package_name") + " ￥" + ((Number) k.get("price")).intValue())));
                }
                return html("流量充值", rows.toString(), "var P=" + gson.toJson(packages) + ",C=" + gson.toJson(iccids) + ";"
                        + "function buy(i){var p=P[i];tanlu.goPay(JSON.stringify({order_desc:p.package_name,"
                        + "packageid:String(p.id),total_price:Math.round(p.price)*C.length,iccids:C}));}");
            }
            case "/fluxes/orders/users": {
                StringBuilder unpaid = new StringBuilder(), paid = new StringBuilder();
                for (Order o : orders.values()) {
                    if (u != null && o.user == u.id) {
                        String text = esc(o.iccid + " " + o.pkg.get("package_name"));
                        if (o.paid) {
                            paid.append("<p>").append(text).append(" 已支付</p>");
                        } else {
                            unpaid.append(link("tanlu.topay(JSON.stringify({iccid:{iccid:'" + o.iccid + "'}}))", text + " 去支付"));
                        }
                    }
                }
                return html("我的订单", "<div id=t0>" + unpaid + "</div><div id=t1 style=display:none>" + paid + "</div>", TABS);
            }
            case "/discover/list/redenvelope":
                return html("流量红包", "<p>当前卡: " + esc(q.get("currentIccid")) + "</p><p>主卡: " + esc(q.get("mainIccid"))
                        + "</p><a href=\"/discover/game/redenvelope?token=" + esc(q.get("token")) + "\">抢红包</a>", "");
            case "/discover/game/redenvelope":
                return html("抢红包", link("tanlu.goToRedEnvelope()", "查看红包") + link("tanlu.closeRedEnvelope()", "关闭"), "");
            case "/activity":
                return html("活动", "<p>活动 " + esc(q.get("id")) + "</p>", "");
            case "/realname/realname":
                return html("实名认证", q.containsKey("name") ? "<p>已提交: " + esc(q.get("name")) + "</p>"
                        : "<form method=post enctype=multipart/form-data><p><input name=name placeholder=姓名></p>"
                        + "<p><input name=idcard placeholder=身份证号></p><p><input type=file name=photo accept=image/*></p>"
                        + "<p><button>提交</button></p></form>", "");
            default:
                return null;
        }
    }

    private static final String TABS = "function tab(n){document.getElementById('t'+n).style.display='';"
            + "document.getElementById('t'+(1-n)).style.display='none';}"
            + "function left_change(){tab(0);}function right_change(){tab(1);}";

    private static String html(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "<script>" + script + "</script></body></html>";
    }

    private static String link(String js, String text) {
        return "<p><a href=\"javascript:void(0)\" onclick=\"" + js + "\">" + text + "</a></p>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- helpers ----

    private void addPackage(String name, int months, float flux, float price, String info) {
        int id = packages.size() + 1;
        packages.add(m("id", id, "package_no", 1000 + id, "package_name", name, "time", months, "flux", flux,
                "price", price, "info", info, "top", info.isEmpty() ? "0" : "1", "hide", false));
    }

    private Map<String, Object> third(Map<String, String> p, String type, String id) {
        String key = type + ":" + id;
        Long owner = identities.get(key), uid = sessions.get(p.get("access_token"));
        User u = uid == null ? null : users.get(uid);
        if (u != null) {
            check(owner == null || owner == u.id, 400, "该账号已绑定其他用户");
            identities.put(key, u.id);
            u.thirds.put(type, now());
            return m("user", user(u), "session", m("session_id", p.get("access_token"), "user_id", u.id), "is_new", false);
        }
        if (owner != null) {
            return login(users.get(owner), false);
        }
        u = newUser();
        identities.put(key, u.id);
        u.thirds.put(type, now());
        return login(u, true);
    }

    private Map<String, Object> login(User u, boolean isNew) {
        String token = token();
        sessions.put(token, u.id);
        return m("user", user(u), "session", m("session_id", token, "user_id", u.id), "is_new", isNew);
    }

    private User newUser() {
        User u = new User();
        u.id = nextId++;
        u.createdAt = now();
        users.put(u.id, u);
        return u;
    }

    private Map<String, Object> user(User u) {
        return m("id", u.id, "mobile", u.mobile, "nickname", u.nickname, "avatar", u.avatar, "small_avatar", u.smallAvatar,
                "birthday", u.birthday, "gender", u.gender, "description", u.description, "status", 1,
                "created_at", u.createdAt, "verified_mobile", !u.mobile.isEmpty());
    }

    private Map<String, Object> flux(Card c) {
        return m("iccid", c.iccid, "total_flux", c.totalFlux, "used_flux", c.usedFlux, "end_date", c.endDate == null ? "" : c.endDate);
    }

    private User session(Map<String, String> p) {
        Long id = sessions.get(p.get("access_token"));
        if (id == null) {
            throw new Fail(401, 31101, "登录已过期");
        }
        return users.get(id);
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) {
            if (!u.mobile.isEmpty() && u.mobile.equals(mobile)) {
                return u;
            }
        }
        return null;
    }

    private Card card(String iccid) {
        Card c = iccid == null ? null : cards.get(iccid.trim());
        check(c != null, 400, "无效参数");
        return c;
    }

    private void code(Map<String, String> p, boolean use) {
        String code = codes.get(p.get("mobile"));
        check(code != null && code.equals(p.get("code")), 400, "验证码错误");
        if (use) {
            codes.remove(p.get("mobile"));
        }
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        check(v != null && !v.isEmpty(), 400, "无效参数");
        return v;
    }

    private static List<Object> slice(List<Object> list, Map<String, String> p) {
        int offset = p.containsKey("offset") ? Integer.parseInt(p.get("offset")) : 0;
        int limit = p.containsKey("limit") ? Integer.parseInt(p.get("limit")) : list.size();
        return offset >= list.size() ? Collections.<Object>emptyList() : list.subList(offset, Math.min(list.size(), offset + limit));
    }

    private static void check(boolean ok, int code, String message) {
        if (!ok) {
            throw new Fail(400, code, message);
        }
    }

    private String token() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
    }

    private static void multipart(byte[] body, String type, Map<String, String> p, byte[][] file) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, LATIN1).split(Pattern.quote("--" + boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = name.matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) {
                continue;
            }
            String data = part.substring(h + 4);
            data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
            if (part.substring(0, h).contains("filename=")) {
                file[0] = data.getBytes(LATIN1);
            } else {
                p.put(n.group(1), new String(data.getBytes(LATIN1), UTF8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
