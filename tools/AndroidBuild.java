/*
 * Prepares a plain javac and Robolectric build from the AARs under target/aars. Each main AAR is
 * unpacked into target/aar-work and its jars are extracted into target/classes. Its res/ is
 * patched and queued for linking in rank order unless the AAR is listed in NOT_LINKED. Test-only
 * AARs give only their jars, in target/test-classes. The classes are then scanned to pick which
 * library packages need an R class; one aapt run writes those R.java files and resources.ap_,
 * addLStar patches each R.java, and test_config.properties is written last. Each step reads what
 * the one before produced, so main must keep this order.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Lays out the AARs Maven copied to target/aars for a plain javac build: their classes go to
 * target/classes (test-only AARs to target/test-classes), their res/ (with the fixes Debian's
 * aapt 1 needs) is linked with src/main/res by one aapt call that writes the R classes and the
 * resource apk, and Robolectric is told where those are. Usage: java tools/AndroidBuild.java target
 */
public class AndroidBuild {
    /**
     * aapt links against this framework resource apk through -I; the path is fixed, so the file
     * must exist at exactly this location.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Library packages linked with the app's resources first, in aapt's first-wins order. */
    static final List<String> FIRST = List.of("appcompat-", "appcompat-resources-");
    /** Material is on the class path only: no screen uses its resources. */
    static final List<String> NOT_LINKED = List.of("material-");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        Path work = target.resolve("aar-work");
        // work and gen are wiped on every run, so no file from an AAR or package dropped since the
        // last run survives. addLStar also needs each R.java to be freshly generated, because
        // patching the same file twice would insert the attribute twice.
        deleteTree(work);
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);

        List<Path> mainAars = list(target.resolve("aars/main"));
        Set<String> mainNames = new HashSet<>();
        // Names are collected before the sort, so a test AAR with the same file name as a main one
        // is skipped later instead of being unpacked again into test-classes.
        for (Path p : mainAars) mainNames.add(p.getFileName().toString());
        // appcompat-* sorts first (rank 0), appcompat-resources-* second (rank 1) and all others
        // after, in path order; this becomes the order of the library -S options. Because unzip
        // replaces existing files, a class found in two AARs ends up as the copy from the later
        // one.
        mainAars.sort(Comparator.comparingInt(AndroidBuild::rank).thenComparing(Path::toString));

        List<String> resDirs = new ArrayList<>();
        Map<String, String> packages = new LinkedHashMap<>();
        for (Path aar : mainAars) {
            String name = aar.getFileName().toString();
            Path dir = work.resolve(name);
            unzip(aar, dir);
            unpackClasses(dir, classes);
            String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            Path res = dir.resolve("res");
            // An AAR with no manifest (pkg null), no res/, or a name in NOT_LINKED still adds its
            // classes, but no resources and no R package. The map key is the internal-name prefix
            // of its R inner classes, e.g. androidx/core/R$ for androidx.core, which scanForR
            // searches for.
            if (pkg != null && Files.isDirectory(res) && NOT_LINKED.stream().noneMatch(name::startsWith)) {
                fixValues(res);
                resDirs.add(res.toString());
                packages.put(pkg.replace('.', '/') + "/R$", pkg);
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            if (mainNames.contains(aar.getFileName().toString())) continue;
            Path dir = work.resolve("test-" + aar.getFileName());
            unzip(aar, dir);
            unpackClasses(dir, testClasses);
        }

        // Only the library packages whose R some library class reads get an R of their own;
        // androidx.drawerlayout's R is a source file of the app.
        Set<String> extra = new TreeSet<>();
        extra.add("com.calvenia.vpn");
        scanForR(classes, packages, extra);
        extra.remove("androidx.drawerlayout");

        // src/main/res is passed ahead of all library res dirs, matching the first-wins order
        // FIRST relies on; -m creates package directories under -J.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        cmd.addAll(List.of("-I", FRAMEWORK, "--extra-packages", String.join(":", extra),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before aapt.cmd is written, so that file only ever
        // records a command line that succeeded.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Files.writeString(target.resolve("aapt.cmd"), String.join(" ", cmd));

        try (var files = Files.walk(gen)) {
            // Every R.java aapt wrote, the app's and one per extra package, gets the lStar patch.
            for (Path r : files.filter(f -> f.getFileName().toString().equals("R.java")).toList()) addLStar(r);
        }

        Path config = Files.createDirectories(testClasses.resolve("com/android/tools"));
        // Robolectric looks up com/android/tools/test_config.properties on the test class path, so
        // placing it in test-classes points tests at the apk and manifest just built.
        Files.writeString(config.resolve("test_config.properties"),
                "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.jsclient.glimmer\n");
    }

    static int rank(Path aar) {
        String n = aar.getFileName().toString();
        // Requiring a digit right after the prefix keeps appcompat-resources-1.6.1.aar from
        // matching appcompat-, since the next char is 'r'; it gets rank 1, appcompat-1.6.1.aar
        // gets 0, and any other name gets FIRST.size().
        for (int i = FIRST.size() - 1; i >= 0; i--) if (n.startsWith(FIRST.get(i)) && Character.isDigit(n.charAt(FIRST.get(i).length()))) return i;
        return FIRST.size();
    }

    static List<Path> list(Path dir) throws IOException {
        // Returns a mutable list because main sorts it; a missing directory gives an empty list,
        // so a build with no test AARs still runs.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (var s = Files.list(dir)) { return new ArrayList<>(s.filter(f -> f.toString().endsWith(".aar")).toList()); }
    }

    static void unpackClasses(Path aarDir, Path out) throws IOException {
        List<Path> jars = new ArrayList<>();
        // classes.jar is extracted before the jars in libs/, so a libs entry with the same path
        // replaces it.
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs"))) jars.addAll(listJars(aarDir.resolve("libs")));
        for (Path jar : jars) unzip(jar, out);
    }

    static List<Path> listJars(Path dir) throws IOException {
        try (var s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".jar")).toList(); }
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped and parents are created per file instead;
                // META-INF/ entries are never extracted.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path f = out.resolve(e.getName()).normalize();
                // An entry whose normalised path would land outside out, such as ../x, is skipped
                // rather than written.
                if (!f.startsWith(out)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String manifestPackage(Path manifest) throws Exception {
        if (!Files.exists(manifest)) return null;
        // The root element's package attribute is returned as read; only a missing manifest yields
        // null.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest.toFile())
                .getDocumentElement().getAttribute("package");
    }

    static void scanForR(Path classes, Map<String, String> packages, Set<String> extra) throws IOException {
        try (var files = Files.walk(classes)) {
            for (Path f : files.filter(x -> x.toString().endsWith(".class")).toList()) {
                // ISO-8859-1 maps each byte to one char, so the ASCII internal name of an R inner
                // class, e.g. androidx/core/R$styleable, appears in the text just as in the class
                // file's constant pool.
                String text = new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1);
                for (var e : packages.entrySet()) if (text.contains(e.getKey())) extra.add(e.getValue());
            }
        }
    }

    /** The aapt 1 fixes for AAR values files (see build-notes.md). */
    static void fixValues(Path res) throws Exception {
        try (var dirs = Files.list(res)) {
            for (Path dir : dirs.toList()) {
                String name = dir.getFileName().toString();
                // Directories qualified for API 30 to 99 are deleted whole: values-v31 matches,
                // values-v21 and values-v3 do not. After deletion they are skipped, so they are
                // never patched.
                if (name.matches(".*-v(3\\d|[4-9]\\d)(-.*)?")) { deleteTree(dir); continue; }
                if (!name.startsWith("values")) continue;
                for (Path xml : listXml(dir)) fixValuesFile(xml);
            }
        }
    }

    static List<Path> listXml(Path dir) throws IOException {
        try (var s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".xml")).toList(); }
    }

    static void fixValuesFile(Path xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
        boolean changed = false;
        // elements copies the live NodeList first, because replacing nodes while indexing the live
        // list would shift it and skip elements. The new item keeps only the name attribute.
        for (Element id : elements(doc, "id")) {
            Element item = doc.createElement("item");
            item.setAttribute("type", "id");
            item.setAttribute("name", id.getAttribute("name"));
            id.getParentNode().replaceChild(item, id);
            changed = true;
        }
        for (Element styleable : elements(doc, "declare-styleable")) {
            Set<String> seen = new HashSet<>();
            // children returns a snapshot of direct children, so removing attrs inside this loop
            // does not disturb iteration.
            for (Element attr : children(styleable, "attr")) {
                String n = attr.getAttribute("name");
                // The first attr of a given name is kept and later duplicates are removed.
                // android:lStar is always dropped here and is restored in R.java by addLStar;
                // other android: attrs keep their name but lose format.
                if (!seen.add(n) || n.equals("android:lStar")) { styleable.removeChild(attr); changed = true; continue; }
                if (n.startsWith("android:") && attr.hasAttribute("format")) { attr.removeAttribute("format"); changed = true; }
            }
        }
        // The file is rewritten only when something changed, so untouched values files keep their
        // original text.
        if (changed) TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml.toFile()));
    }

    static List<Element> elements(Document doc, String tag) {
        NodeList nl = doc.getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element e && e.getTagName().equals(tag)) out.add(e);
        return out;
    }

    /**
     * core's ColorStateListItem reads android:lStar (0x01010647, API 31), which the API-29
     * framework-res aapt links against does not know: put it back at its sorted place.
     */
    static void addLStar(Path r) throws IOException {
        String src = Files.readString(r);
        var m = java.util.regex.Pattern.compile("(public static final int\\[\\] ColorStateListItem = \\{)([^}]*)(\\};)").matcher(src);
        // An R.java with no ColorStateListItem array is left unchanged.
        if (!m.find()) return;
        List<String> ids = new ArrayList<>();
        for (String s : m.group(2).split(",")) if (!s.isBlank()) ids.add(s.trim());
        int pos = 0;
        while (pos < ids.size() && Long.decode(ids.get(pos)) < 0x01010647L) pos++;
        ids.add(pos, "0x01010647");
        src = src.substring(0, m.start()) + m.group(1) + String.join(", ", ids) + m.group(3) + src.substring(m.end());
        var idx = java.util.regex.Pattern.compile("public static (final )?int ColorStateListItem_(\\w+) = (\\d+);").matcher(src);
        StringBuilder sb = new StringBuilder();
        while (idx.find()) {
            // Every index constant at or past pos moves up by one to match the shifted array: with
            // pos 2, an index of 2 becomes 3 and an index of 1 stays 1. The final keyword is kept
            // or left out as matched.
            int v = Integer.parseInt(idx.group(3));
            idx.appendReplacement(sb, "public static " + (idx.group(1) == null ? "" : idx.group(1)) + "int ColorStateListItem_" + idx.group(2) + " = " + (v >= pos ? v + 1 : v) + ";");
        }
        idx.appendTail(sb);
        // The lStar index constant goes just before ColorStateListItem_alpha, and only when that
        // constant is declared final; otherwise the array gains the id but no index name.
        src = sb.toString().replace("public static final int ColorStateListItem_alpha", "public static final int ColorStateListItem_android_lStar = " + pos + ";\n        public static final int ColorStateListItem_alpha");
        Files.writeString(r, src);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var s = Files.walk(dir)) {
            // Reverse path order puts every entry before its parent directory, so each directory
            // is already empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
