// Stand-in for the KxWan account server (portal, init, accounts, SMS, reset, token/user info, pay page, gifts, activities): JDK only, state in memory.
package stub.kxw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

public class KxwServer implements HttpHandler {

    private static final int PAGE_SIZE = 10;
    private static final long TOKEN_SECONDS = 7200;

    /** /init answers: reg bits +1 register, +2 visitor, +4 bind phone, +8 real name; notice is a URL ("" = none). */
    public volatile String reg = "3";
    public volatile String notice = "";
    public volatile String tel = "400-800-6600";
    public volatile String qq1 = "800012345";
    public volatile String qq2 = "800067890";

    /** Every /role and /log/An call in order: "path" and then the params it got. */
    public final List<Map<String, String>> recorded = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final HttpServer server;
    private final Random rnd = new Random();
    private final Map<String, Acct> accounts = new LinkedHashMap<String, Acct>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, String[]> tokens = new HashMap<String, String[]>(); // token -> {uid, timeOut}
    private final List<Gift> gifts = new ArrayList<Gift>();
    private final List<String[]> activities = new ArrayList<String[]>(); // {id, status, title, description}
    private int nextUid = 10001;

    static class Acct {
        String uid, name, pwd, key, phone = "", resetToken;
        final List<String[]> records = new ArrayList<String[]>(); // {gfid, name, used_time, cardno}
    }

    static class Gift {
        String gfid, name, content, way;
        int count;

        Gift(String gfid, String name, String content, String way, int count) {
            this.gfid = gfid;
            this.name = name;
            this.content = content;
            this.way = way;
            this.count = count;
        }
    }

    public KxwServer(int port) throws IOException {
        // 新手礼包 is handed to every new account, so each account starts with one gift received.
        gifts.add(new Gift("1", "新手礼包", "金币x1000、体力药水x5", "进入游戏后在设置-兑换码中输入礼包码", 1000));
        gifts.add(new Gift("2", "首充礼包", "钻石x200、坐骑碎片x10", "进入游戏后在设置-兑换码中输入礼包码", 0));
        gifts.add(new Gift("3", "每日礼包", "金币x500、经验药水x2", "进入游戏后在设置-兑换码中输入礼包码", 50));
        activities.add(new String[]{"1", "1", "周末双倍经验", "周六至周日登录即享双倍经验"});
        activities.add(new String[]{"2", "2", "充值返利", "活动期间充值返还20%钻石"});
        activities.add(new String[]{"3", "3", "开服冲级赛", "冲级前十名可获得稀有坐骑"});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** The latest SMS code sent to this phone, or null. */
    public synchronized String sms(String phone) {
        return smsCodes.get(phone);
    }

    /** Makes an account directly; answers loginName, uid, key, or null when the name is taken. */
    public synchronized Map<String, String> addAccount(String name, String password) {
        if (named(name) != null) {
            return null;
        }
        Acct a = newAcct(name, password);
        Map<String, String> m = new HashMap<String, String>();
        m.put("loginName", a.name);
        m.put("uid", a.uid);
        m.put("key", a.key);
        return m;
    }

    public static void main(String[] args) throws IOException {
        KxwServer s = new KxwServer(Integer.parseInt(args[0]));
        System.out.println(s.base());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // A proxied request carries the absolute URI; getPath() is the path alone either way.
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<String, String>();
            parse(ex.getRequestURI().getRawQuery(), p);
            Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            parse(body.hasNext() ? body.next() : "", p);
            String out;
            synchronized (this) {
                out = answer(path, p);
            }
            int status = 200;
            if (out == null) {
                status = 404;
                out = fail("无此接口");
            }
            byte[] bytes = out.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type",
                    (out.startsWith("<") ? "text/html" : "application/json") + ";charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        } finally {
            ex.close();
        }
    }

    private String answer(String path, Map<String, String> p) throws IOException {
        if (path.startsWith("/phoneSitePath/")) {
            return obj("url", base());
        }
        if ("/init".equals(path)) {
            StringBuilder ids = new StringBuilder("[");
            for (String[] act : activities) {
                ids.append(ids.length() > 1 ? "," : "").append(quote(act[0]));
            }
            return obj("code", "1", "mes", "初始化成功", "reg", reg, "notice", notice, "tel", tel,
                    "qq1", qq1, "qq2", qq2, "host", base(), "activityIds", ids.append("]"));
        }
        if ("/sms".equals(path)) {
            String c = smsCodes.get(v(p, "phone"));
            return c == null ? fail("没有短信") : obj("code", "1", "mes", c);
        }
        if ("/register".equals(path)) {
            String name = v(p, "loginName");
            String pwd = v(p, "password");
            if (name.isEmpty() || pwd.isEmpty()) {
                return fail("用户名或密码不能为空");
            }
            if (named(name) != null) {
                return fail("该用户名已被注册");
            }
            return login(newAcct(name, pwd), "注册成功", false);
        }
        if ("/visitorLogin".equals(path)) {
            String name;
            do {
                name = "kx" + digits(6);
            } while (named(name) != null);
            return login(newAcct(name, digits(6)), "登录成功", true);
        }
        if ("/login".equals(path)) {
            Acct a = find(v(p, "loginName"));
            if (a == null || !a.pwd.equals(v(p, "password"))) {
                return fail("用户名或密码错误");
            }
            return login(a, "登录成功", false);
        }
        if ("/signLogin".equals(path)) {
            Acct a = auth(p);
            return a == null ? fail("登录信息已失效，请重新登录") : login(a, "登录成功", false);
        }
        if ("/phoneLogin/code".equals(path)) {
            String phone = v(p, "phone");
            if (!codeOk(phone, v(p, "code"))) {
                return fail("验证码错误");
            }
            Acct a = byPhone(phone);
            if (a == null) {
                // An unknown phone gets a new account, named after the phone when that name is free.
                String name = phone;
                while (named(name) != null) {
                    name = "kx" + digits(6);
                }
                a = newAcct(name, hex(8));
                a.phone = phone;
            }
            return login(a, "登录成功", false);
        }
        if ("/code".equals(path)) {
            String phone = v(p, "phone");
            if (phone.isEmpty()) {
                return fail("手机号不能为空");
            }
            smsCodes.put(phone, digits(6));
            return ok("验证码已发送");
        }
        if ("/bindPhone".equals(path)) {
            Acct a = accounts.get(v(p, "uid"));
            String phone = v(p, "phone");
            if (a == null) {
                return fail("账号不存在");
            }
            if (!codeOk(phone, v(p, "code"))) {
                return fail("验证码错误");
            }
            Acct other = byPhone(phone);
            if (other != null && other != a) {
                return fail("该手机号已绑定其他账号");
            }
            a.phone = phone;
            return ok("绑定成功");
        }
        if ("/codeCheck".equals(path)) {
            String phone = v(p, "phone");
            if (!codeOk(phone, v(p, "code"))) {
                return fail("验证码错误");
            }
            if (!v(p, "uid").isEmpty()) {
                Acct a = accounts.get(v(p, "uid"));
                if (a == null || !phone.equals(a.phone)) {
                    return fail("手机号与账号不符");
                }
            }
            return ok("验证成功");
        }
        if ("/passwordFind".equals(path)) {
            Acct a = find(v(p, "name"));
            if (a == null) {
                return fail("账号不存在");
            }
            if (a.phone.isEmpty()) {
                return fail("该账号未绑定手机，无法找回密码");
            }
            a.resetToken = hex(16);
            return obj("code", "1", "mes", "查找成功", "token", a.resetToken, "uid", a.uid, "phone", a.phone);
        }
        if ("/passwordFind/update".equals(path)) {
            Acct a = accounts.get(v(p, "uid"));
            String pwd = v(p, "password");
            if (a == null || a.resetToken == null || !a.resetToken.equals(v(p, "token"))) {
                return fail("验证信息已失效，请重新找回");
            }
            if (pwd.isEmpty()) {
                return fail("密码不能为空");
            }
            if (p.containsKey("passconfirm") && !pwd.equals(p.get("passconfirm"))) {
                return fail("两次输入的密码不一致");
            }
            a.pwd = pwd;
            a.resetToken = null;
            return obj("code", "1", "mes", "密码修改成功", "key", a.key);
        }
        if ("/token".equals(path)) {
            Acct a = auth(p);
            if (a == null) {
                return fail("登录信息已失效，请重新登录");
            }
            String[] t = newToken(a.uid);
            return obj("code", "1", "mes", "获取成功", "token", t[0], "timeOut", t[1]);
        }
        if ("/uinfo".equals(path)) {
            Acct a = tokenAcct(v(p, "token"));
            if (a == null || !a.uid.equals(v(p, "uid"))) {
                return fail("token已失效，请重新登录");
            }
            return obj("code", "1", "mes", "获取成功", "phone", a.phone, "integration", "0", "kxcoin", "0",
                    "experience", "0", "kxdou", "0", "vipLevel", "0", "kxdouRate", "10");
        }
        if ("/an/index".equals(path)) {
            Acct a = auth(p);
            if (a == null) {
                return fail("登录信息已失效，请重新登录");
            }
            return obj("code", "1", "mes", "获取成功", "data",
                    base() + "/payPage?order=" + URLEncoder.encode(v(p, "order"), "UTF-8") + "&uid=" + a.uid);
        }
        if ("/payPage".equals(path)) {
            return "<html><head><meta charset=\"utf-8\"><title>充值</title></head><body><h3>充值</h3><p>订单："
                    + html(v(p, "order")) + "</p><p>金额：" + html(v(p, "amount"))
                    + "</p><a href=\"javascript:llqw.close()\">关闭</a></body></html>";
        }
        if ("/role".equals(path) || "/log/An".equals(path)) {
            Map<String, String> call = new LinkedHashMap<String, String>();
            call.put("path", path);
            call.putAll(p);
            recorded.add(call);
            if ("/role".equals(path) && auth(p) == null) {
                return fail("账号信息有误");
            }
            return ok("上传成功");
        }
        if ("/loginOut".equals(path)) {
            return accounts.containsKey(v(p, "uid")) ? ok("注销成功") : fail("账号不存在");
        }
        if ("/uinfoBtn".equals(path)) {
            Acct a = accounts.get(v(p, "uid"));
            if (a == null) {
                return fail("账号不存在");
            }
            return obj("code", "1", "mes", "获取成功", "phone", a.phone, "loginName", a.name,
                    "kxcoin", "0", "kxdou", "0", "integration", "0");
        }
        if ("/gift".equals(path)) {
            Acct a = auth(p);
            if (a == null) {
                return fail("登录信息已失效，请重新登录");
            }
            List<String> rows = new ArrayList<String>();
            for (Gift g : gifts) {
                rows.add(obj("gfid", g.gfid, "name", g.name, "content", g.content, "receive_way", g.way,
                        "card_count", String.valueOf(g.count), "is_get", got(a, g.gfid) ? "1" : "0"));
            }
            return obj("code", "1", "mes", page(rows, p));
        }
        if ("/gift/getGift".equals(path)) {
            Acct a = auth(p);
            if (a == null) {
                return fail("登录信息已失效，请重新登录");
            }
            Gift g = null;
            for (Gift each : gifts) {
                if (each.gfid.equals(v(p, "gfid"))) {
                    g = each;
                }
            }
            if (g == null) {
                return fail("礼包不存在");
            }
            if (got(a, g.gfid)) {
                return fail("您已领取过该礼包");
            }
            if (g.count <= 0) {
                return fail("礼包已领完");
            }
            return obj("code", "1", "mes", give(a, g));
        }
        if ("/gift/getGiftList".equals(path)) {
            Acct a = auth(p);
            if (a == null) {
                return fail("登录信息已失效，请重新登录");
            }
            List<String> rows = new ArrayList<String>();
            for (String[] r : a.records) {
                rows.add(0, obj("name", r[1], "used_time", r[2], "cardno", r[3])); // newest first
            }
            return obj("code", "1", "mes", page(rows, p));
        }
        if ("/activity".equals(path)) {
            Acct a = auth(p);
            if (a == null) {
                return fail("登录信息已失效，请重新登录");
            }
            // type 1: ongoing (status 2) only; type 2: all.
            List<String> rows = new ArrayList<String>();
            for (String[] act : activities) {
                if (!"1".equals(v(p, "type")) || "2".equals(act[1])) {
                    rows.add(obj("id", act[0], "status", act[1], "title", act[2], "description", act[3]));
                }
            }
            return obj("code", "1", "mes", "获取成功", "token", newToken(a.uid)[0], "activity", page(rows, p));
        }
        if ("/activityAuth".equals(path)) {
            String[] act = null;
            for (String[] each : activities) {
                if (each[0].equals(v(p, "aid"))) {
                    act = each;
                }
            }
            String body;
            if (tokenAcct(v(p, "token")) == null) {
                body = "<p>登录已失效，请重新登录</p>";
            } else if (act == null) {
                body = "<p>活动不存在</p>";
            } else {
                body = "<h3>" + html(act[2]) + "</h3><p>" + html(act[3]) + "</p>";
            }
            return "<html><head><meta charset=\"utf-8\"><title>活动</title></head><body>" + body + "</body></html>";
        }
        return null;
    }

    private String login(Acct a, String mes, boolean withPassword) {
        String scode = hex(8);
        return obj("code", "1", "mes", mes, "loginName", a.name, "uid", a.uid, "key", a.key, "phone", a.phone,
                "token", newToken(a.uid)[0], "scode", scode,
                // channel user id (the client broadcasts uid "") ??? scode ??? time
                "server", "???" + scode + "???" + now(),
                withPassword ? "password" : null, a.pwd);
    }

    private Acct newAcct(String name, String pwd) {
        Acct a = new Acct();
        a.uid = String.valueOf(nextUid++);
        a.name = name;
        a.pwd = pwd;
        a.key = hex(32);
        accounts.put(a.uid, a);
        if (gifts.get(0).count > 0) {
            give(a, gifts.get(0));
        }
        return a;
    }

    private String give(Acct a, Gift g) {
        String card = "KX" + hex(10).toUpperCase();
        g.count--;
        a.records.add(new String[]{g.gfid, g.name, now(), card});
        return card;
    }

    private boolean got(Acct a, String gfid) {
        for (String[] r : a.records) {
            if (r[0].equals(gfid)) {
                return true;
            }
        }
        return false;
    }

    private Acct auth(Map<String, String> p) {
        Acct a = accounts.get(v(p, "uid"));
        return a != null && a.key.equals(v(p, "key")) ? a : null;
    }

    private Acct named(String name) {
        for (Acct a : accounts.values()) {
            if (a.name.equals(name)) {
                return a;
            }
        }
        return null;
    }

    private Acct byPhone(String phone) {
        for (Acct a : accounts.values()) {
            if (!phone.isEmpty() && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** By login name, else by bound phone. */
    private Acct find(String nameOrPhone) {
        Acct a = named(nameOrPhone);
        return a != null ? a : byPhone(nameOrPhone);
    }

    private boolean codeOk(String phone, String code) {
        return !code.isEmpty() && code.equals(smsCodes.get(phone));
    }

    private String[] newToken(String uid) {
        String[] t = {hex(32), String.valueOf(System.currentTimeMillis() / 1000 + TOKEN_SECONDS)};
        tokens.put(t[0], new String[]{uid, t[1]});
        return t;
    }

    private Acct tokenAcct(String token) {
        String[] t = tokens.get(token);
        if (t == null || Long.parseLong(t[1]) < System.currentTimeMillis() / 1000) {
            return null;
        }
        return accounts.get(t[0]);
    }

    /** The JSON array of the requested page (param "page", from 0) of rows that are JSON text. */
    private static StringBuilder page(List<String> rows, Map<String, String> p) {
        int from = 0;
        try {
            from = Math.max(0, Integer.parseInt(v(p, "page"))) * PAGE_SIZE;
        } catch (NumberFormatException e) {
            // no page: the first
        }
        StringBuilder arr = new StringBuilder("[");
        for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++) {
            arr.append(i > from ? "," : "").append(rows.get(i));
        }
        return arr.append(']');
    }

    private static String v(Map<String, String> p, String name) {
        String s = p.get(name);
        return s == null ? "" : s;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(rnd.nextInt(10));
        }
        return sb.toString();
    }

    private String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append("0123456789abcdef".charAt(rnd.nextInt(16)));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String ok(String mes) {
        return obj("code", "1", "mes", mes);
    }

    private static String fail(String mes) {
        return obj("code", "0", "mes", mes);
    }

    /** A JSON object of key, value pairs: a String (or null) value is quoted, anything else is written as it is (JSON arrays); a null key skips its pair. */
    private static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i] == null) {
                continue;
            }
            sb.append(sb.length() > 1 ? "," : "").append(quote((String) kv[i])).append(':');
            Object val = kv[i + 1];
            sb.append(val == null || val instanceof String ? quote((String) val) : val.toString());
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void parse(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String val = eq < 0 ? "" : pair.substring(eq + 1);
            if (!k.isEmpty()) {
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
            }
        }
    }
}
