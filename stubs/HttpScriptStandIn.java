/*
 * Stand-in for the server-side listing script that the HTTP download classes POST to:
 * serves one folder over HTTP on 127.0.0.1. Not a product; a test and demo host.
 *
 * Start:  java stubs/HttpScriptStandIn.java <folder> <port> [user password]
 * or from code: HttpServer s = HttpScriptStandIn.start(folder, 0, null, null);
 *               int port = s.getAddress().getPort(); ... s.stop(0);
 *
 * Path /script is the script (POST form cmd/val1/val2, or HEAD with header "filename");
 * every other path is a plain file under the folder.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class HttpScriptStandIn implements HttpHandler {

    /** An error answer: status code plus reason text. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String reason) { super(reason); this.code = code; }
    }

    private final File root;
    private final String expectedAuth;

    HttpScriptStandIn(File folder, String user, String password) throws IOException {
        this.root = folder.getCanonicalFile();
        this.expectedAuth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8));
    }

    public static HttpServer start(File folder, int port, String user, String password) throws IOException {
        if (!folder.isDirectory()) throw new IOException("not a directory: " + folder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpScriptStandIn(folder, user, password));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java stubs/HttpScriptStandIn.java <folder> <port> [user password]");
            System.exit(2);
        }
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]),
                args.length == 4 ? args[2] : null, args.length == 4 ? args[3] : null);
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            ex.getRequestBody().close();
            if (expectedAuth != null && !expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"script\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            boolean head = method.equals("HEAD");
            String path = ex.getRequestURI().getPath();
            try {
                if ("/script".equals(path) && head) scriptHead(ex);
                else if ("/script".equals(path) && method.equals("POST")) scriptPost(ex, body);
                else if ("/script".equals(path)) throw new Fail(405, "method not allowed: " + method);
                else sendFile(ex, existingFile(path == null ? "" : path), head);
            } catch (Fail f) {
                byte[] msg = f.getMessage().getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("X-Error", f.getMessage());
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                ex.sendResponseHeaders(f.code, head ? -1 : msg.length);
                if (!head) ex.getResponseBody().write(msg);
            }
        } finally {
            ex.close();
        }
    }

    /** Resolves a remote name ("/a/b.txt" or "a/b.txt") under the folder; 403 if outside. */
    private File resolve(String name) throws Fail, IOException {
        String rel = name == null ? "" : name;
        while (rel.startsWith("/")) rel = rel.substring(1);
        File f = new File(root, rel).getCanonicalFile();
        if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator))
            throw new Fail(403, "outside the folder: " + name);
        return f;
    }

    private File existingFile(String name) throws Fail, IOException {
        File f = resolve(name);
        if (!f.isFile()) throw new Fail(404, "not found: " + name);
        return f;
    }

    private void scriptPost(HttpExchange ex, byte[] body) throws Fail, IOException {
        Map<String, String> form = parseForm(body, ex.getRequestHeaders().getFirst("Content-Type"));
        String cmd = form.get("cmd"), val1 = form.get("val1"), val2 = form.get("val2");
        if (cmd == null || cmd.isEmpty()) throw new Fail(400, "no cmd");
        if (cmd.equals("download")) {
            sendFile(ex, existingFile(val1), false);
            return;
        }
        File f = resolve(val1);
        if (cmd.equals("list")) {
            if (!f.isDirectory()) throw new Fail(404, "not a directory: " + val1);
            File[] entries = f.listFiles();
            if (entries == null) throw new Fail(404, "cannot list: " + val1);
            Arrays.sort(entries, Comparator.comparing(File::getName));
            StringBuilder sb = new StringBuilder("<pre>");
            for (File e : entries) {
                boolean dir = e.isDirectory();
                sb.append(dir ? "dir " : "file ").append(e.lastModified()).append(' ')
                  .append(dir ? 0 : e.length()).append(' ').append(e.getName()).append("<br>");
            }
            sendText(ex, "text/html", sb.append("</pre>").toString());
        } else if (cmd.equals("mkdir")) {
            if (f.exists() || !f.mkdirs()) throw new Fail(409, "cannot create: " + val1);
            sendText(ex, "text/plain", "");
        } else if (cmd.equals("move")) {
            if (!f.exists()) throw new Fail(404, "not found: " + val1);
            File to = resolve(val2);
            if (f.equals(root) || to.equals(root) || !f.renameTo(to))
                throw new Fail(409, "cannot move: " + val1 + " to " + val2);
            sendText(ex, "text/plain", "");
        } else if (cmd.equals("del")) {
            if (!f.exists()) throw new Fail(404, "not found: " + val1);
            if (f.equals(root)) throw new Fail(403, "will not delete the folder itself: " + val1);
            boolean recursive = "true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("recursive"));
            if (f.isDirectory() && recursive) deleteTree(f);
            if (f.exists() && !f.delete()) throw new Fail(409, "cannot delete: " + val1);
            sendText(ex, "text/plain", "");
        } else {
            // any other command name: the client's configurable "custom" / "ext" commands
            if (!f.exists()) throw new Fail(404, "not found: " + val1);
            String[] names = f.list();
            String answer = f.isDirectory()
                    ? cmd + " " + f.getName() + " " + (names == null ? 0 : names.length)
                    : cmd + " " + f.getName() + " " + f.length() + " " + crc(f, f.length());
            sendText(ex, "text/plain", answer);
        }
    }

    /** HEAD /script: headers filename, optional checksum (md5|crc) over the first n bytes of "Range: bytes=0-n". */
    private void scriptHead(HttpExchange ex) throws Fail, IOException {
        Headers in = ex.getRequestHeaders();
        String name = in.getFirst("filename");
        File f = existingFile(name);
        String checksum = in.getFirst("checksum");
        if (checksum != null) {
            long n = f.length();
            String range = in.getFirst("Range");
            if (range != null && range.matches("\\s*bytes=\\d+-\\d+\\s*"))
                n = Math.min(n, Long.parseLong(range.trim().substring(range.trim().indexOf('-') + 1)));
            if (checksum.equalsIgnoreCase("crc")) ex.getResponseHeaders().set("checksum", String.valueOf(crc(f, n)));
            else if (checksum.equalsIgnoreCase("md5")) ex.getResponseHeaders().set("checksum", md5(f, n));
            else throw new Fail(400, "unknown checksum: " + checksum);
        }
        ex.getResponseHeaders().set("size", String.valueOf(f.length()));
        ex.sendResponseHeaders(200, -1);
    }

    /** Sends a file, honouring "Range: bytes=a-b" (inclusive, HTTP semantics) with 206. */
    private void sendFile(HttpExchange ex, File f, boolean head) throws Fail, IOException {
        long total = f.length(), start = 0, end = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.trim().matches("bytes=(\\d+-\\d*|-\\d+)")) {
            String spec = range.trim().substring(6);
            String a = spec.substring(0, spec.indexOf('-')), b = spec.substring(spec.indexOf('-') + 1);
            if (a.isEmpty()) { start = Math.max(0, total - Long.parseLong(b)); }
            else { start = Long.parseLong(a); if (!b.isEmpty()) end = Math.min(end, Long.parseLong(b)); }
            if (start >= total || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                throw new Fail(416, "range not satisfiable: " + range);
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long len = Math.max(0, end - start + 1);
        Headers out = ex.getResponseHeaders();
        out.set("Content-Type", "application/octet-stream");
        out.set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
        if (head) {
            out.set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[65536];
            while (len > 0) {
                int r = raf.read(buf, 0, (int) Math.min(buf.length, len));
                if (r < 0) break;
                os.write(buf, 0, r);
                len -= r;
            }
        }
    }

    private static void sendText(HttpExchange ex, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static Map<String, String> parseForm(byte[] body, String contentType) throws Fail {
        String charset = "UTF-8";
        if (contentType != null)
            for (String p : contentType.split(";"))
                if (p.trim().toLowerCase(Locale.ROOT).startsWith("charset="))
                    charset = p.trim().substring(8).replace("\"", "");
        Map<String, String> form = new HashMap<String, String>();
        try {
            String s = new String(body, StandardCharsets.ISO_8859_1); // urlencoded form is ASCII
            for (String pair : s.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset);
                if (!form.containsKey(k)) form.put(k, v);
            }
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            throw new Fail(400, "bad form body: " + e.getMessage());
        }
        return form;
    }

    private static void deleteTree(File f) {
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static long crc(File f, long n) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[65536];
        try (InputStream in = new FileInputStream(f)) {
            int r;
            while (n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0) { crc.update(buf, 0, r); n -= r; }
        }
        return crc.getValue();
    }

    private static String md5(File f, long n) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            try (InputStream in = new FileInputStream(f)) {
                int r;
                while (n > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, n))) > 0) { md.update(buf, 0, r); n -= r; }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
