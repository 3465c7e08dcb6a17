// Stand-in for the app's server, for tests and local runs. It is not the real server: this part
// is a small WebDAV server that keeps the files it is sent in a folder on disk.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import static standin.AppServer.TEXT;
import static standin.AppServer.send;

/**
 * WebDAV under /webdav/, files kept in a folder on disk. Every request needs the Basic
 * credentials of an account (else 401 with "WWW-Authenticate: Basic realm="webdav""); an
 * account's first authenticated request makes its home folder users/&lt;account id&gt;/, and any
 * account may reach any path. Paths are percent-decoded in UTF-8 segment by segment; a ".."
 * segment is a 400.
 * <ul>
 * <li>PROPFIND (Depth 0 or 1, missing or "infinity" taken as 1): 207 multistatus with
 * displayname, resourcetype, getcontentlength and getcontenttype (files only), getlastmodified;
 * 404 when missing.</li>
 * <li>GET: 200 with a file's bytes; 405 on a folder; 404 when missing.</li>
 * <li>PUT: 201 new, 204 replaced; 409 parent missing; 405 onto a folder.</li>
 * <li>DELETE (files and folders, recursively): 204; 404 when missing.</li>
 * <li>MKCOL: 201; 405 when it exists; 409 parent missing.</li>
 * <li>COPY and MOVE (headers Destination and Overwrite T/F, missing = T): 201 new, 204
 * replaced; 412 when the destination exists and Overwrite is F; 409 destination's parent
 * missing; 404 source missing; 403 when source and destination overlap; 502 when the
 * destination is not under /webdav/.</li>
 * <li>Any other method: 405 with Allow.</li>
 * </ul>
 */
public final class WebDav {
    /** The path the WebDAV root is served at; AppServer gives it its own context. */
    static final String PREFIX = "/webdav";
    private static final String XML = "application/xml; charset=utf-8";
    private static final String DEFAULT_TYPE = "application/octet-stream";
    private static final String ALL_METHODS = "PROPFIND, GET, PUT, DELETE, MKCOL, COPY, MOVE";
    private static final String FILE_METHODS = "PROPFIND, GET, PUT, DELETE, COPY, MOVE";
    private static final String FOLDER_METHODS = "PROPFIND, DELETE, COPY, MOVE";
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    /** lowercased extension → content type */
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("txt", "text/plain"),
            Map.entry("log", "text/plain"),
            Map.entry("htm", "text/html"),
            Map.entry("html", "text/html"),
            Map.entry("css", "text/css"),
            Map.entry("csv", "text/csv"),
            Map.entry("xml", "application/xml"),
            Map.entry("json", "application/json"),
            Map.entry("pdf", "application/pdf"),
            Map.entry("rtf", "application/rtf"),
            Map.entry("doc", "application/msword"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("xls", "application/vnd.ms-excel"),
            Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            Map.entry("ppt", "application/vnd.ms-powerpoint"),
            Map.entry("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
            Map.entry("odt", "application/vnd.oasis.opendocument.text"),
            Map.entry("ods", "application/vnd.oasis.opendocument.spreadsheet"),
            Map.entry("zip", "application/zip"),
            Map.entry("rar", "application/vnd.rar"),
            Map.entry("7z", "application/x-7z-compressed"),
            Map.entry("gz", "application/gzip"),
            Map.entry("apk", "application/vnd.android.package-archive"),
            Map.entry("png", "image/png"),
            Map.entry("jpg", "image/jpeg"),
            Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"),
            Map.entry("webp", "image/webp"),
            Map.entry("bmp", "image/bmp"),
            Map.entry("svg", "image/svg+xml"),
            Map.entry("mp3", "audio/mpeg"),
            Map.entry("m4a", "audio/mp4"),
            Map.entry("ogg", "audio/ogg"),
            Map.entry("wav", "audio/wav"),
            Map.entry("mp4", "video/mp4"),
            Map.entry("3gp", "video/3gpp"),
            Map.entry("avi", "video/x-msvideo"));

    private final Accounts accounts;
    /** the folder the WebDAV root is kept in, absolute */
    private final Path root;
    /** the ids of the accounts whose home folder has been made */
    private final Set<String> provisioned = ConcurrentHashMap.newKeySet();

    WebDav(Accounts accounts, Path folder) throws IOException {
        this.accounts = accounts;
        this.root = folder.toAbsolutePath().normalize();
        Files.createDirectories(root);
    }

    // ---------------------------------------------------------------- for tests, as another client

    /** The bytes of the file at this path (relative to the WebDAV root, e.g. "users/3/report.txt"), or null. */
    public synchronized byte[] read(String path) {
        Path file = resolve(apiPath(path));
        try {
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the file at this path, making its parent folders as needed. */
    public synchronized void write(String path, byte[] data) {
        List<String> segments = apiPath(path);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("the root is a folder");
        }
        Path file = resolve(segments);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Makes the folder at this path and its parents as needed. */
    public synchronized void makeFolder(String path) {
        try {
            Files.createDirectories(resolve(apiPath(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True when a file or folder is at this path. */
    public synchronized boolean exists(String path) {
        return Files.exists(resolve(apiPath(path)));
    }

    /** The names in the folder at this path, sorted, folders with a trailing "/"; empty when it is not a folder. */
    public synchronized List<String> list(String path) {
        Path folder = resolve(apiPath(path));
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try {
            List<String> names = new ArrayList<>();
            for (String name : childNames(folder)) {
                names.add(Files.isDirectory(folder.resolve(name)) ? name + "/" : name);
            }
            names.sort(null);
            return names;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A path of the Java API in segments; a bad path is an IllegalArgumentException. */
    private static List<String> apiPath(String path) {
        try {
            return segments(path == null ? "" : path, false);
        } catch (AppServer.BadRequest e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    // ---------------------------------------------------------------- requests

    /** Answers one request under /webdav; AppServer gives this its own context. */
    void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = AppServer.readBody(ex);
            String rawPath = ex.getRequestURI().getRawPath();
            if (!rawPath.equals(PREFIX) && !rawPath.startsWith(PREFIX + "/")) {
                send(ex, 404, TEXT, "Not found");
                return;
            }
            String email = accounts.authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (email == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"webdav\"");
                empty(ex, 401);
                return;
            }
            provideHome(accounts.find(email).get("id"));
            List<String> path = segments(rawPath.substring(PREFIX.length()), true);
            // One request at a time, and not at the same time as the Java callers.
            synchronized (this) {
                switch (ex.getRequestMethod()) {
                    case "PROPFIND" -> propfind(ex, path);
                    case "GET" -> get(ex, path);
                    case "PUT" -> put(ex, path, body);
                    case "DELETE" -> delete(ex, path);
                    case "MKCOL" -> mkcol(ex, path);
                    case "COPY" -> copyOrMove(ex, path, false);
                    case "MOVE" -> copyOrMove(ex, path, true);
                    default -> notAllowed(ex, ALL_METHODS);
                }
            }
        } catch (AppServer.BadRequest e) {
            answerError(ex, 400, e.getMessage());
        } catch (IOException | RuntimeException e) {
            answerError(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Makes users/&lt;id&gt;/ on the account's first authenticated request. */
    private void provideHome(String accountId) throws IOException {
        if (provisioned.add(accountId)) {
            try {
                synchronized (this) {
                    Files.createDirectories(resolve(List.of("users", accountId)));
                }
            } catch (IOException | RuntimeException e) {
                provisioned.remove(accountId);
                throw e;
            }
        }
    }

    private void propfind(HttpExchange ex, List<String> path) throws IOException {
        String depthHeader = ex.getRequestHeaders().getFirst("Depth");
        String depth = depthHeader == null ? "1" : depthHeader.trim().toLowerCase(Locale.ROOT);
        if (!List.of("0", "1", "infinity").contains(depth)) {
            throw new AppServer.BadRequest("bad Depth: " + depthHeader);
        }
        Path target = resolve(path);
        if (!Files.exists(target)) {
            send(ex, 404, TEXT, "Not found");
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<d:multistatus xmlns:d=\"DAV:\">\n");
        appendResponse(xml, path, target);
        if (!depth.equals("0") && Files.isDirectory(target)) {
            for (String name : childNames(target)) {
                List<String> child = new ArrayList<>(path);
                child.add(name);
                appendResponse(xml, child, target.resolve(name));
            }
        }
        xml.append("</d:multistatus>\n");
        send(ex, 207, XML, xml.toString());
    }

    /** One &lt;d:response&gt; with the properties of a file or folder. */
    private static void appendResponse(StringBuilder xml, List<String> path, Path target) throws IOException {
        boolean folder = Files.isDirectory(target);
        xml.append("<d:response><d:href>").append(escape(href(path, folder))).append("</d:href>");
        xml.append("<d:propstat><d:prop>");
        xml.append("<d:displayname>").append(escape(path.isEmpty() ? "" : path.get(path.size() - 1))).append("</d:displayname>");
        xml.append(folder ? "<d:resourcetype><d:collection/></d:resourcetype>" : "<d:resourcetype/>");
        if (!folder) {
            xml.append("<d:getcontentlength>").append(Files.size(target)).append("</d:getcontentlength>");
            xml.append("<d:getcontenttype>").append(escape(contentType(target.getFileName().toString()))).append("</d:getcontenttype>");
        }
        xml.append("<d:getlastmodified>").append(lastModified(target)).append("</d:getlastmodified>");
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>\n");
    }

    private void get(HttpExchange ex, List<String> path) throws IOException {
        Path file = resolve(path);
        if (Files.isDirectory(file)) {
            notAllowed(ex, FOLDER_METHODS);
            return;
        }
        if (!Files.isRegularFile(file)) {
            send(ex, 404, TEXT, "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        ex.getResponseHeaders().set("Last-Modified", lastModified(file));
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private void put(HttpExchange ex, List<String> path, byte[] body) throws IOException {
        Path file = resolve(path);
        if (path.isEmpty() || Files.isDirectory(file)) {
            notAllowed(ex, FOLDER_METHODS);
            return;
        }
        if (!Files.isDirectory(file.getParent())) {
            send(ex, 409, TEXT, "The parent folder does not exist");
            return;
        }
        boolean replaced = Files.exists(file);
        Files.write(file, body);
        empty(ex, replaced ? 204 : 201);
    }

    private void delete(HttpExchange ex, List<String> path) throws IOException {
        Path target = resolve(path);
        if (path.isEmpty()) {
            send(ex, 403, TEXT, "The root cannot be deleted");
            return;
        }
        if (!Files.exists(target)) {
            send(ex, 404, TEXT, "Not found");
            return;
        }
        deleteTree(target);
        empty(ex, 204);
    }

    private void mkcol(HttpExchange ex, List<String> path) throws IOException {
        Path folder = resolve(path);
        if (Files.exists(folder)) {
            notAllowed(ex, Files.isDirectory(folder) ? FOLDER_METHODS : FILE_METHODS);
            return;
        }
        if (!Files.isDirectory(folder.getParent())) {
            send(ex, 409, TEXT, "The parent folder does not exist");
            return;
        }
        Files.createDirectory(folder);
        empty(ex, 201);
    }

    /** COPY (Depth 0 copies a folder without its contents) and MOVE. */
    private void copyOrMove(HttpExchange ex, List<String> path, boolean move) throws IOException {
        List<String> destinationPath = destination(ex.getRequestHeaders().getFirst("Destination"));
        if (destinationPath == null) {
            send(ex, 502, TEXT, "The destination is not on this WebDAV server");
            return;
        }
        String overwriteHeader = ex.getRequestHeaders().getFirst("Overwrite");
        String overwrite = overwriteHeader == null ? "T" : overwriteHeader.trim().toUpperCase(Locale.ROOT);
        if (!overwrite.equals("T") && !overwrite.equals("F")) {
            throw new AppServer.BadRequest("bad Overwrite: " + overwriteHeader);
        }
        Path source = resolve(path);
        Path destination = resolve(destinationPath);
        if (!Files.exists(source)) {
            send(ex, 404, TEXT, "Not found");
            return;
        }
        if (destinationPath.isEmpty() ? !Files.isDirectory(destination) : !Files.isDirectory(destination.getParent())) {
            send(ex, 409, TEXT, "The destination's parent folder does not exist");
            return;
        }
        boolean replaced = Files.exists(destination);
        if (replaced && overwrite.equals("F")) {
            send(ex, 412, TEXT, "The destination exists");
            return;
        }
        if (destination.startsWith(source) || source.startsWith(destination)) {
            send(ex, 403, TEXT, "The source and the destination overlap");
            return;
        }
        if (replaced) {
            deleteTree(destination);
        }
        if (move) {
            Files.move(source, destination);
        } else if (Files.isDirectory(source) && "0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
            Files.createDirectory(destination);
        } else {
            copyTree(source, destination);
        }
        empty(ex, replaced ? 204 : 201);
    }

    /**
     * The path under /webdav/ of a Destination header (an absolute URL or an absolute path,
     * percent-encoded), or null when it is elsewhere.
     */
    private static List<String> destination(String header) {
        if (header == null || header.isBlank()) {
            throw new AppServer.BadRequest("no Destination");
        }
        String rawPath;
        try {
            rawPath = new URI(header.trim()).getRawPath();
        } catch (URISyntaxException e) {
            throw new AppServer.BadRequest("bad Destination: " + header);
        }
        if (rawPath == null || !rawPath.equals(PREFIX) && !rawPath.startsWith(PREFIX + "/")) {
            return null;
        }
        return segments(rawPath.substring(PREFIX.length()), true);
    }

    private static void notAllowed(HttpExchange ex, String allow) throws IOException {
        ex.getResponseHeaders().set("Allow", allow);
        send(ex, 405, TEXT, "Method not allowed");
    }

    /** An answer with no body and no Content-Type. */
    private static void empty(HttpExchange ex, int status) throws IOException {
        ex.sendResponseHeaders(status, -1);
    }

    /** Sends an error unless the answer has already begun. */
    private static void answerError(HttpExchange ex, int status, String message) throws IOException {
        if (ex.getResponseCode() == -1) {
            send(ex, status, TEXT, message);
        }
    }

    // ---------------------------------------------------------------- paths and files

    /**
     * Splits a path on "/" into its names, leaving out empty and "." segments.
     *
     * @param percentEncoded whether each segment is to be percent-decoded in UTF-8 first
     * @throws AppServer.BadRequest for a ".." segment, bad percent-encoding, or a name with "/", "\" or NUL
     */
    private static List<String> segments(String path, boolean percentEncoded) {
        List<String> result = new ArrayList<>();
        for (String raw : path.split("/")) {
            String name = percentEncoded ? percentDecode(raw) : raw;
            if (name.isEmpty() || name.equals(".")) {
                continue;
            }
            if (name.equals("..")) {
                throw new AppServer.BadRequest("\"..\" is not allowed in a path");
            }
            if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
                throw new AppServer.BadRequest("bad name in path: " + name);
            }
            result.add(name);
        }
        return result;
    }

    /** "%D0%B0" → "а"; unlike URLDecoder, "+" stays a plus. */
    private static String percentDecode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%') {
                int high = i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
                int low = high < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
                if (low < 0) {
                    throw new AppServer.BadRequest("bad percent-encoding: " + s);
                }
                bytes.write(high * 16 + low);
                i += 3;
            } else {
                int end = s.indexOf('%', i);
                end = end < 0 ? s.length() : end;
                bytes.writeBytes(s.substring(i, end).getBytes(StandardCharsets.UTF_8));
                i = end;
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            throw new AppServer.BadRequest("not UTF-8: " + s);
        }
    }

    /** Each name's UTF-8 bytes percent-encoded except letters, digits and "-._~". */
    private static String percentEncode(String name) {
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || "-._~".indexOf(c) >= 0)) {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
        }
        return sb.toString();
    }

    /** "/webdav/users/3/%D0%BE%D1%82%D1%87%D1%91%D1%82.txt", folders ending with "/". */
    private static String href(List<String> path, boolean folder) {
        StringBuilder sb = new StringBuilder(PREFIX).append('/');
        for (int i = 0; i < path.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(percentEncode(path.get(i)));
        }
        if (folder && !path.isEmpty()) {
            sb.append('/');
        }
        return sb.toString();
    }

    /** The file or folder at these names under the root; the names have been checked by {@link #segments}. */
    private Path resolve(List<String> path) {
        Path result = root;
        for (String name : path) {
            result = result.resolve(name);
        }
        if (!result.normalize().startsWith(root)) {
            throw new AppServer.BadRequest("path outside the WebDAV root");
        }
        return result;
    }

    /** The names in a folder, sorted. */
    private static List<String> childNames(Path folder) throws IOException {
        try (Stream<Path> children = Files.list(folder)) {
            return children.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    private static String contentType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return TYPES.getOrDefault(extension, DEFAULT_TYPE);
    }

    /** The RFC 1123 date of the last change, in GMT. */
    private static String lastModified(Path target) throws IOException {
        return HTTP_DATE.format(Files.getLastModifiedTime(target).toInstant());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Copies a file, or a folder with all it holds, to a path that does not exist yet. */
    private static void copyTree(Path from, Path to) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectory(to.resolve(from.relativize(dir)));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file)));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Deletes a file, or a folder with all it holds; nothing when it does not exist. */
    static void deleteTree(Path target) throws IOException {
        if (!Files.exists(target)) {
            return;
        }
        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                if (e != null) {
                    throw e;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
