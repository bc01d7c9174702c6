/*
 * Build step of the project (run by exec-maven-plugin in generate-sources, JDK only, no compile step):
 * unpacks the AARs that copy-dependencies put in target/aar, puts their classes on the class path,
 * links src/main/res and the AARs' res with Debian's aapt 1 against the framework apk, writes R.java
 * (final ids) and the resource apk, and tells Robolectric where they are.
 *
 * Arguments are key=value: aapt, framework, maxApi, manifest, res, assets, aarDir, workDir, classes,
 * testClasses, genDir, apk, and optionally extraRPackages=a.b:c.d.
 */

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares Android resources for a build that runs on the plain JVM. main reads key=value
 * arguments into the shared static arg map. For each AAR in the compile, runtime and test
 * subfolders it unpacks the archive and extracts its jars into the classes or test-classes output,
 * noting which packages' R classes the bytecode names; for non-test AARs it also records the
 * manifest package and copies a filtered res tree. It then declares every id reference found in
 * the res trees in a generated values file, runs aapt package once with all res folders as
 * overlays, and writes a properties file that points at the manifest and the resulting resource
 * apk. The work and gen folders are deleted at the start, so each run begins with empty output.
 */
public class AndroidResources {
    /**
     * Filled once by main and read by every later step; a key that is missing gives null, and
     * Paths.get(null) throws a NullPointerException.
     */
    static Map<String, String> arg = new HashMap<>();
    /**
     * Captures the API level of a qualified folder name: "values-v31" gives 31,
     * "mipmap-anydpi-v26" gives 26, and "drawable-v24-night" gives 24 through the optional
     * trailing group.
     */
    static final Pattern VERSIONED = Pattern.compile(".*-v(\\d+)(-.*)?$");
    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    /**
     * Works on the raw manifest text rather than parsed XML, and only its first match is used.
     */
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        long start = System.currentTimeMillis();
        for (String a : args) {
            // Splits at the first '=', so a value may itself contain '='; an argument with no '='
            // makes indexOf return -1, and substring(0, -1) then throws.
            int eq = a.indexOf('=');
            arg.put(a.substring(0, eq), a.substring(eq + 1));
        }
        Path work = Paths.get(arg.get("workDir"));
        // Clearing the work folder keeps unpacked AARs and res copies from an earlier run out of
        // this run's aapt input.
        deleteTree(work);
        Files.createDirectories(work);
        Path aarDir = Paths.get(arg.get("aarDir"));
        // Resource folders qualified above this level are left out by copyRes and listed in
        // dropped.
        int maxApi = Integer.parseInt(arg.getOrDefault("maxApi", "29"));

        List<String> resDirs = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        // Maps each manifest package to its AAR name; for a duplicate package the last AAR wins.
        // Only the sorted keys are used later.
        Map<String, String> aarPackages = new TreeMap<>();
        // Packages whose R classes any extracted class file names, test scope included, so a test
        // class can cause a main AAR's package to get an R class.
        Set<String> referencedR = new TreeSet<>();
        int aarCount = 0;
        // Scopes are walked in a fixed order and AARs are sorted by path, so the order of the -S
        // folders passed to aapt is the same on every run.
        for (String scope : new String[]{"compile", "runtime", "test"}) {
            Path dir = aarDir.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                aarCount++;
                // The file name without ".aar" names both the unpack folder and the res copy, e.g.
                // "foo-1.2.aar" becomes "foo-1.2".
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = work.resolve("aar").resolve(name);
                unzip(aar, out);
                boolean test = scope.equals("test");
                // Classes from test-scope AARs go to testClasses and stay out of the main class
                // output.
                Path classesOut = Paths.get(arg.get(test ? "testClasses" : "classes"));
                List<Path> jars = new ArrayList<>();
                if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars) referencedR.addAll(unzipClasses(jar, classesOut));
                // A test AAR adds classes only; its manifest and resources are never linked.
                if (test) continue;
                Path manifest = out.resolve("AndroidManifest.xml");
                if (Files.exists(manifest)) {
                    Matcher m = PACKAGE.matcher(Files.readString(manifest));
                    // A manifest without a package attribute leaves that AAR out of aarPackages,
                    // so it never gets an R class.
                    if (m.find()) aarPackages.put(m.group(1), name);
                }
                Path res = out.resolve("res");
                if (isNonEmptyDir(res)) {
                    Path copy = work.resolve("res").resolve(name);
                    copyRes(res, copy, maxApi, dropped, name);
                    // Checked again because copyRes creates the copy only for kept type folders;
                    // if every folder is above maxApi, the copy does not exist and is not passed
                    // to aapt.
                    if (isNonEmptyDir(copy)) resDirs.add(copy.toString());
                }
            }
        }

        // The TreeSet sorts and removes duplicates, so an id referenced in many layouts is written
        // once.
        Set<String> ids = new TreeSet<>();
        collectIds(Paths.get(arg.get("res")), ids);
        for (String d : resDirs) collectIds(Paths.get(d), ids);
        // aapt expects type folders under each res root, so the file goes in ids/values while
        // work/ids is the root passed with -S.
        Path idsDir = work.resolve("ids").resolve("values");
        Files.createDirectories(idsDir);
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : ids) idsXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        idsXml.append("</resources>\n");
        Files.writeString(idsDir.resolve("ids.xml"), idsXml);

        Set<String> rPackages = new TreeSet<>();
        // An AAR package gets an R class only when some extracted class names it, e.g. a library
        // whose bytecode never reads R gets none.
        for (String pkg : aarPackages.keySet()) if (referencedR.contains(pkg)) rPackages.add(pkg);
        String extra = arg.getOrDefault("extraRPackages", "");
        // Colon-separated names are added as given, without checking that they belong to any AAR.
        if (!extra.isEmpty()) rPackages.addAll(Arrays.asList(extra.split(":")));

        Path gen = Paths.get(arg.get("genDir"));
        // Clearing gen removes R.java files of packages that are no longer listed.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = Paths.get(arg.get("apk"));
        // -f overwrites existing output, -m creates package folders under -J, and
        // --auto-add-overlay lets later -S folders add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of(arg.get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "-M", arg.get("manifest"), "-S", arg.get("res")));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // The generated ids folder goes last among the -S folders.
        cmd.add("-S"); cmd.add(work.resolve("ids").toString());
        Path assets = Paths.get(arg.get("assets"));
        if (isNonEmptyDir(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-I", arg.get("framework")));
        // aapt writes a further R.java with the same ids for each package in this colon-joined
        // list.
        if (!rPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", rPackages)); }
        // --output-text-symbols writes the symbol table (R.txt) into the work folder.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", work.toString(), "-F", apk.toString()));
        // The exact command is kept in the work folder so it can be rerun by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // Merging stderr into stdout and reading all of it before waitFor keeps the child from
        // blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Output is printed only when aapt exits with a non-zero code.
        if (p.waitFor() != 0) {
            System.err.println(output);
            throw new IllegalStateException("aapt failed");
        }

        // The properties file goes under the test class output, at the resource path
        // com/android/tools/test_config.properties.
        Path config = Paths.get(arg.get("testClasses")).resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + Paths.get(arg.get("manifest")).toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=com.wonder.dating\n");
        // The "+ 1" counts the main res folder; the generated ids folder is not counted.
        System.out.println("[aapt] " + aarCount + " AARs, " + (resDirs.size() + 1) + " res dirs, R classes for "
                + "com.wonder.dating and " + rPackages.size() + " AAR packages, " + ids.size() + " ids, dropped "
                + dropped + ", " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * Returns false for a missing path or a plain file, and true as soon as any entry exists,
     * hidden files included.
     */
    static boolean isNonEmptyDir(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return false;
        try (Stream<Path> s = Files.list(dir)) {
            return s.findAny().isPresent();
        }
    }

    /**
     * Entries are resolved against out and normalized; a name such as "../x" that lands outside
     * out is skipped. Files that already exist are replaced.
     */
    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Unzips the classes of a jar and returns the packages whose R classes they read. */
    static Set<String> unzipClasses(Path jar, Path out) throws IOException {
        Set<String> rRefs = new HashSet<>();
        // Finds internal class names such as "a/b/R$string" in the class bytes; group 1 "a/b"
        // becomes package "a.b". Only lowercase names after R$ match.
        Pattern rRef = Pattern.compile("([A-Za-z0-9_/]+)/R\\$[a-z]+");
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                // Directory entries, module-info, the jar manifest and signature files are not
                // extracted.
                if (e.isDirectory() || name.endsWith("module-info.class") || name.startsWith("META-INF/MANIFEST")
                        || name.matches("META-INF/.*\\.(SF|RSA|DSA|EC)")) continue;
                Path target = out.resolve(name).normalize();
                if (!target.startsWith(out)) continue;
                Files.createDirectories(target.getParent());
                // readAllBytes stops at the end of the current entry, so data holds exactly this
                // file.
                byte[] data = in.readAllBytes();
                Files.write(target, data);
                if (name.endsWith(".class")) {
                    // ISO-8859-1 turns each byte into one char, so the ASCII class names in the
                    // constant pool can be matched as text.
                    Matcher m = rRef.matcher(new String(data, StandardCharsets.ISO_8859_1));
                    while (m.find()) rRefs.add(m.group(1).replace('/', '.'));
                }
            }
        }
        return rRefs;
    }

    /**
     * Only the type folders directly under res are copied; each file in a kept folder is either
     * rewritten or copied byte for byte.
     */
    static void copyRes(Path res, Path copy, int maxApi, List<String> dropped, String name) throws IOException {
        List<Path> typeDirs;
        try (Stream<Path> s = Files.list(res)) {
            typeDirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList());
        }
        for (Path typeDir : typeDirs) {
            String type = typeDir.getFileName().toString();
            Matcher m = VERSIONED.matcher(type);
            // With maxApi 29, "values-v31" is dropped and recorded as "name/values-v31", while
            // "values-v29" and the unqualified "values-night" are kept.
            if (m.matches() && Integer.parseInt(m.group(1)) > maxApi) {
                dropped.add(name + "/" + type);
                continue;
            }
            Path target = copy.resolve(type);
            Files.createDirectories(target);
            try (Stream<Path> s = Files.list(typeDir)) {
                for (Path f : s.collect(Collectors.toList())) {
                    Path t = target.resolve(f.getFileName().toString());
                    // Only XML files in values folders go through fixValues; layouts and drawables
                    // are copied unchanged.
                    if (type.startsWith("values") && f.toString().endsWith(".xml")) {
                        Files.writeString(t, fixValues(Files.readString(f)));
                    } else {
                        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** Rewrites what aapt2 accepts in values files and aapt 1 rejects. */
    static String fixValues(String xml) {
        // Turns <id name="x"/> into <item type="id" name="x"/>, closing tags included.
        xml = xml.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>");
        // Removes the format attribute from an attr that redeclares an android: attribute when
        // format comes after name.
        xml = xml.replaceAll("(<attr[^>]*name=\"android:[^\"]*\"[^>]*?)\\s+format=\"[^\"]*\"", "$1");
        // Handles the same case when format comes before name.
        xml = xml.replaceAll("(<attr)\\s+format=\"[^\"]*\"([^>]*name=\"android:[^\"]*\")", "$1$2");
        // A percentage dimen becomes a fraction item: <dimen name="w">50%</dimen> turns into <item
        // name="w" type="dimen" format="fraction">50%</item>.
        xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>",
                "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
        return xml;
    }

    /**
     * A missing folder adds nothing; otherwise every XML file at any depth is scanned.
     */
    static void collectIds(Path dir, Set<String> ids) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = ID_REF.matcher(Files.readString(f));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when Files.delete reaches it, which it needs.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
