/*
 * Android resource/AAR step of the Maven build, run as a single-file Java program
 * (java tools/AndroidBuild.java ...) by exec-maven-plugin in generate-sources.
 *
 * What it does, in order:
 *  1. AARs: the classes (classes.jar and libs/*.jar) of every AAR go into target/classes
 *     (AARs of compile/runtime scope) or target/test-classes (test-only AARs), so that
 *     kotlinc, javac and surefire see them; res/, AndroidManifest.xml, R.txt and assets/
 *     go into the work dir.
 *  2. Library resources are copied, with the AAPT2-only constructs that Debian's aapt (v1)
 *     rejects rewritten: <id name=x/> -> <item type="id">; duplicate or re-typed android:
 *     attrs in <declare-styleable>; <macro> definitions substituted into @macro/ references;
 *     <dimen>30%</dimen> -> <item type="dimen" format="fraction">; every "@+id/x" also
 *     declared in values (aapt v1 rejects forward @id/x references); library <public>,
 *     <overlayable> and staging declarations dropped.
 *  3. Framework symbols newer than Debian's framework-res.apk (API 29) are made linkable:
 *     a small "android" package (id 0x01) with every public android.R.* entry of the
 *     android-all jar (API 35) that framework-res lacks, pinned to its real id, is built
 *     with aapt -x and passed as an extra -I (before framework-res.apk: in that order
 *     libandroidfw finds both packages' entries by id).
 *  4. Manifests: the app manifest plus the <application> children and permissions of
 *     every AAR manifest, merged by android:name (the merged manifest is what Robolectric
 *     reads, so ContentProviders like androidx.startup's InitializationProvider run).
 *  5. aapt package: app res first, then every AAR's res as overlays (--auto-add-overlay),
 *     -I android-extra.apk -I framework-res.apk -> resources.ap_ and R.txt.
 *  6. R classes: the app's R and one R per library package (holding only the symbols of
 *     that library's R.txt, as the Android Gradle plugin does), all with the ids of the
 *     one resource table. int[] styleables are decoded from string constants so that no
 *     R$styleable <clinit> grows past the 64 KiB method limit.
 *  7. Robolectric: com/android/tools/test_config.properties in target/test-classes.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidBuild {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            if (!a.startsWith("--") || i < 0) throw new IllegalArgumentException("bad argument " + a);
            opt.put(a.substring(2, i), a.substring(i + 1));
        }
        long t0 = System.currentTimeMillis();
        if (!Files.isRegularFile(path("framework")))
            throw new IllegalStateException(path("framework") + " is missing: apt-get install aapt android-framework-res");
        try {
            run(List.of(opt.getOrDefault("aapt", "aapt"), "version"), Paths.get("."), false);
        } catch (IOException e) {
            throw new IllegalStateException("aapt is missing: apt-get install aapt android-framework-res", e);
        }
        Path work = path("work");
        deleteTree(work.resolve("aars"));
        deleteTree(work.resolve("res"));
        Files.createDirectories(work);

        // ---- 1. AARs
        List<Path> mainAars = readPathList(opt.get("main-aars"));
        List<Path> allAars = readPathList(opt.get("all-aars"));
        Set<Path> mainSet = new HashSet<>(mainAars);
        List<Path> ordered = new ArrayList<>(mainAars);
        for (Path p : allAars) if (!mainSet.contains(p)) ordered.add(p);
        List<Aar> aars = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Path p : ordered) {
            String name = p.getFileName().toString().replaceAll("\\.aar$", "");
            while (!names.add(name)) name = name + "_";
            boolean test = !mainSet.contains(p);
            aars.add(unpackAar(p, work.resolve("aars").resolve(name), test ? path("test-classes") : path("classes"), name, test));
        }

        // ---- 2. library resources, fixed for aapt v1
        List<Path> resDirs = new ArrayList<>();
        Path appRes = path("res");
        if (Files.isDirectory(appRes)) resDirs.add(appRes);
        int fixed = 0;
        for (Aar aar : aars) {
            Path res = aar.dir.resolve("res");
            if (!Files.isDirectory(res) || isEmptyTree(res)) continue;
            Path out = work.resolve("res").resolve(aar.name);
            fixed += copyResFixed(res, out);
            resDirs.add(out);
        }

        if (!MACROS.isEmpty()) fixed += applyMacros(resDirs.subList(Files.isDirectory(appRes) ? 1 : 0, resDirs.size()));
        if (Files.isDirectory(appRes)) {
            // the app's own @+id forward references, as for the libraries
            Path appIds = work.resolve("res").resolve("_app-ids");
            declareIds(appRes, appIds);
            if (Files.isDirectory(appIds)) resDirs.add(1, appIds);
        }

        // ---- 3. framework symbols newer than framework-res.apk
        Path extraApk = buildAndroidExtra(work);

        // ---- 4. merged manifest
        Path merged = work.resolve("AndroidManifest.xml");
        String appPackage = mergeManifests(path("manifest"), aars, merged);

        // ---- 5. aapt package
        Path apk = work.resolve("resources.ap_");
        Path rScratch = work.resolve("aapt-r");
        deleteTree(rScratch);
        Files.createDirectories(rScratch);
        List<String> cmd = new ArrayList<>(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f",
                "--auto-add-overlay", "--no-version-vectors",
                "-M", merged.toString(),
                "-I", extraApk.toString(), "-I", path("framework").toString(),
                "-J", rScratch.toString(), "--output-text-symbols", work.toString(),
                "-F", apk.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = opt.containsKey("assets") ? path("assets") : null;
        List<Path> assetDirs = new ArrayList<>();
        if (assets != null && Files.isDirectory(assets)) assetDirs.add(assets);
        for (Aar aar : aars) if (Files.isDirectory(aar.dir.resolve("assets"))) assetDirs.add(aar.dir.resolve("assets"));
        if (!assetDirs.isEmpty()) {
            // aapt v1 takes one -A: merge the asset folders (app first wins)
            Path mergedAssets = work.resolve("assets");
            deleteTree(mergedAssets);
            for (Path a : assetDirs) copyTree(a, mergedAssets, false);
            cmd.add("-A"); cmd.add(mergedAssets.toString());
        }
        run(cmd, work, true);

        // ---- 6. R classes
        Map<String, Sym> symbols = readRTxt(work.resolve("R.txt"));
        Path gen = path("gen"), genLibs = path("gen-libs");
        deleteTree(gen);
        deleteTree(genLibs);
        writeR(gen, appPackage, symbols.values(), true);
        // the code imports R under several packages of its own: each gets the same full R
        for (String pkg : opt.getOrDefault("extra-r-packages", "").split(","))
            if (!pkg.isBlank()) writeR(gen, pkg.trim(), symbols.values(), true);
        linkSources();
        Map<String, Set<String>> libKeys = new TreeMap<>();
        for (Aar aar : aars) {
            if (aar.pkg == null || aar.pkg.equals(appPackage)) continue;
            Set<String> keys = libKeys.computeIfAbsent(aar.pkg, k -> new LinkedHashSet<>());
            Path rtxt = aar.dir.resolve("R.txt");
            if (Files.exists(rtxt)) keys.addAll(readRTxt(rtxt).keySet());
        }
        int missing = 0;
        for (var e : libKeys.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            List<Sym> syms = new ArrayList<>();
            for (String k : e.getValue()) {
                Sym s = symbols.get(k);
                if (s == null) { missing++; continue; }
                syms.add(s);
            }
            writeR(genLibs, e.getKey(), syms, false);
        }

        // ---- 7. Robolectric's build-system properties
        Path props = path("test-classes").resolve("com/android/tools/test_config.properties");
        Files.createDirectories(props.getParent());
        Files.writeString(props, "# written by tools/AndroidBuild.java\n"
                + "android_merged_manifest=" + merged.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + appPackage + "\n");

        System.out.printf("[android] %d AARs (%d test-only), %d res dirs (%d files fixed), %d R packages%s, %.1fs%n",
                aars.size(), aars.stream().filter(a -> a.test).count(), resDirs.size(), fixed, libKeys.size() + 1,
                missing > 0 ? " (" + missing + " library symbols not in the table)" : "",
                (System.currentTimeMillis() - t0) / 1000.0);
    }

    /** Links the sources into --sources-out, leaving out each path listed in --excluded. */
    static void linkSources() throws IOException {
        if (!opt.containsKey("sources")) return;
        Path src = path("sources"), out = path("sources-out");
        Set<String> excluded = new HashSet<>();
        for (String line : Files.readAllLines(path("excluded"))) {
            line = line.replaceAll("#.*", "").strip();  // a path, then "# why"
            if (!line.isEmpty()) excluded.add(line);
        }
        deleteTree(out);
        try (var files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path rel = src.relativize(f);
                if (excluded.remove(rel.toString().replace('\\', '/'))) continue;
                Path dst = out.resolve(rel);
                Files.createDirectories(dst.getParent());
                Files.createSymbolicLink(dst, f.toAbsolutePath());
            }
        }
        if (!excluded.isEmpty()) throw new IllegalStateException("excluded but not found: " + excluded);
    }

    static Path path(String key) {
        String v = opt.get(key);
        if (v == null) throw new IllegalArgumentException("missing --" + key);
        return Paths.get(v);
    }

    static List<Path> readPathList(String file) throws IOException {
        if (file == null) return List.of();
        String s = Files.readString(Paths.get(file)).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(String::trim).filter(x -> !x.isEmpty())
                .map(Paths::get).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ AARs
    static class Aar {
        String name, pkg;
        Path dir;
        boolean test;
    }

    static Aar unpackAar(Path aarFile, Path dir, Path classesDir, String name, boolean test) throws IOException {
        Aar aar = new Aar();
        aar.name = name;
        aar.dir = dir;
        aar.test = test;
        Files.createDirectories(dir);
        Files.createDirectories(classesDir);
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aarFile)))) {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    unzipClasses(new ZipInputStream(zin), classesDir);
                } else if (n.equals("AndroidManifest.xml") || n.equals("R.txt") || n.equals("public.txt")
                        || n.startsWith("res/") || n.startsWith("assets/")) {
                    Path out = safeResolve(dir, n);
                    Files.createDirectories(out.getParent());
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path mf = dir.resolve("AndroidManifest.xml");
        if (Files.exists(mf)) {
            Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(mf));
            if (m.find()) aar.pkg = m.group(1);
        }
        return aar;
    }

    /** Unzips the class files of a nested jar; the stream is not closed. */
    static void unzipClasses(ZipInputStream jar, Path classesDir) throws IOException {
        ZipEntry e;
        while ((e = jar.getNextEntry()) != null) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            if (n.equals("module-info.class") || n.startsWith("META-INF/versions/")
                    || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            Path out = safeResolve(classesDir, n);
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static Path safeResolve(Path dir, String entry) throws IOException {
        Path p = dir.resolve(entry).normalize();
        if (!p.startsWith(dir.normalize())) throw new IOException("zip entry outside target: " + entry);
        return p;
    }

    // ------------------------------------------------------------------ resources for aapt v1
    static final Map<String, String> MACROS = new HashMap<>();
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /**
     * aapt v1 resolves @id/x only if x was declared before (AAPT2 does not care): every
     * "@+id/x" of the folder is also declared in values/aapt1_ids.xml of the output.
     */
    static void declareIds(Path res, Path out) throws IOException {
        Set<String> ids = new TreeSet<>();
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                Matcher m = PLUS_ID.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        }
        if (ids.isEmpty()) return;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/aapt1_ids.xml"), sb.append("</resources>\n").toString());
    }

    /** Replaces AAPT2's @macro/name references (collected from all libraries) with their text. */
    static int applyMacros(List<Path> dirs) throws IOException {
        int n = 0;
        for (Path dir : dirs) {
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml"))::iterator) {
                    String text = Files.readString(f, StandardCharsets.UTF_8);
                    if (!text.contains("@macro/")) continue;
                    String out = text;
                    for (int round = 0; round < 5 && out.contains("@macro/"); round++) {
                        Matcher m = MACRO_REF.matcher(out);
                        StringBuilder sb = new StringBuilder();
                        while (m.find()) {
                            String v = MACROS.get(m.group(1));
                            m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
                        }
                        m.appendTail(sb);
                        out = sb.toString();
                    }
                    Files.writeString(f, out, StandardCharsets.UTF_8);
                    n++;
                }
            }
        }
        return n;
    }

    static int copyResFixed(Path res, Path out) throws Exception {
        declareIds(res, out);
        int[] fixed = {0};
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path rel = res.relativize(f);
                Path dst = out.resolve(rel.toString());
                Files.createDirectories(dst.getParent());
                String dirName = rel.getNameCount() > 1 ? rel.getName(0).toString() : "";
                if ((dirName.equals("values") || dirName.startsWith("values-")) && f.toString().endsWith(".xml")) {
                    if (fixValues(f, dst)) fixed[0]++;
                } else {
                    Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return fixed[0];
    }

    /** Rewrites what aapt v1 rejects in a values file; returns true if it changed anything. */
    static boolean fixValues(Path src, Path dst) throws Exception {
        String text = Files.readString(src, StandardCharsets.UTF_8);
        if (!(text.contains("<id ") || text.contains("declare-styleable") || text.contains("<public") || text.contains("%</dimen>")
                || text.contains("<overlayable") || text.contains("<macro") || text.contains("<staging-public-group"))) {
            Files.writeString(dst, text, StandardCharsets.UTF_8);
            return false;
        }
        Document doc = parse(src);
        Element root = doc.getDocumentElement();
        boolean changed = false;
        for (Element e : children(root)) {
            switch (e.getTagName()) {
                case "id": {                        // <id name="x"/> -> <item type="id" name="x"/>
                    Element item = doc.createElement("item");
                    item.setAttribute("type", "id");
                    item.setAttribute("name", e.getAttribute("name"));
                    root.replaceChild(item, e);
                    changed = true;
                    break;
                }
                case "macro":                       // AAPT2 text macro: substituted below, see applyMacros
                    MACROS.put(e.getAttribute("name"), e.getTextContent().trim());
                    root.removeChild(e);
                    changed = true;
                    break;
                case "dimen": {                     // <dimen>30%</dimen>: AAPT2 takes a fraction here, aapt v1 does not
                    String v = e.getTextContent().trim();
                    if (v.endsWith("%") || v.endsWith("%p")) {
                        Element item = doc.createElement("item");
                        item.setAttribute("type", "dimen");
                        item.setAttribute("name", e.getAttribute("name"));
                        item.setAttribute("format", "fraction");
                        item.setTextContent(v);
                        root.replaceChild(item, e);
                        changed = true;
                    }
                    break;
                }
                case "public": case "public-group": case "staging-public-group": case "staging-public-group-final":
                case "overlayable":
                    root.removeChild(e);
                    changed = true;
                    break;
                case "declare-styleable": {
                    Set<String> seen = new HashSet<>();
                    for (Element a : children(e)) {
                        if (!a.getTagName().equals("attr")) continue;
                        String n = a.getAttribute("name");
                        if (!seen.add(n)) { e.removeChild(a); changed = true; continue; }
                        if (n.startsWith("android:") && (a.hasAttribute("format") || a.hasChildNodes())) {
                            a.removeAttribute("format");   // a framework attr cannot be re-typed here
                            while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                            changed = true;
                        }
                    }
                    break;
                }
                default:
            }
        }
        if (changed) write(doc, dst);
        else Files.writeString(dst, text, StandardCharsets.UTF_8);
        return changed;
    }

    // ------------------------------------------------------------------ android-extra.apk
    static final String[] EXTRA_TYPES = {"attr", "id", "style", "string", "dimen", "color", "drawable", "integer", "bool"};

    static Path buildAndroidExtra(Path work) throws Exception {
        Path apk = work.resolve("android-extra.apk");
        Path framework = path("framework");
        Path androidAll = path("android-all");
        Path stamp = work.resolve("android-extra.stamp");
        String key = framework.toAbsolutePath() + "|" + Files.size(framework) + "|" + androidAll.toAbsolutePath();
        if (Files.exists(apk) && Files.exists(stamp) && Files.readString(stamp).equals(key)) return apk;

        // what framework-res.apk (API 29) has
        Set<String> have = new HashSet<>();
        String dump = run(List.of(opt.getOrDefault("aapt", "aapt"), "dump", "resources", framework.toString()), work, false);
        Matcher m = Pattern.compile("spec resource 0x01[0-9a-f]{6} android:([a-z]+)/([A-Za-z0-9_.]+)").matcher(dump);
        while (m.find()) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));

        // what android-all (the SDK the tests run on) declares publicly, with its ids
        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder publics = new StringBuilder();
        int count = 0;
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : EXTRA_TYPES) {
                Class<?> c;
                try { c = Class.forName("android.R$" + type, false, cl); } catch (ClassNotFoundException e) { continue; }
                // API 33+ put a few late additions into a second type id (e.g. attrs at 0x01b7xxxx);
                // aapt v1 allows one type id per type, so only the main one is taken.
                Map<Integer, Integer> typeBytes = new HashMap<>();
                for (java.lang.reflect.Field f : c.getDeclaredFields())
                    if (f.getType() == int.class) typeBytes.merge((f.getInt(null) >> 16) & 0xff, 1, Integer::sum);
                int mainType = typeBytes.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0);
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getType() != int.class || !java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                    String n = f.getName();
                    if (have.contains(type + "/" + n)) continue;
                    int id = f.getInt(null);
                    if (((id >> 16) & 0xff) != mainType) continue;
                    String resName = type.equals("style") ? n.replace('_', '.') : n;
                    switch (type) {
                        case "attr": values.append("  <attr name=\"").append(resName).append("\"/>\n"); break;
                        case "id": values.append("  <item type=\"id\" name=\"").append(resName).append("\"/>\n"); break;
                        case "style": values.append("  <style name=\"").append(resName).append("\" parent=\"\"/>\n"); break;
                        case "string": values.append("  <string name=\"").append(resName).append("\">x</string>\n"); break;
                        case "dimen": values.append("  <dimen name=\"").append(resName).append("\">0dp</dimen>\n"); break;
                        case "color": case "drawable":
                            values.append("  <").append(type).append(" name=\"").append(resName).append("\">#00000000</").append(type).append(">\n"); break;
                        case "integer": values.append("  <integer name=\"").append(resName).append("\">0</integer>\n"); break;
                        case "bool": values.append("  <bool name=\"").append(resName).append("\">false</bool>\n"); break;
                        default: continue;
                    }
                    publics.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, resName, id));
                    count++;
                }
            }
        }
        Path dir = work.resolve("android-extra");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values + publics.toString() + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"" + ANDROID_NS + "\" package=\"android\"/>\n");
        run(List.of(opt.getOrDefault("aapt", "aapt"), "package", "-f", "-x",
                "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(),
                "-F", apk.toString()), work, true);
        Files.writeString(stamp, key);
        System.out.println("[android] android-extra.apk: " + count + " framework symbols newer than " + framework.getFileName());
        return apk;
    }

    // ------------------------------------------------------------------ manifests
    static String mergeManifests(Path appManifest, List<Aar> aars, Path out) throws Exception {
        Document doc = parse(appManifest);
        Element manifest = doc.getDocumentElement();
        String appPkg = manifest.getAttribute("package");
        if (opt.containsKey("package")) appPkg = opt.get("package");
        Element app = first(manifest, "application");
        if (app == null) { app = doc.createElement("application"); manifest.appendChild(app); }
        Map<String, Element> appIndex = new HashMap<>();
        Set<String> removed = new HashSet<>();
        for (Element e : children(app)) {
            String k = key(e, appPkg);
            if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) { removed.add(k); app.removeChild(e); continue; }
            appIndex.put(k, e);
        }
        Map<String, Element> topIndex = new HashMap<>();
        for (Element e : children(manifest)) {
            topIndex.put(key(e, appPkg), e);
            if ("remove".equals(e.getAttributeNS(TOOLS_NS, "node"))) manifest.removeChild(e);
        }

        for (Aar aar : aars) {
            Path mf = aar.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            Document ld = parse(mf);
            Element lm = ld.getDocumentElement();
            String libPkg = lm.getAttribute("package");
            for (Element e : children(lm)) {
                String tag = e.getTagName();
                if (tag.equals("application")) {
                    for (Element c : children(e)) {
                        String k = key(c, libPkg);
                        if (removed.contains(k) || "remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) continue;
                        Element have = appIndex.get(k);
                        if (have == null) {
                            Element imp = (Element) doc.importNode(c, true);
                            qualifyName(imp, libPkg);
                            app.appendChild(imp);
                            appIndex.put(k, imp);
                        } else {
                            mergeInto(doc, have, c, libPkg);
                        }
                    }
                } else if (tag.startsWith("uses-permission") || tag.equals("permission") || tag.equals("uses-feature")) {
                    String k = key(e, libPkg);
                    if (!topIndex.containsKey(k)) {
                        Element imp = (Element) doc.importNode(e, true);
                        manifest.insertBefore(imp, app);
                        topIndex.put(k, imp);
                    }
                }
            }
        }
        stripTools(manifest);
        String xml = toString(doc).replace("${applicationId}", appPkg);
        Files.writeString(out, xml);
        return appPkg;
    }

    static String key(Element e, String pkg) {
        String n = e.getAttributeNS(ANDROID_NS, "name");
        if (n.startsWith(".")) n = pkg + n;
        else if (!n.isEmpty() && !n.contains(".") && !e.getTagName().equals("meta-data")
                && !e.getTagName().startsWith("uses-") && !e.getTagName().equals("permission")) n = pkg + "." + n;
        return e.getTagName() + "|" + n;
    }

    static void qualifyName(Element e, String pkg) {
        String n = e.getAttributeNS(ANDROID_NS, "name");
        if (n.startsWith(".")) e.setAttributeNS(ANDROID_NS, "android:name", pkg + n);
    }

    static void mergeInto(Document doc, Element have, Element lib, String libPkg) {
        NamedNodeMap attrs = lib.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a.getNamespaceURI() != null && !have.hasAttributeNS(a.getNamespaceURI(), a.getLocalName()))
                have.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
        }
        Set<String> keys = new HashSet<>();
        for (Element c : children(have)) keys.add(key(c, libPkg));
        for (Element c : children(lib)) {
            if ("remove".equals(c.getAttributeNS(TOOLS_NS, "node"))) continue;
            if (keys.add(key(c, libPkg))) have.appendChild(doc.importNode(c, true));
        }
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getName().equals("xmlns:tools"))) e.removeAttributeNode(a);
        }
        for (Element c : children(e)) stripTools(c);
    }

    // ------------------------------------------------------------------ R classes
    static class Sym {
        String javaType, type, name, value;
    }

    static Map<String, Sym> readRTxt(Path f) throws IOException {
        Map<String, Sym> out = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f)) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] p = line.split(" ", 4);
            if (p.length < 3) continue;
            Sym s = new Sym();
            s.javaType = p[0];
            s.type = p[1];
            s.name = p[2];
            s.value = p.length > 3 ? p[3] : "0";
            out.put(s.type + "/" + s.name, s);
        }
        return out;
    }

    static void writeR(Path root, String pkg, Collection<Sym> syms, boolean app) throws IOException {
        Map<String, List<Sym>> byType = new TreeMap<>();
        for (Sym s : syms) byType.computeIfAbsent(s.type, k -> new ArrayList<>()).add(s);
        StringBuilder sb = new StringBuilder();
        sb.append("/* Generated by tools/AndroidBuild.java from aapt's R.txt. Do not edit. */\n");
        sb.append("package ").append(pkg).append(";\n\n");
        sb.append("public final class R {\n    private R() {}\n");
        boolean needsDecoder = false;
        for (var e : byType.entrySet()) {
            sb.append("    public static final class ").append(e.getKey()).append(" {\n        private ")
              .append(e.getKey()).append("() {}\n");
            for (Sym s : e.getValue()) {
                if (s.javaType.equals("int[]")) {
                    String body = s.value.replaceAll("[{}\\s]", "");
                    String[] vals = body.isEmpty() ? new String[0] : body.split(",");
                    StringBuilder enc = new StringBuilder();
                    for (String v : vals) {
                        int x = (int) (long) Long.decode(v.trim());
                        encodeChar(enc, (x >>> 16) & 0xffff);
                        encodeChar(enc, x & 0xffff);
                    }
                    sb.append("        public static final int[] ").append(s.name).append(" = R.d(\"").append(enc).append("\");\n");
                    needsDecoder = true;
                } else {
                    sb.append("        public static final int ").append(s.name).append(" = ").append(s.value).append(";\n");
                }
            }
            sb.append("    }\n");
        }
        if (needsDecoder) {
            sb.append("    static int[] d(String s) {\n")
              .append("        int[] a = new int[s.length() / 2];\n")
              .append("        for (int i = 0; i < a.length; i++) a[i] = (s.charAt(2 * i) << 16) | s.charAt(2 * i + 1);\n")
              .append("        return a;\n    }\n");
        }
        sb.append("}\n");
        Path f = root.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, sb.toString());
    }

    /** One char of a Java string literal; \\u escapes below 0x100 are unsafe (\\u000a is a newline). */
    static void encodeChar(StringBuilder sb, int c) {
        if (c >= 0x20 && c < 0x7f && c != '"' && c != '\\') sb.append((char) c);
        else if (c < 0x100) sb.append(String.format("\\%03o", c));
        else sb.append(String.format("\\u%04x", c));
    }

    // ------------------------------------------------------------------ helpers
    static String run(List<String> cmd, Path dir, boolean echo) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (echo || rc != 0) {
            // libandroidfw's "ResourceType W" lines about the two android packages are noise
            String shown = out.lines().filter(l -> !l.contains("ResourceType W")).collect(Collectors.joining("\n"));
            if (!shown.isBlank()) System.out.println(shown);
        }
        if (rc != 0) throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd));
        return out;
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        f2.setNamespaceAware(true);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static String toString(Document doc) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static void write(Document doc, Path f) throws Exception {
        Files.writeString(f, toString(doc), StandardCharsets.UTF_8);
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static Element first(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    static boolean isEmptyTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.noneMatch(Files::isRegularFile);
        }
    }

    static void copyTree(Path from, Path to, boolean overwrite) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path dst = to.resolve(from.relativize(f).toString());
                if (!overwrite && Files.exists(dst)) continue;
                Files.createDirectories(dst.getParent());
                Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
