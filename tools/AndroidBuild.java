/*
 * Prepares an Android project's classes and resources for a plain JVM build and its tests. Library
 * archive classes are split between the main and test output. App and library res trees are copied
 * into one place and their XML is rewritten so the older packaging tool accepts it. That tool then
 * runs once to produce the resource package and the R sources. main drives every step: the helpers
 * read the static paths it sets first, and rewriting consults frameworkAttrs, so that set must be
 * filled before any res tree is copied.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven in generate-sources (JDK single-file program, no dependencies).
 * Usage: java tools/AndroidBuild.java PROJECT_DIR FRAMEWORK_RES_APK
 *
 * 1. Unzips the classes of every AAR that dependency:build-classpath listed into target/classes
 *    (compile scope) or target/test-classes (test scope only).
 * 2. Copies the app's and the libraries' res/ under target/android/res and rewrites what Debian's
 *    aapt v1 can't read.
 * 3. Runs one aapt for app + libraries: R.java of every package into target/generated-sources/aapt,
 *    resources into target/android/resources.ap_; library R classes are trimmed to their R.txt.
 * 4. Writes the three keys Robolectric reads from com/android/tools/test_config.properties.
 */
public class AndroidBuild {
    /**
     * Removed from the library package list so the app's own R is never trimmed; also written as
     * the custom package in the test config.
     */
    static final String APP_PACKAGE = "ru.talvovan.app_288000005791";
    /**
     * Set once at the start of main and only read by the helpers afterwards.
     */
    static Path project, target, androidDir;
    /** Framework attributes aapt's framework-res.apk knows; other android: attributes are dropped. */
    static Set<String> frameworkAttrs = new HashSet<>();

    /**
     * args[0] is the project directory and args[1] the framework resource APK; if either the APK
     * or aapt is missing, it throws before writing any output.
     */
    public static void main(String[] args) throws Exception {
        project = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        target = project.resolve("target");
        androidDir = target.resolve("android");
        if (!Files.exists(frameworkRes) || !onPath("aapt")) {
            throw new IllegalStateException("aapt or " + frameworkRes + " is missing: "
                    + "apt-get update && apt-get install -y aapt android-framework-res");
        }
        List<Path> compileAars = readList(androidDir.resolve("aar-compile.txt"));
        List<Path> testAars = readList(androidDir.resolve("aar-test.txt"));
        // An archive listed for both scopes is dropped from the test list, so its classes land
        // only in target/classes.
        testAars.removeAll(compileAars);

        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        // Compile archives go first; unzipClasses skips class files that already exist, so the
        // first archive supplying a class keeps it.
        for (Path aar : compileAars) unzipClasses(aar, classes);
        for (Path aar : testAars) unzipClasses(aar, testClasses);

        // Must run before copyRes and extractRes, because their rewriting asks known() which
        // attributes to keep.
        loadFrameworkAttrs(frameworkRes);
        Path resRoot = androidDir.resolve("res");
        // copyRes copies without replacing, so leftovers from an earlier run would make it fail.
        deleteTree(resRoot);
        List<String> resDirs = new ArrayList<>();
        Path appRes = project.resolve("src/main/res");
        Path appCopy = resRoot.resolve("app");
        // The app copy is always created and added first, even when the project has no res, so
        // aapt always gets at least one -S directory.
        if (Files.isDirectory(appRes)) copyRes(appRes, appCopy);
        Files.createDirectories(appCopy);
        resDirs.add(appCopy.toString());

        Map<String, Set<String>> libraryNames = new LinkedHashMap<>();
        int n = 0;
        for (Path aar : compileAars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = manifestPackage(zip);
                ZipEntry rtxt = zip.getEntry("R.txt");
                Set<String> names = new HashSet<>();
                if (rtxt != null) {
                    // R.txt lines look like "int string app_name 0x7f0a0001", giving the key
                    // "string/app_name"; lines with fewer than three tokens are skipped.
                    for (String line : new String(zip.getInputStream(rtxt).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                        String[] p = line.trim().split(" ");
                        if (p.length >= 3) names.add(p[1] + "/" + p[2]);
                    }
                }
                // A library without a readable manifest package or without R.txt names gets no R
                // of its own; archives sharing a package merge their names.
                if (pkg != null && !names.isEmpty()) {
                    libraryNames.computeIfAbsent(pkg, k -> new HashSet<>()).addAll(names);
                }
                // n counts every compile archive, so directory names stay unique even when an
                // archive has no res and is not added.
                Path copy = resRoot.resolve("lib" + (n++));
                if (extractRes(zip, copy)) resDirs.add(copy.toString());
            }
        }
        // The app's package would otherwise appear in --extra-packages and have its R trimmed.
        libraryNames.remove(APP_PACKAGE);

        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(), "-J", gen.toString(),
                "-F", androidDir.resolve("resources.ap_").toString()));
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // The colon-joined list, for example "a.b:c.d", makes aapt write an R.java for each
        // package in addition to the app's.
        if (!libraryNames.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libraryNames.keySet())); }
        // inheritIO sends aapt's output to the build log; a nonzero exit stops the build before
        // any trimming.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        for (Map.Entry<String, Set<String>> e : libraryNames.entrySet()) {
            // Package a.b.c maps to gen/a/b/c/R.java; a package aapt wrote no file for is skipped.
            Path r = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            if (Files.exists(r)) trimR(r, e.getValue());
        }

        // Placed under test-classes so it is on the test classpath only.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Properties props = new Properties();
        props.setProperty("android_resource_apk", androidDir.resolve("resources.ap_").toString());
        props.setProperty("android_merged_manifest", project.resolve("src/main/AndroidManifest.xml").toString());
        props.setProperty("android_custom_package", APP_PACKAGE);
        try (OutputStream out = Files.newOutputStream(config)) { props.store(out, null); }
    }

    /**
     * Looks for an executable with exactly this name in each PATH entry; an unset PATH yields
     * false.
     */
    static boolean onPath(String exe) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, exe))) return true;
        }
        return false;
    }

    /**
     * The file holds one list joined by the platform path separator; a missing file gives an empty
     * list and blank entries are skipped. The result is mutable, which main's removeAll needs.
     */
    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        for (String s : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!s.isBlank()) out.add(Paths.get(s.trim()));
        }
        return out;
    }

    /**
     * Takes classes.jar and any jar under libs/ inside the archive and copies only their .class
     * entries; other jar contents are not copied.
     */
    static void unzipClasses(Path aar, Path dest) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The nested jar is read as a stream straight from the outer entry;
                    // Files.copy(in, out) reads only the current entry because the stream ends at
                    // each entry's end.
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                            if (c.isDirectory() || !c.getName().endsWith(".class")) continue;
                            Path out = dest.resolve(c.getName());
                            if (Files.exists(out)) continue;
                            Files.createDirectories(out.getParent());
                            Files.copy(in, out);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the manifest as UTF-8 text and returns the first package attribute, or null when there
     * is no manifest or no match.
     */
    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        if (m == null) return null;
        Matcher mt = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8));
        return mt.find() ? mt.group(1) : null;
    }

    /**
     * Strips the four-character "res/" prefix, so "res/values/values.xml" becomes
     * dest/values/values.xml. Returns false when the archive has no res files; the directory is
     * then never created and the caller does not add it.
     */
    static boolean extractRes(ZipFile zip, Path dest) throws IOException {
        boolean any = false;
        for (ZipEntry e : Collections.list(zip.entries())) {
            if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
            Path out = dest.resolve(e.getName().substring(4));
            Files.createDirectories(out.getParent());
            Files.write(out, zip.getInputStream(e).readAllBytes());
            any = true;
        }
        if (any) rewriteTree(dest);
        return any;
    }

    /**
     * Files.copy without a replace option fails on an existing target, which is why main clears
     * the res root first.
     */
    static void copyRes(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isDirectory(f)) continue;
                Path out = to.resolve(from.relativize(f).toString());
                Files.createDirectories(out.getParent());
                Files.copy(f, out);
            }
        }
        rewriteTree(to);
    }

    /**
     * Collects each name from lines like "spec resource 0x... android:attr/name". Stderr is merged
     * into stdout and read to the end before waitFor, so the process cannot block on a full pipe.
     */
    static void loadFrameworkAttrs(Path apk) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
        Pattern attr = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
    }

    // ---- rewriting of res/ for aapt v1 ----

    static final Pattern QUALIFIER_API = Pattern.compile("-v(\\d+)$");

    /**
     * Two passes over one tree: first every <macro> in any values* directory is gathered, so
     * substitutions work whatever the listing order. Then directories whose name ends in -vN with
     * N above 29 are deleted (values-v31 goes, values-v29 stays), and each remaining .xml file is
     * rewritten. Macros of one tree never apply to another.
     */
    static void rewriteTree(Path res) throws IOException {
        List<Path> dirs = new ArrayList<>();
        try (var s = Files.list(res)) { s.forEach(dirs::add); }
        Map<String, String> macros = new HashMap<>();
        for (Path dir : dirs) {
            if (!dir.getFileName().toString().startsWith("values")) continue;
            try (var s = Files.list(dir)) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    // Every file in a values directory is scanned, not only .xml files.
                    Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
            }
        }
        for (Path dir : dirs) {
            Matcher api = QUALIFIER_API.matcher(dir.getFileName().toString());
            if (api.find() && Integer.parseInt(api.group(1)) > 29) {
                deleteTree(dir);
                continue;
            }
            // The listing is taken before rewriting, because rewriteXml can write new inline files
            // into this same directory.
            List<Path> files = new ArrayList<>();
            try (var s = Files.list(dir)) { s.forEach(files::add); }
            for (Path f : files) {
                if (f.toString().endsWith(".xml")) rewriteXml(f, dir.getFileName().toString().startsWith("values"), macros);
            }
        }
    }

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern ANDROID_ATTR_IN_ITEM = Pattern.compile("<item name=\"android:(\\w+)\"[^>]*>.*?</item>", Pattern.DOTALL);
    static final Pattern ANDROID_ATTR_XML = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * Group 1 is the attribute text; group 2 is "/" for a self-closing declaration.
     */
    static final Pattern ATTR_DECL = Pattern.compile("<attr\\s([^>]*?)(/?)>");
    static final Pattern ANDROID_NAME = Pattern.compile("name=\"android:(\\w+)\"");
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([0-9.]+)%</dimen>");
    /**
     * The tempered body allows no nested <aapt:attr opening, so each match is an innermost block;
     * group 1 is the attribute name and group 2 the trimmed body.
     */
    static final Pattern INLINE_AAPT = Pattern.compile("<aapt:attr name=\"([^\"]+)\">\\s*((?:(?!<aapt:attr).)*?)\\s*</aapt:attr>", Pattern.DOTALL);

    /**
     * values is true for files under a values* directory; the file is written back only when the
     * text changed.
     */
    static void rewriteXml(Path f, boolean values, Map<String, String> macros) throws IOException {
        String s = Files.readString(f, StandardCharsets.UTF_8);
        String o = s;
        if (values) {
            // Both self-closing and content-bearing <id> elements become <item type="id">, and any
            // content is dropped.
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("<id name=\"([^\"]+)\">[^<]*</id>", "<item type=\"id\" name=\"$1\"/>");
            s = MACRO.matcher(s).replaceAll("");
            // For example, <dimen name="w">50%</dimen> becomes <item type="dimen"
            // format="fraction" name="w">50%</item>.
            s = PERCENT_DIMEN.matcher(s).replaceAll(r -> "<item type=\"dimen\" format=\"fraction\" name=\"" + r.group(1) + "\">" + r.group(2) + "%</item>");
            // A known android: attribute loses its format; an unknown one is renamed android_x and
            // given format="float" if it has none. Declarations without an android: name are
            // returned unchanged, and quoteReplacement keeps $ and \ literal.
            s = ATTR_DECL.matcher(s).replaceAll(r -> {
                Matcher n = ANDROID_NAME.matcher(r.group(1));
                if (!n.find()) return Matcher.quoteReplacement(r.group());
                String attrs = r.group(1);
                if (known(n.group(1))) {
                    attrs = attrs.replaceAll("\\s*format=\"[^\"]*\"", "");
                } else {
                    attrs = attrs.replace("android:" + n.group(1), "android_" + n.group(1));
                    if (!attrs.contains("format=")) attrs += " format=\"float\"";
                }
                return Matcher.quoteReplacement("<attr " + attrs.trim() + r.group(2) + ">");
            });
            // Whole style items that set an android: attribute not in frameworkAttrs are removed.
            s = ANDROID_ATTR_IN_ITEM.matcher(s).replaceAll(r -> known(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
        } else {
            // Removes each unknown android: attribute together with its leading whitespace.
            s = ANDROID_ATTR_XML.matcher(s).replaceAll(r -> known(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
            s = s.replaceAll("\"@id/", "\"@+id/");
            String dirName = f.getParent().getFileName().toString();
            // The first name segment becomes "drawable": "layout-land" gives "drawable-land". The
            // prefix is empty for files already in that directory, otherwise for example
            // "layout_".
            Path outDir = f.getParent().resolveSibling(dirName.replaceFirst("^[^-]+", "drawable"));
            String prefix = outDir.equals(f.getParent()) ? "" : dirName.replaceFirst("-.*", "") + "_";
            int k = 0;
            // Each pass extracts the innermost blocks, which can leave an enclosing block
            // innermost for the next pass. k keeps counting across passes, so the first block of
            // layout/main.xml becomes drawable/layout_main_inline0.xml.
            for (Matcher m = INLINE_AAPT.matcher(s); m.find(); m = INLINE_AAPT.matcher(s)) {
                m.reset();
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String base = prefix + f.getFileName().toString().replace(".xml", "") + "_inline" + (k++);
                    Files.createDirectories(outDir);
                    Path out = outDir.resolve(base + ".xml");
                    String body = m.group(2);
                    // The extracted body stands alone as a file, so its root tag needs the android
                    // namespace declared.
                    if (!body.contains("xmlns:android")) {
                        body = body.replaceFirst("^<(\\S+)", "<$1 xmlns:android=\"http://schemas.android.com/apk/res/android\"");
                    }
                    Files.writeString(out, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body, StandardCharsets.UTF_8);
                    // After the text before the match is copied, everything from the last '>' (the
                    // end of the parent's opening tag) is cut, and that tag is closed again with
                    // the new attribute, e.g. <path ...
                    // android:fillColor="@drawable/layout_main_inline0">.
                    m.appendReplacement(sb, "");
                    int lastTag = sb.lastIndexOf(">");
                    sb.setLength(lastTag);
                    sb.append(" ").append(m.group(1)).append("=\"@drawable/").append(base).append("\">");
                }
                m.appendTail(sb);
                s = sb.toString();
            }
        }
        // A macro reference is replaced when it ends an attribute value (followed by a quote) or
        // element text (followed by '<').
        for (Map.Entry<String, String> e : macros.entrySet()) {
            s = s.replace("@macro/" + e.getKey() + "\"", e.getValue() + "\"");
            s = s.replace("@macro/" + e.getKey() + "<", e.getValue() + "<");
        }
        // Every system_ framework color reference becomes a fixed grey.
        s = s.replaceAll("@android:color/system_\\w+", "#ff808080");
        if (!s.equals(o)) Files.writeString(f, s, StandardCharsets.UTF_8);
    }

    static boolean known(String attr) { return frameworkAttrs.contains(attr); }


    // ---- library R trimming ----

    static void trimR(Path r, Set<String> keep) throws IOException {
        // Keeps class headers, plain lines and only those int or int[] fields whose "type/name" is
        // in keep. Comments and blank lines are dropped, and multi-line declarations are buffered
        // until their ';'.
        List<String> lines = Files.readAllLines(r, StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        String type = null;
        StringBuilder decl = null;
        boolean keepDecl = false, comment = false;
        for (String line : lines) {
            String t = line.trim();
            if (comment || t.startsWith("/*")) {
                comment = !t.contains("*/");
                continue;
            }
            // Continuation lines of a buffered declaration are kept or discarded as a whole once
            // its ';' arrives.
            if (decl != null) {
                if (keepDecl) decl.append(line).append('\n');
                if (t.endsWith(";")) {
                    if (keepDecl) out.append(decl);
                    decl = null;
                }
                continue;
            }
            // The inner class header sets the type used for keys, e.g. class string with field
            // app_name gives "string/app_name"; the outer R class line never sets it.
            Matcher cls = Pattern.compile("public static final class (\\w+) \\{").matcher(t);
            if (cls.find() && !t.startsWith("public final class R")) {
                type = cls.group(1);
                out.append(line).append('\n');
                continue;
            }
            Matcher field = Pattern.compile("public static (?:final )?int(\\[\\])? (\\w+)").matcher(t);
            if (type != null && field.find()) {
                keepDecl = keep.contains(type + "/" + field.group(2));
                if (t.endsWith(";")) {
                    if (keepDecl) out.append(line).append('\n');
                } else {
                    decl = new StringBuilder();
                    if (keepDecl) decl.append(line).append('\n');
                }
                continue;
            }
            // Closing braces, the package line and other code pass through unchanged.
            if (t.isEmpty()) continue;
            out.append(line).append('\n');
        }
        Files.writeString(r, out.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Reverse path order visits children before their parent, so each directory is empty when
     * deleted; a missing path does nothing.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) {
            s.sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
    }
}
