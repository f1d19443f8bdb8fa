import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by exec-maven-plugin in generate-sources as `java tools/AndroidPrep.java key=value ...`).
 * Puts the AAR libraries on the class path (their classes.jar and libs/*.jar are extracted into target/classes, or
 * target/test-classes for test-only AARs), sanitises their resources for Debian's aapt v1, runs aapt once over the
 * app's and the libraries' resources (R.java for the app and the extra packages, the resource apk Robolectric reads),
 * writes an R class for every library package, and the test_config.properties that points Robolectric at them.
 */
public class AndroidPrep {
    static Path base, out;
    static Map<String, String> arg = new HashMap<>();
    static Set<String> publicAttrs = new HashSet<>(), publicRes = new HashSet<>();
    static Map<String, Map<String, Integer>> fixes = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) arg.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        base = Paths.get(arg.getOrDefault("basedir", "."));
        out = base.resolve("target/android");
        Files.createDirectories(out);
        sourceFarm();
        List<Path> mainAars = aars("aars.main"), testAars = aars("aars.test");
        testAars.removeAll(mainAars);
        String fingerprint = fingerprint(mainAars, testAars);
        Path fp = out.resolve("fingerprint"), extracted = out.resolve("extracted-classes.txt");
        if (Files.exists(fp) && Files.readString(fp).equals(fingerprint) && Files.exists(extracted)
                && Files.readAllLines(extracted).stream().limit(1).allMatch(f -> Files.exists(Paths.get(f)))) {
            System.out.println("[android] up to date");
            return;
        }
        Files.deleteIfExists(fp);
        if (Files.exists(extracted)) for (String f : Files.readAllLines(extracted)) Files.deleteIfExists(Paths.get(f));
        loadFramework();
        List<String> written = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>(), assetDirs = new ArrayList<>();
        List<String[]> libRTxt = new ArrayList<>();
        StringBuilder activities = new StringBuilder();
        for (Path aar : concat(mainAars, testAars)) {
            boolean test = testAars.contains(aar);
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = out.resolve("aar").resolve(name);
            deleteTree(dir);
            unzip(aar, dir);
            Path classesOut = base.resolve(test ? "target/test-classes" : "target/classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            for (Path jar : jars) written.addAll(extractClasses(jar, classesOut));
            if (Files.isDirectory(dir.resolve("res"))) {
                sanitise(name, dir.resolve("res"));
                resDirs.add(dir.resolve("res"));
            }
            if (Files.isDirectory(dir.resolve("assets"))) assetDirs.add(dir.resolve("assets"));
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                String m = Files.readString(manifest);
                Matcher pk = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                String pkg = pk.find() ? pk.group(1) : null;
                Path rtxt = dir.resolve("R.txt");
                if (pkg != null && Files.exists(rtxt) && Files.size(rtxt) > 0) libRTxt.add(new String[]{pkg, rtxt.toString()});
                Matcher act = Pattern.compile("<(activity(?:-alias)?)\\b(?:[^>\"]|\"[^\"]*\")*>").matcher(m);
                while (act.find()) {
                    int to = m.charAt(act.end() - 2) != '/' ? m.indexOf("</" + act.group(1) + ">", act.end()) + act.group(1).length() + 3 : act.end();
                    String a = m.substring(act.start(), to).replaceAll("\\s+tools:\\w+=\"[^\"]*\"", "")
                            .replace("${applicationId}", arg.getOrDefault("package", ""));
                    activities.append("        ").append(qualify(a, pkg)).append('\n');
                }
            }
        }
        Files.write(extracted, written);
        // merged manifest: the app's, plus the libraries' activities
        String app = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        int end = app.lastIndexOf("</application>");
        String merged = end < 0 ? app : app.substring(0, end) + activities + "    " + app.substring(end);
        Path mergedManifest = out.resolve("AndroidManifest.xml");
        Files.writeString(mergedManifest, merged);
        // merged assets: the app's first
        Path assets = out.resolve("assets");
        deleteTree(assets);
        Files.createDirectories(assets);
        List<Path> allAssets = new ArrayList<>();
        if (Files.isDirectory(base.resolve("src/main/assets"))) allAssets.add(base.resolve("src/main/assets"));
        allAssets.addAll(assetDirs);
        for (Path a : allAssets) copyTree(a, assets);
        // aapt: app resources first (the first -S wins), then the libraries, consumers before their dependencies
        Path rDir = base.resolve("target/generated-sources/android-r");
        deleteTree(rDir);
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--no-crunch", "--auto-add-overlay",
                "-M", mergedManifest.toString(), "-I", arg.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk")));
        if (arg.containsKey("extraPackages")) cmd.addAll(List.of("--extra-packages", arg.get("extraPackages")));
        cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
        cmd.addAll(List.of("-A", assets.toString(), "-J", rDir.toString(), "--output-text-symbols", out.toString(),
                "-F", out.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // library R classes: the fields of each library's R.txt with the final ids
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        Set<String> appPackages = new HashSet<>(List.of(arg.getOrDefault("package", "")));
        appPackages.addAll(Arrays.asList(arg.getOrDefault("extraPackages", "").split(":")));
        Set<String> done = new HashSet<>();
        for (String[] lib : libRTxt) if (!appPackages.contains(lib[0]) && done.add(lib[0])) writeR(lib[0], Paths.get(lib[1]), ids, rDir);
        Files.writeString(out.resolve("res-fixes.txt"), fixes.entrySet().stream().map(e -> e.getKey() + ": " + e.getValue())
                .collect(Collectors.joining("\n", "", "\n")));
        // Robolectric (binary resources)
        Path cfg = base.resolve("target/test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_resource_apk=" + out.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + mergedManifest.toAbsolutePath() + "\n"
                + "android_merged_assets=" + assets.toAbsolutePath() + "\n"
                + "android_custom_package=" + arg.getOrDefault("package", "") + "\n");
        Files.writeString(fp, fingerprint);
        System.out.println("[android] " + (mainAars.size() + testAars.size()) + " AARs, " + written.size()
                + " class files, " + done.size() + " library R classes");
    }

    /**
     * The sources that are built: every file under `sources` but those that the pom's exclusion list names (globs
     * relative to `sources`), linked into `farm`, which kotlinc and javac compile.
     */
    static void sourceFarm() throws IOException {
        Path src = base.resolve(arg.get("sources")), farm = base.resolve(arg.get("farm"));
        List<PathMatcher> excluded = new ArrayList<>();
        for (String line : arg.getOrDefault("exclude", "").split("\\R")) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) excluded.add(FileSystems.getDefault().getPathMatcher("glob:" + line));
        }
        deleteTree(farm);
        int n = 0;
        try (Stream<Path> s = Files.walk(src)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                Path rel = src.relativize(f);
                if (excluded.stream().anyMatch(m -> m.matches(rel))) continue;
                Path t = farm.resolve(rel);
                Files.createDirectories(t.getParent());
                Files.createSymbolicLink(t, f.toAbsolutePath());
                n++;
            }
        }
        System.out.println("[android] " + n + " source files built");
    }

    static List<Path> concat(List<Path> a, List<Path> b) { List<Path> l = new ArrayList<>(a); l.addAll(b); return l; }

    static List<Path> aars(String key) throws IOException {
        Path f = Paths.get(arg.get(key));
        if (!Files.exists(f)) return new ArrayList<>();
        return Arrays.stream(Files.readString(f).trim().split(File.pathSeparator)).filter(s -> s.endsWith(".aar"))
                .map(Paths::get).collect(Collectors.toCollection(ArrayList::new));
    }

    static String fingerprint(List<Path> mainAars, List<Path> testAars) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        List<Path> inputs = new ArrayList<>(concat(mainAars, testAars));
        inputs.add(base.resolve("tools/AndroidPrep.java"));
        inputs.add(base.resolve("src/main/AndroidManifest.xml"));
        for (String d : List.of("src/main/res", "src/main/assets"))
            if (Files.isDirectory(base.resolve(d))) try (Stream<Path> s = Files.walk(base.resolve(d))) { s.sorted().forEach(inputs::add); }
        md.update(String.join(" ", arg.values()).getBytes(StandardCharsets.UTF_8));
        for (Path p : inputs) md.update((p + ":" + (Files.exists(p) ? Files.getLastModifiedTime(p).toMillis() + ":" + Files.size(p) : "-") + "\n").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(md.digest());
    }

    /** Public attributes and resources of the framework, from `aapt dump resources` (flags=0x40000000 = public). */
    static void loadFramework() throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", arg.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk")).start();
        Pattern spec = Pattern.compile("spec resource 0x\\w+ android:(\\w+)/(\\S+): flags=0x40000000");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = spec.matcher(line);
                if (!m.find()) continue;
                publicRes.add(m.group(1) + "/" + m.group(2));
                if (m.group(1).equals("attr")) publicAttrs.add(m.group(2));
            }
        }
        p.waitFor();
    }

    static void fix(String aar, String what) { fixes.computeIfAbsent(aar, k -> new TreeMap<>()).merge(what, 1, Integer::sum); }

    /** Rewrites the resources that aapt v1 with the API-29 framework cannot read (see BUILD.md pitfall 7). */
    static void sanitise(String aar, Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String s = Files.readString(f), o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            if (!macros.isEmpty()) {
                s = macro.matcher(s).replaceAll("");
                for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                    Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
                    StringBuilder b = new StringBuilder();
                    while (m.find()) { m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group()))); fix(aar, "macro-expanded"); }
                    m.appendTail(b);
                    s = b.toString();
                }
            }
            if (values) {
                s = replace(s, "<id name=\"([^\"]+)\"\\s*/>", m -> { fix(aar, "id-tag"); return "<item type=\"id\" name=\"" + m.group(1) + "\"/>"; });
                s = replace(s, "<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", m -> { fix(aar, "dimen-fraction"); return "<item type=\"dimen\" name=\"" + m.group(1) + "\">" + m.group(2) + "</item>"; });
                // framework attrs inside <declare-styleable>: no format, no children; non-public ones become local attrs
                s = replace(s, "<attr((?:\\s+[\\w:]+=\"[^\"]*\")*)\\s*(/>|>(.*?)</attr>)", m -> {
                    Matcher n = Pattern.compile("name=\"android:(\\w+)\"").matcher(m.group(1));
                    if (!n.find()) return m.group();
                    if (!publicAttrs.contains(n.group(1))) { fix(aar, "styleable-attr android:" + n.group(1)); return "<attr name=\"android_" + n.group(1) + "\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"; }
                    if (m.group(1).contains("format=") || m.group(3) != null) { fix(aar, "styleable-framework-attr-format"); return "<attr name=\"android:" + n.group(1) + "\"/>"; }
                    return m.group();
                });
                s = replace(s, "\\s*<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>", m -> {
                    if (publicAttrs.contains(m.group(1))) return m.group();
                    fix(aar, "unknown-attribute android:" + m.group(1));
                    return "";
                });
            } else {
                s = replace(s, "\"@id/", m -> { fix(aar, "id-forward-reference-file"); return "\"@+id/"; });
            }
            s = replace(s, "\\s+android:(\\w+)=\"[^\"]*\"", m -> {
                if (publicAttrs.contains(m.group(1))) return m.group();
                fix(aar, "unknown-attribute android:" + m.group(1));
                return "";
            });
            s = replace(s, "@android:(\\w+)/(\\w+)", m -> {
                if (publicRes.contains(m.group(1) + "/" + m.group(2))) return m.group();
                if (m.group(1).equals("color")) {
                    fix(aar, "system-colour");
                    String n = m.group(2);
                    return n.endsWith("_dark") || n.matches(".*_(?:[6-9]\\d\\d|1000)") ? "#FF555555" : n.matches(".*_(?:[1-5]\\d\\d|[1-9]\\d|0|10)") || n.endsWith("_light") ? "#FFDDDDDD" : "#FF999999";
                }
                return m.group();
            });
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static String replace(String s, String regex, java.util.function.Function<Matcher, String> f) {
        Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(f.apply(m)));
        m.appendTail(b);
        return b.toString();
    }

    static String qualify(String activity, String pkg) {
        return pkg == null ? activity : activity.replaceAll("android:name=\"\\.", "android:name=\"" + pkg + ".");
    }

    static void writeR(String pkg, Path rtxt, Map<String, String> ids, Path rDir) throws IOException {
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            String id = ids.get(f[1] + " " + f[2]);
            String value = id != null ? id : f[0].equals("int[]") ? "{ }" : "0";
            types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ").append(f[0]).append(' ')
                    .append(f[2]).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : types.entrySet())
            src.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src.append("}\n"));
    }

    static List<String> extractClasses(Path jar, Path dest) throws IOException {
        List<String> files = new ArrayList<>();
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && !e.getName().startsWith("META-INF/services/")
                        && !e.getName().endsWith(".kotlin_module")) continue; // Kotlin finds top-level functions through these
                Path t = dest.resolve(e.getName()).normalize();
                if (!t.startsWith(dest.normalize())) continue;
                Files.createDirectories(t.getParent());
                Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
                files.add(t.toString());
            }
        }
        return files;
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                Path t = dest.resolve(e.getName()).normalize();
                if (!t.startsWith(dest.normalize())) continue;
                if (e.isDirectory()) { Files.createDirectories(t); continue; }
                Files.createDirectories(t.getParent());
                Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else if (!Files.exists(t)) Files.copy(p, t);
            }
        }
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
