/*
 * Each test but the last builds a fresh run folder holding the built Libstore.jar, a Probe plug-in
 * jar and, if asked, a version.txt. It then starts the server in a separate JVM, types console
 * lines into its standard input and checks the captured output and the files left in natives. The
 * libstore.updates property points the update check at that local version.txt. The last test calls
 * Libstore's static methods inside the test JVM instead.
 */
package me.pribetix.libstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test starts the built plug-in in the stand-in server, in a new run folder, and types console lines. */
public class LibstoreTest {

    /**
     * This class is found through the system class loader only once the default dbcp library is
     * loaded, so its lookup shows whether the defaults were loaded.
     */
    private static final String DBCP = "org/apache/commons/dbcp/BasicDataSource.class";

    /**
     * Every test gets its own empty root that is deleted afterwards, so plugins, natives and
     * version.txt never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** False starts the server from the class path, so java.net is not opened to Libstore.addJar. */
    private boolean opened = true;

    /**
     * Tests call this before a run to plant files and after it to inspect them; mkdirs simply
     * returns false when the folder already exists.
     */
    private File natives() {
        File natives = new File(tmp.getRoot(), "natives");
        natives.mkdirs();
        return natives;
    }

    /**
     * Parent folders are created so that paths such as sub/extra.jar work. Closing the stream
     * writes the zip directory, and without it the jar could not be read.
     */
    private static void jar(File file, String name, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
    }

    /**
     * Returns the server's whole merged output. A null published leaves version.txt absent, so the
     * update check has nothing to read.
     */
    private String run(String published, String... console) throws Exception {
        File root = tmp.getRoot();
        File plugins = new File(root, "plugins");
        plugins.mkdirs();
        // Needs target/Libstore.jar to be built before the tests run; Files.copy would throw if
        // the target already existed.
        Files.copy(Paths.get("target", "Libstore.jar"), plugins.toPath().resolve("Libstore.jar"));
        File probe = new File(plugins, "Probe.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(probe))) {
            out.putNextEntry(new ZipEntry("plugin.yml"));
            // There is no version key, so the server records this plug-in's version as the string
            // "null".
            out.write("main: me.pribetix.libstore.Probe\ncommands:\n  find: {}\n".getBytes());
            out.putNextEntry(new ZipEntry("me/pribetix/libstore/Probe.class"));
            out.write(Files.readAllBytes(Paths.get("target", "test-classes", "me", "pribetix", "libstore", "Probe.class")));
        }
        File version = new File(root, "version.txt");
        if (published != null) {
            Files.write(version.toPath(), published.getBytes());
        }
        // Finds the jar or classes folder that Server came from, so the child JVM runs the server
        // on the test's own class path.
        String server = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<>(Arrays.asList("java", "-Djava.system.class.loader=org.bukkit.Server$Loader",
                "-Dlibstore.updates=" + version.toURI()));
        command.addAll(opened ? Arrays.asList("-jar", server) : Arrays.asList("-cp", server, "org.bukkit.Server"));
        // The working directory is the run root, so the server's relative plugins folder resolves
        // inside it. Merging stderr puts java.util.logging output into the same text that the
        // assertions search.
        Process process = new ProcessBuilder(command).directory(root).redirectErrorStream(true).start();
        // Closing stdin gives the server's readLine a null after the last line, which ends its
        // loop; without it the child would wait forever.
        try (OutputStream in = process.getOutputStream()) {
            in.write(String.join("\n", console).getBytes());
        }
        // The \A delimiter returns the whole stream as one token. Reading it before waitFor keeps
        // the child from blocking on a full pipe.
        String out = new Scanner(process.getInputStream()).useDelimiter("\\A").next();
        process.waitFor();
        return out;
    }

    @Test
    public void startLoadsDefaultsAndNativesAndAnnouncesANewerVersion() throws Exception {
        jar(new File(natives(), "extra.jar"), "extra.txt", new byte[1]);
        // "9.9" differs from the running version, so the update notice is expected.
        String out = run("9.9", "find " + DBCP, "find extra.txt", "listjars");
        String[] defs = {"def_collections.jar", "def_dbcp.jar", "def_io.jar", "def_logger.jar", "def_pool.jar", "def_proxy.jar"};
        String[] found = natives().list((dir, name) -> name.startsWith("def_"));
        // File.list gives no fixed order, so the names are sorted before they are compared.
        Arrays.sort(found);
        assertArrayEquals(defs, found);
        assertTrue(out, out.contains("found " + DBCP + ": true"));
        assertTrue(out, out.contains("found extra.txt: true"));
        // Names in the listing are separated by §9, §a, which sets the colours.
        assertTrue(out, out.contains("def_collections.jar§9, §adef_dbcp.jar") && out.contains("def_proxy.jar§9, §aextra.jar"));
        assertTrue(out, out.contains("We published a new update of Libstore: V9.9!"));
    }

    @Test
    public void lockdefAtStartRemovesAndSkipsDefaults() throws Exception {
        new File(natives(), "lockdef.txt").createNewFile();
        jar(new File(natives(), "def_io.jar"), "io.txt", new byte[1]);
        // Expects "latest version", so this passes only while the built plug-in's version is 1.0.
        String out = run("1.0", "find " + DBCP, "listjars");
        // The planted def_io.jar must be gone, and no other default may be extracted.
        assertArrayEquals(new String[]{"lockdef.txt"}, natives().list());
        assertTrue(out, out.contains("found " + DBCP + ": false"));
        assertTrue(out, out.contains("Has no one external library loaded right now."));
        assertTrue(out, out.contains("You're using latest version! Enjoy!"));
    }

    @Test
    public void lockdefTogglesTheFileBothWays() throws Exception {
        String out = run(null, "lockdef", "lockdef");
        assertTrue(out, out.indexOf("LOCKDEF enabled! Now we no longer") < out.indexOf("LOCKDEF disabled! Now we extract/load default libraries again"));
        assertFalse(new File(natives(), "lockdef.txt").exists());
        assertTrue(out, out.contains("Failed to search for updates!"));
    }

    @Test
    public void addjarLoadsOnceAndRefusesWhatItCannotLoad() throws Exception {
        jar(new File(natives(), "sub/extra.jar"), "extra.txt", new byte[1]);
        // "sub/extra" gets .jar appended, so the later "sub/extra.jar" names the same file and
        // counts as already loaded. A path leading out of natives is reported as not found even
        // though that file exists.
        String out = run("1.0", "find extra.txt", "addjar sub/extra", "find extra.txt", "addjar sub/extra.jar",
                "addjar", "addjar missing", "addjar ../plugins/Libstore");
        assertTrue(out, out.indexOf("found extra.txt: false") < out.indexOf("Loaded JAR '§asub/extra.jar§9' successfully!"));
        assertTrue(out, out.contains("found extra.txt: true"));
        assertTrue(out, out.contains("This jar file is already loaded"));
        assertTrue(out, out.contains("Missing arguments"));
        assertTrue(out, out.contains("File 'natives/missing.jar' not found."));
        assertTrue(out, out.contains("File 'natives/../plugins/Libstore.jar' not found."));
    }

    @Test
    public void aJarTheClassLoaderRefusesIsNeitherRecordedNorReportedAsLoaded() throws Exception {
        jar(new File(natives(), "sub/extra.jar"), "extra.txt", new byte[1]);
        // Started through -cp, loading fails, so neither the defaults nor the added jar may show
        // as loaded.
        opened = false;
        String out = run("1.0", "listjars", "addjar sub/extra");
        assertFalse(out, out.contains("Loaded 6 default libraries!"));
        assertTrue(out, out.contains("Has no one external library loaded right now."));
        assertTrue(out, out.contains("Failed to load JAR '§6sub/extra.jar§c'!"));
    }

    @Test
    public void anotherPluginWritesAndLoadsALibrary() throws Exception {
        File natives = Libstore.getNativesFolder();
        for (File file : natives.listFiles()) {
            file.delete();
        }
        File source = tmp.newFile("published.jar");
        jar(source, "written.txt", new byte[1]);
        Libstore.writeLibrary(new File(natives, "written.jar"), source.toURI().toString());
        Libstore.loadLibraries(false);
        Libstore.loadLibraries(new File[]{Libstore.export("missing.jar", "APACHE", true)}); // as onLoad, a resource the jar lacks
        assertNotNull(ClassLoader.getSystemClassLoader().getResource("written.txt"));
    }
}
