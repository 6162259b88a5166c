// Build step (run by maven-antrun-plugin in generate-sources): unpacks the AAR dependencies,
// jetifies Caldroid to androidx, and runs aapt to make R and the resource file Robolectric loads.
// Args: project dir, build dir.

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class AndroidPrep {
    /**
     * Package name written to the test configuration as android_custom_package, so R lookups in
     * tests use this package.
     */
    static final String APP_PACKAGE = "com.jalranex.android.boldapp";
    /**
     * Passed to aapt with -I, so resources can refer to the framework's android: attributes and
     * styles without bundling them.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project directory and args[1] the build directory; with fewer arguments
        // this throws ArrayIndexOutOfBoundsException.
        Path project = Path.of(args[0]);
        Path build = Path.of(args[1]);
        Path mainAars = build.resolve("aar/main");
        Path testAars = build.resolve("aar/test");
        Path resOut = build.resolve("aar-res");
        // Cleared on every run so res folders of AARs no longer present do not stay behind for
        // aapt.
        deleteTree(resOut);

        for (File aar : list(mainAars)) {
            // Only a caldroid AAR not yet converted is processed: caldroid-x.aar becomes
            // caldroid-x-jetified.aar in the same folder, and on a later run the name containing
            // "jetified" skips it.
            if (aar.getName().startsWith("caldroid") && !aar.getName().contains("jetified")) {
                File out = new File(aar.getParentFile(), aar.getName().replace(".aar", "-jetified.aar"));
                Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, false, true, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
                processor.transform2(Collections.singleton(new FileMapping(aar, out)), true, true);
                // The unconverted AAR is removed so the listing below sees only the jetified copy
                // and its classes and res are not unpacked twice.
                Files.delete(aar.toPath());
            }
        }

        List<String> resDirs = new ArrayList<>();
        // Insertion order follows the sorted AAR list, and a package that two AARs share is passed
        // to aapt only once.
        Set<String> packages = new LinkedHashSet<>();
        // Remembered so the test loop skips AARs whose classes already went to build/classes.
        Set<String> mainNames = new LinkedHashSet<>();
        for (File aar : list(mainAars)) {
            mainNames.add(aar.getName());
            unpackClasses(aar, build.resolve("classes"));
            // The res folder name drops ".aar", so it matches the path built on the next lines; a
            // null package means the AAR had no res entries and adds nothing to aapt.
            String pkg = unpackRes(aar, resOut.resolve(aar.getName().replace(".aar", "")));
            if (pkg != null) {
                resDirs.add(resOut.resolve(aar.getName().replace(".aar", "")).resolve("res").toString());
                // Its R class is committed with ids fixed by build/pins/values/public.xml, so aapt
                // is not asked to generate one for it.
                if (!pkg.equals("androidx.cardview")) packages.add(pkg);
            }
        }
        for (File aar : list(testAars)) {
            // Any caldroid AAR in the test folder is never unpacked, whether or not it is
            // jetified.
            if (!mainNames.contains(aar.getName()) && !aar.getName().startsWith("caldroid")) unpackClasses(aar, build.resolve("test-classes"));
        }

        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        // Without a manifest the build stops here: no R sources, no resource apk and no test
        // configuration are written.
        if (!Files.exists(manifest)) {
            System.out.println("AndroidPrep: no manifest yet, aapt skipped");
            return;
        }
        Path rDir = build.resolve("generated-sources/r");
        // Cleared so R sources of packages no longer listed are removed.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = build.resolve("android/resources.ap_");
        Files.createDirectories(apk.getParent());
        // First pass without pins: learn the resource types and one entry name of each.
        Path pins = build.resolve("android/pins");
        deleteTree(pins);
        // The first pass, without pins, only produces an apk that pins() can dump; the second pass
        // rebuilds R and the apk with the pinned type ids.
        aapt(project, manifest, null, resDirs, packages, rDir, apk);
        Files.createDirectories(pins.resolve("values"));
        Files.writeString(pins.resolve("values/public.xml"), pins(project, apk));
        aapt(project, manifest, pins, resDirs, packages, rDir, apk);

        // Written under test-classes so it is on the test classpath; the keys point at the
        // manifest, the apk built above and the app package.
        Path config = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static void aapt(Path project, Path manifest, Path pins, List<String> resDirs, Set<String> packages, Path rDir, Path apk)
            throws IOException, InterruptedException {
        // -f overwrites the previous apk, -m writes R.java into package folders under -J, and
        // --auto-add-overlay lets later -S folders add resources not found in earlier ones.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", FRAMEWORK, "-m"));
        // The pins folder is listed before the project and AAR resources, and only on the second
        // pass.
        if (pins != null) cmd.addAll(Arrays.asList("-S", pins.toString()));
        cmd.addAll(Arrays.asList("-S", project.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // Packages are joined with colons, for example "androidx.core:androidx.appcompat"; an
        // empty set gives an empty string.
        cmd.addAll(Arrays.asList("-J", rDir.toString(), "--extra-packages", String.join(":", packages),
                "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit aborts the whole step, so no test configuration is written after a
        // failed aapt run.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /**
     * The committed androidx/cardview/R.java fixes attr at type 0x03, color 0x05, dimen 0x06 and
     * style 0x10 (build/pins/values/public.xml). aapt v1 wants type 0x01 empty or attr, so every other
     * type is pinned, at its entry 0000, to a free type id from 0x02 on.
     */
    static String pins(Path project, Path apk) throws IOException, InterruptedException {
        // stderr is merged into stdout so one read drains the process and it cannot block on a
        // full error pipe.
        Process dump = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
        String out = new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output is read in full before waiting; the exit code is not checked.
        dump.waitFor();
        // A TreeMap orders types by name, so the same set of types gets the same ids on every run.
        java.util.Map<String, String> first = new java.util.TreeMap<>();
        // Matches dump lines such as "resource 0x7f040001 pkg:layout/main:", capturing "layout"
        // and "main".
        Matcher m = Pattern.compile("resource 0x\\w+ [^:]+:(\\w+)/(\\S+):").matcher(out);
        while (m.find()) first.putIfAbsent(m.group(1), m.group(2));
        // The fixed pins for attr, color, dimen and style come from this file in the project.
        String fixed = Files.readString(project.resolve("build/pins/values/public.xml"));
        java.util.List<String> taken = Arrays.asList("attr", "color", "dimen", "style");
        // The closing tag is cut off so entries can be appended; a file without "</resources>"
        // makes substring throw.
        StringBuilder xml = new StringBuilder(fixed.substring(0, fixed.lastIndexOf("</resources>")));
        // Ids start at 0x02, skipping 0x03, 0x05, 0x06 and 0x10: for types anim, drawable, id,
        // layout, string this gives 0x02, 0x04, 0x07, 0x08, 0x09, so drawable is pinned as
        // 0x7f040000.
        int type = 0x02;
        for (java.util.Map.Entry<String, String> e : first.entrySet()) {
            if (taken.contains(e.getKey())) continue;
            while (type == 0x03 || type == 0x05 || type == 0x06 || type == 0x10) type++;
            // Only entry 0000 of each type is pinned, using the first name the dump listed for
            // that type.
            xml.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>%n", e.getKey(), e.getValue(), type++));
        }
        return xml.append("</resources>\n").toString();
    }

    static List<File> list(Path dir) {
        // listFiles returns null for a missing folder, which becomes an empty list.
        File[] files = dir.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        List<File> result = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        // Sorted by path so classes, res folders and packages are handled in the same order on
        // every run.
        Collections.sort(result);
        return result;
    }

    static void unpackClasses(File aar, Path target) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                // Takes classes.jar and every jar under libs/ in the AAR.
                if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                    unzipJar(zip.getInputStream(e), target);
                }
            }
        }
    }

    static void unzipJar(InputStream in, Path target) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            // Directories are created from file paths, and META-INF entries are not copied; a file
            // of the same name from a later jar overwrites an earlier one.
            if (e.isDirectory() || e.getName().startsWith("META-INF")) continue;
            Path out = target.resolve(e.getName());
            Files.createDirectories(out.getParent());
            // readAllBytes reads only the current entry, up to where getNextEntry moves on.
            Files.write(out, jar.readAllBytes());
        }
    }

    /** Extracts res/ with the aapt v1 fixes; returns the manifest package, or null without res. */
    static String unpackRes(File aar, Path target) throws IOException {
        String pkg = null;
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("AndroidManifest.xml")) {
                    String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                    // Takes the first package="..." attribute in the manifest text.
                    if (matcher.find()) pkg = matcher.group(1);
                } else if (name.startsWith("res/") && !e.isDirectory()) {
                    hasRes = true;
                    byte[] bytes = zip.getInputStream(e).readAllBytes();
                    // Every XML file under res/ passes through fixXml before it is written; other
                    // files are copied byte for byte.
                    if (name.endsWith(".xml")) bytes = fixXml(name, new String(bytes, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    Path out = target.resolve(name);
                    Files.createDirectories(out.getParent());
                    Files.write(out, bytes);
                }
            }
        }
        // A manifest package alone does not count: without res entries null is returned.
        return hasRes ? pkg : null;
    }

    static String fixXml(String name, String xml) {
        if (name.startsWith("res/values")) {
            // Turns <id name="x"/> and <id name="x"></id> into <item type="id" name="x"/>.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // Drops the format attribute from declarations of android: attributes, whether format
            // comes after the name or, on the next line's pattern, before it.
            xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            xml = xml.replaceAll("(<attr )format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "$1$2");
            return xml;
        }
        // Outside values folders, every "@id/x reference becomes "@+id/x, so aapt creates the id
        // if no values file declares it.
        return xml.replace("\"@id/", "\"@+id/");
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (var walk = Files.walk(dir)) {
            // Reverse path order deletes children before their parents; files that fail to delete
            // are ignored.
            walk.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
