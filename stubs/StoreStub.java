/*
 * STAND-IN for the store's servers (store.example, shop.example, account.example and the licence
 * host mall.renvifen.net), which can't be had here. Not the real servers: a small HTTP/HTTPS
 * proxy on 127.0.0.1 that the app reaches through the JVM's proxy settings, answering each
 * request by host and path from catalogue.txt beside it:
 *   self-update, each user's apps with their latest versions, widget covers and their images,
 *   push messages, APK files, install notices (answered by the user's apps) and running logs
 *   (recorded in stubs/.run/feedback.log),
 *   the licence host (always refuses), billing (unpaid unless a test calls /test/paid).
 * Usage: java stubs/StoreStub.java PORT KEYSTORE PASSWORD   (stubs/with-stub.sh starts it)
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class StoreStub {
    static final Path DIR = Paths.get(System.getProperty("stub.dir", "stubs"));
    static final List<String[]> APPS = new ArrayList<>(), MESSAGES = new ArrayList<>(), PRODUCTS = new ArrayList<>();
    /** "user|package" for each app a user has. */
    static final Set<String> OWNED = new HashSet<>();
    /** Transactions a test has marked paid; nothing else adds to it. */
    static final Set<String> PAID = Collections.synchronizedSet(new HashSet<>());
    static SSLSocketFactory tls;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(DIR.resolve("catalogue.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("owned")) OWNED.add(f[1] + "|" + f[2]);
            else (f[0].equals("app") ? APPS : f[0].equals("message") ? MESSAGES : PRODUCTS).add(f);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) { ks.load(in, args[2].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[2].toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("StoreStub listening on 127.0.0.1:" + args[0]);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s)).start();
            }
        }
    }

    static void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String line = readLine(in);
            if (line == null) return;
            Map<String, String> headers = readHeaders(in);
            String[] parts = line.split(" ");
            if (parts.length < 2) return; // not HTTP, e.g. a port probe
            if (parts[0].equals("CONNECT")) {
                String host = parts[1].split(":")[0];
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                SSLSocket ssl = (SSLSocket) tls.createSocket(socket, in, true);
                ssl.setUseClientMode(false);
                InputStream sin = new BufferedInputStream(ssl.getInputStream());
                String inner = readLine(sin);
                if (inner == null) return;
                Map<String, String> innerHeaders = readHeaders(sin);
                answer("https", host, inner.split(" "), innerHeaders, sin, ssl.getOutputStream());
                ssl.close();
            } else {
                URI uri = URI.create(parts[1]);
                String host = uri.getHost() != null ? uri.getHost() : headers.getOrDefault("host", "").split(":")[0];
                answer("http", host, parts, headers, in, socket.getOutputStream());
            }
        } catch (Exception e) {
            System.err.println("StoreStub: " + e);
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new HashMap<>();
        String l;
        while ((l = readLine(in)) != null && !l.isEmpty()) {
            int i = l.indexOf(':');
            if (i > 0) h.put(l.substring(0, i).trim().toLowerCase(), l.substring(i + 1).trim());
        }
        return h;
    }

    static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String xml(String body) {
        return "<?xml version='1.0' encoding='UTF-8'?>" + body;
    }

    static String[] app(String packageName) {
        for (String[] a : APPS) if (a[1].equals(packageName)) return a;
        return null;
    }

    static void answer(String scheme, String host, String[] requestLine, Map<String, String> headers, InputStream in,
            OutputStream out) throws IOException {
        String method = requestLine[0];
        URI uri = URI.create(requestLine[1]);
        String path = uri.getRawPath();
        Map<String, String> q = query(uri.getRawQuery());
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        System.out.println("StoreStub: " + method + " " + scheme + "://" + host + path + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""));
        int status = 200;
        String type = "text/xml; charset=UTF-8";
        byte[] reply;
        String key = host + path;
        String base = scheme + "://" + host;
        if (key.equals("shop.example/buy/UpdateAM")) {
            reply = xml(updateAM(tag(body, "packageName"), tag(body, "versionCode"), base)).getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("store.example/plaza/UpdateApp")) {
            StringBuilder b = new StringBuilder("<products>");
            for (String[] a : APPS) {
                if (!OWNED.contains(q.get("userID") + "|" + a[1])) continue;
                b.append("<product><productID>").append(a[4]).append("</productID><title>").append(esc(a[3]))
                        .append("</title><packageName>").append(a[1]).append("</packageName><version>").append(a[2])
                        .append("</version><logTime>").append(now()).append("</logTime></product>");
            }
            reply = xml(b + "</products>").getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("store.example/plaza/Coverflow")) {
            StringBuilder b = new StringBuilder("<products>");
            for (String[] a : APPS)
                b.append("<product><id>").append(a[4]).append("</id><title>").append(esc(a[3])).append("</title><icon>")
                        .append(base).append("/covers/").append(a[5]).append("</icon><url>")
                        .append("http://store.example/plaza/softIntro.jsp?id=").append(a[4]).append("</url></product>");
            reply = xml(b + "</products>").getBytes(StandardCharsets.UTF_8);
        } else if (key.startsWith("store.example/covers/")) {
            type = "image/png";
            reply = Files.readAllBytes(DIR.resolve(Paths.get(path).getFileName().toString()));
        } else if (key.equals("store.example/plaza/MsgDelivery")) {
            StringBuilder b = new StringBuilder("<messages>");
            for (String[] m : MESSAGES)
                b.append("<message><title>").append(esc(m[1])).append("</title><content>").append(esc(m[2]))
                        .append("</content><url>").append(esc(m[3])).append("</url><icon></icon><packageName>").append(m[4])
                        .append("</packageName><blackPackageName>").append(m[5]).append("</blackPackageName></message>");
            reply = xml(b + "</messages>").getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("shop.example/buy/DownloadApk") || key.startsWith("shop.example/buy/apk/")) {
            String packageName = q.containsKey("packageName") ? q.get("packageName")
                    : Paths.get(path).getFileName().toString().replaceAll("-\\d+\\.apk$", "");
            String[] a = app(packageName);
            if (a == null) {
                status = 404;
                reply = "no such app".getBytes(StandardCharsets.UTF_8);
            } else {
                type = "application/vnd.android.package-archive";
                reply = Files.readAllBytes(DIR.resolve(a[6]));
            }
        } else if (key.equals("store.example/buy/InstallNotify")) {
            record("install " + uri.getRawQuery());
            reply = xml("<response><resultCode>" + installNotify(q) + "</resultCode><packageName>" + esc(q.getOrDefault("packageName", ""))
                    + "</packageName></response>").getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("store.example/buy/ServiceLog.jsp")) {
            record("log " + uri.getRawQuery());
            type = "text/plain";
            reply = "ok".getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("mall.renvifen.net/buy/DLV_LIC") || key.equals("store.example/buy/DLV_LIC_MIM")) {
            // The licence host always refuses: there is no order.
            reply = xml("<licenseResponse><resultCode>05</resultCode></licenseResponse>").getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("mall.renvifen.net/buy/SoftCancel")) {
            status = 403;
            reply = "refused".getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("shop.example/inquire/inAppUserTransactionQuery")) {
            reply = xml("<transactions></transactions>").getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("shop.example/inquire/inAppTransactionQuery")) {
            String state = PAID.contains(q.get("orderID")) ? "1" : "0";
            reply = xml("<transactionState><state>" + state + "</state></transactionState>").getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("shop.example/inquire/inAppProductQuery")) {
            reply = xml(products(q.getOrDefault("packageName", ""), q.getOrDefault("referenceName", ""))).getBytes(StandardCharsets.UTF_8);
        } else if (key.equals("stub.test/test/paid")) {
            PAID.add(q.get("orderID"));
            type = "text/plain";
            reply = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            reply = "not found".getBytes(StandardCharsets.UTF_8);
        }
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply);
        out.flush();
    }

    static String updateAM(String packageName, String versionCode, String base) {
        if (packageName.isEmpty() || versionCode.isEmpty()) return "<updateResponse><resultCode>01</resultCode></updateResponse>";
        String[] a = app(packageName);
        if (a == null || Integer.parseInt(a[2]) <= Integer.parseInt(versionCode))
            return "<updateResponse><resultCode>02</resultCode></updateResponse>";
        return "<updateResponse><resultCode>00</resultCode><packageName>" + a[1] + "</packageName><versionCode>" + a[2]
                + "</versionCode><apkUrl>http://shop.example/buy/apk/" + a[1] + "-" + a[2] + ".apk</apkUrl><apiLevel>8</apiLevel><title>"
                + esc(a[3]) + "</title><description>" + esc(a[3]) + "</description><Time>" + now() + "</Time></updateResponse>";
    }

    /** The codes of feedback.InstallNotifyResponse.ResultCode, from the request. */
    static String installNotify(Map<String, String> q) {
        String packageName = q.get("packageName"), userId = q.get("userId");
        if (packageName == null || app(packageName) == null) return "01";
        if (userId == null || userId.isEmpty()) return "02";
        if (q.getOrDefault("IMEI", "").isEmpty()) return "03";
        return OWNED.contains(userId + "|" + packageName) ? "00" : "04";
    }

    static String products(String packageName, String names) {
        StringBuilder b = new StringBuilder("<products>");
        for (String name : names.split(",")) {
            if (name.isEmpty()) continue;
            String[] found = null;
            for (String[] p : PRODUCTS) if (p[1].equals(packageName) && p[2].equals(name)) found = p;
            if (found == null) b.append("<invalidReferenceName>").append(esc(name)).append("</invalidReferenceName>");
            else b.append("<product><referenceName>").append(found[2]).append("</referenceName><title>").append(esc(found[3]))
                    .append("</title><description>").append(esc(found[4])).append("</description><price>").append(found[5])
                    .append("</price></product>");
        }
        return b + "</products>";
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return f.format(new Date());
    }

    static synchronized void record(String what) throws IOException {
        Files.createDirectories(DIR.resolve(".run"));
        Files.write(DIR.resolve(".run/feedback.log"), (what + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
