/*
 * main makes one pass in a fixed order: clear the previous unpack directory, sort the AARs, then
 * for each one unzip it, copy its jar classes, record or rewrite the attr definitions in its
 * values XML, and add its res directory and package to a single aapt command that runs after the
 * loop. definedAttrs is shared across the loop: support-family AARs fill it and the other AARs are
 * rewritten against it, so the support-first sort lets every rewrite see all support definitions.
 * The properties file is written only after aapt exits with 0.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Build step run by exec-maven-plugin (generate-sources): does what Gradle's Android plugin would.
 * Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on the
 * class paths (androidx.test AARs on the test one), and runs Debian's aapt over src/main/res and the
 * AARs' res, making R in target/generated-sources/r and target/resources.ap_ for Robolectric.
 */
public class PrepareAndroid {

    /**
     * Absolute, so every path handed to aapt or written into test_config.properties stays valid
     * from any working directory.
     */
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path unpacked = TARGET.resolve("aar");
        // Starting empty means no file from a removed AAR survives, and each values file is
        // rewritten from its freshly unpacked form.
        delete(unpacked);
        List<Path> aars;
        // The key !isSupport(p) sorts false before true, which puts support-family files first;
        // the path string fixes the order within each family.
        try (Stream<Path> s = Files.list(TARGET.resolve("aars"))) {
            // the support library first: aapt gives the first -S the highest priority
            aars = s.sorted(Comparator.comparing((Path p) -> !isSupport(p)).thenComparing(Path::toString))
                    .collect(Collectors.toList());
        }
        Set<String> definedAttrs = new HashSet<>();
        // src/main/res is the first -S, so the app's own resources win over every AAR's.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = unzip(aar, unpacked.resolve(name));
            // Test AARs are recognised by file name alone: their classes go to test-classes and
            // their resources are skipped.
            boolean test = name.startsWith("androidx.test");
            Path classes = TARGET.resolve(test ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                }
            }
            for (Path jar : jars) {
                // classes that stand in both families are taken from their own family
                unzipClasses(jar, classes, isSupport(aar));
            }
            Path res = dir.resolve("res");
            if (test || !Files.isDirectory(res)) continue;
            for (Path values : valuesFiles(res)) {
                if (isSupport(aar)) collectAttrs(values, definedAttrs);
                else referDefinedAttrs(values, definedAttrs);
            }
            command.add("-S");
            command.add(res.toString());
            // A non-empty R.txt marks a library with resources; the first package attribute of its
            // manifest is added once, so package="a.b" gives a.b.
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                String manifest = Files.readString(dir.resolve("AndroidManifest.xml"));
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }
        Path r = TARGET.resolve("generated-sources/r");
        Files.createDirectories(r);
        // With packages a.b and c.d the argument reads "a.b:c.d", so aapt writes an R class for
        // each.
        command.addAll(List.of("-I", FRAMEWORK, "--extra-packages", String.join(":", packages),
                "-J", r.toString(), "-F", TARGET.resolve("resources.ap_").toString()));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Under test-classes the file is on the test classpath, and android_resource_apk holds the
        // absolute path of the packaged resources.
        Files.writeString(config, "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n");
    }

    static boolean isSupport(Path aar) {
        String name = aar.getFileName().toString();
        return name.startsWith("com.android.support.") || name.startsWith("android.arch.");
    }

    /**
     * Extracts every file entry under dir, creating parent directories and overwriting existing
     * files, and returns dir for the caller.
     */
    static Path unzip(Path zip, Path dir) throws Exception {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = dir.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return dir;
    }

    /**
     * Jars share one output tree per class path, so a later jar's class file replaces an earlier
     * one of the same name; META-INF is never copied, and android/support/ entries are copied only
     * from support-family jars.
     */
    static void unzipClasses(Path jar, Path classes, boolean support) throws Exception {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.startsWith("META-INF") || (!support && n.startsWith("android/support/"))) continue;
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> valuesFiles(Path res) throws Exception {
        try (Stream<Path> s = Files.walk(res)) {
            // Any XML file whose parent directory name starts with values counts, so values-v21
            // and values-en are included.
            return s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
    }

    /** An attr element that defines a format or enum/flag values, not a plain reference. */
    static boolean isDefinition(Element attr) {
        // getElementsByTagName("*") counts every descendant, so an enum or flag child makes a
        // definition even without a format.
        return attr.hasAttribute("format") || attr.getElementsByTagName("*").getLength() > 0;
    }

    static void collectAttrs(Path values, Set<String> defined) throws Exception {
        NodeList attrs = parse(values).getElementsByTagName("attr");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element attr = (Element) attrs.item(i);
            if (isDefinition(attr)) defined.add(attr.getAttribute("name"));
        }
    }

    /**
     * androidx defines again enum and flag attrs that the support library defines, which aapt refuses:
     * such a definition becomes a plain reference inside declare-styleable, and is dropped at top level.
     */
    static void referDefinedAttrs(Path values, Set<String> defined) throws Exception {
        Document doc = parse(values);
        NodeList attrs = doc.getElementsByTagName("attr");
        boolean changed = false;
        // The NodeList is live and shrinks on removal; walking from the end keeps each index not
        // yet visited pointing at the same attr.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Element attr = (Element) attrs.item(i);
            if (!defined.contains(attr.getAttribute("name")) || !isDefinition(attr)) continue;
            changed = true;
            if (!"declare-styleable".equals(((Element) attr.getParentNode()).getTagName())) {
                attr.getParentNode().removeChild(attr);
                continue;
            }
            attr.removeAttribute("format");
            while (attr.getFirstChild() != null) attr.removeChild(attr.getFirstChild());
        }
        // Only changed files are written back, over the unpacked copy.
        if (changed) {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(values.toFile()));
        }
    }

    static Document parse(Path values) throws Exception {
        try (InputStream in = Files.newInputStream(values)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    static void delete(Path dir) throws Exception {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reversed order puts each path before its parent directory, so each directory is
            // already empty when its delete runs.
            s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
