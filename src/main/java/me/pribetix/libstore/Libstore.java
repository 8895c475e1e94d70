/*
 * Copies bundled jars into a "natives" folder beside the server's plugins folder and appends jars
 * from that folder to the system class loader's search path, so their classes become visible to
 * code that loader serves. At load time, default jars are copied out of this plugin's own
 * resources under a "def_" prefix and loaded, unless a lockdef.txt marker exists, in which case
 * existing "def_" files are deleted instead; other jars in the folder are loaded afterwards. A
 * shared sorted set of lower-cased, trimmed file names records what was added; the commands toggle
 * the marker, list that set, or add one named jar at runtime. Helpers build "jar:...!/" URLs,
 * reach the loader's protected addURL by reflection, and download a URL's content to a file.
 */
package me.pribetix.libstore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Libstore extends JavaPlugin {

    /**
     * Lower-cased, trimmed names of jars added through this class; being a TreeSet it keeps them
     * sorted for listjars and holds each name once, which addjar relies on to refuse a repeat.
     */
    private static final TreeSet<String> loadedJars = new TreeSet<String>();

    @Override
    public void onLoad() {
        File natives = Libstore.getNativesFolder();
        File lockdef = new File(natives, "lockdef.txt");

        // The marker only needs to exist; its content is never read. The "def_" prefix test is
        // case-insensitive, so "DEF_io.jar" is removed too.
        if (lockdef.exists()) {
            for (File file : natives.listFiles()) {
                if (file.getName().toLowerCase().startsWith("def_")) {
                    file.delete();
                }
            }
            System.out.println("[Libstore] 'natives/lockdef.txt' found, skiping default libraries...");
        } else {
            System.out.println("[Libstore] Loading default libraries first...");

            // Export default libraries
            File[] files = new File[]{
                Libstore.export("dbcp.jar", "APACHE", true),
                Libstore.export("pool.jar", "APACHE", true),
                Libstore.export("logger.jar", "APACHE", true),
                Libstore.export("collections.jar", "APACHE", true),
                Libstore.export("io.jar", "APACHE", true),
                Libstore.export("proxy.jar", "APACHE", true)
            };

            // Load Default Libraries...
            try {
                Libstore.loadLibraries(files);
                // The count is the array length, six, even if some export calls returned null and
                // were skipped by loadLibraries.
                System.out.println("[Libstore] Loaded " + files.length + " default libraries!");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // More libraries...
        System.out.println("[Libstore] Loading third-party libraries now...");
        try {
            // false leaves out "def_" jars, which the branch above has already loaded or deleted.
            Libstore.loadLibraries(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onEnable() {
        // Each lookup only finds a command declared in this plugin's description.
        getServer().getPluginCommand("lockdef").setExecutor(this);
        getServer().getPluginCommand("addjar").setExecutor(this);
        getServer().getPluginCommand("listjars").setExecutor(this);

        // Updater
        getLogger().info("Wait while we search for new updates...");
        // Any exception from the update check is reduced to one log line so enabling still
        // finishes; a null latest version is read as up to date.
        try {
            Updater updater = new Updater(getDescription().getVersion());
            String latest = updater.getLatest();
            if (latest == null) {
                getLogger().info("You're using latest version! Enjoy!");
            } else {
                getLogger().info("We published a new update of Libstore: V" + latest + "!");
                getLogger().info("Download: http://dev.bukkit.org/bukkit-plugins/libstore/");
            }
        } catch (Exception e) {
            getLogger().severe("Failed to search for updates!");
        }

        getLogger().info("All things ready | [Author: Thornmoss]");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("lockdef")) {
            // Toggling only changes what the next onLoad does; already loaded jars stay on the
            // class path.
            File file = new File(Libstore.getNativesFolder(), "lockdef.txt");
            if (file.exists()) {
                file.delete();
                sender.sendMessage("§9LOCKDEF disabled! Now we extract/load default libraries again (You may need to restart the server to apply those effects).");
            } else {
                try {
                    file.createNewFile();
                    sender.sendMessage("§9LOCKDEF enabled! Now we no longer extract/load default libraries (You may need to restart the server to apply those effects).");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (command.getName().equalsIgnoreCase("listjars")) {
            if (Libstore.loadedJars.size() == 0) {
                sender.sendMessage("§cHas no one external library loaded right now.");
            } else {
                String libs = StringUtils.join(Libstore.loadedJars, "§9, §a");
                sender.sendMessage("§9Current loaded libraries: §a" + libs);
            }
        } else if (command.getName().equalsIgnoreCase("addjar")) {
            if (args.length == 0) {
                sender.sendMessage("§9Missing arguments: [<§afile name§9>§a.jar§9]");
            } else {
                // Arguments are rejoined with spaces so names containing spaces work, and fixJFN
                // adds the extension: "my lib" becomes "my lib.jar".
                String argumentos = fixJFN(StringUtils.join(args, " "));
                File natives = Libstore.getNativesFolder();
                File file = new File(natives, argumentos);
                // Rejects names that resolve outside natives, such as "../other/x.jar", even when
                // that file exists.
                if (file.exists() && isInsideFolder(natives, file)) {
                    // Uses the same lower-case, trim normalisation as the set, so "Foo.JAR"
                    // matches "foo.jar" loaded at startup.
                    if (Libstore.loadedJars.contains(argumentos.trim().toLowerCase())) {
                        sender.sendMessage("§cThis jar file is already loaded or their name is like to another library file.");
                    } else {
                        sender.sendMessage("§9Loading JAR '§a" + argumentos + "§9' now...");
                        try {
                            Libstore.addJar(getURL(file));
                            Libstore.loadedJars.add(argumentos.toLowerCase().trim());
                            sender.sendMessage("§9Loaded JAR '§a" + argumentos + "§9' successfully!");
                            sender.sendMessage("§7...");
                        } catch (IOException e) {
                            e.printStackTrace();
                            sender.sendMessage("§cFailed to load JAR '§6" + argumentos + "§c'!");
                            sender.sendMessage("§6( SEE THE CONSOLE )...");
                        }
                    }
                } else {
                    sender.sendMessage("§cFile 'natives/" + argumentos + "' not found.");
                }
            }
        }
        return false;
    }

    public static String fixJFN(String arg) {
        // Case-insensitive, so "a.JAR" is returned unchanged while "a" becomes "a.jar".
        if (arg.toLowerCase().endsWith(".jar")) {
            return arg;
        }
        return arg + ".jar";
    }

    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve ".." and links first. The separator is appended so a sibling
            // such as "natives2/x.jar" fails the prefix test against "natives", and the folder
            // itself never counts as inside it. An IOException counts as outside.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Iterate and load all files in 'natives' folder, including/ignoring default libraries.
     *
     * @param defsToo
     * Also include default libraries
     */
    public static void loadLibraries(boolean defsToo) throws IOException {
        final ArrayList<File> files = new ArrayList<File>();
        for (File file : Libstore.getNativesFolder().listFiles()) {
            // Matches names ending in "jar" without requiring the dot; "def_" files pass only when
            // defsToo is true.
            if (file != null && file.getName().toLowerCase().endsWith("jar")) {
                if (!file.getName().toLowerCase().startsWith("def_") || defsToo) {
                    files.add(file);
                }
            }
        }
        Libstore.loadLibraries(files);
    }

    /**
     * Iterate and load all .JAR files in files list.
     *
     * @param files
     * List of files to load
     */
    public static void loadLibraries(List<File> files) throws IOException {
        for (File file : files) {
            if (file != null && file.getName().toLowerCase().endsWith("jar")) {
                System.out.println("[Libstore] Loading library: " + file.getName());
                Libstore.addJar(getURL(file));
                // The name is recorded only after addJar succeeds; an IOException from addJar ends
                // the loop, leaving later files unloaded and unrecorded.
                Libstore.loadedJars.add(file.getName().toLowerCase().trim());
            }
        }
    }

    public static void loadLibraries(File[] files) throws IOException {
        loadLibraries(Arrays.asList(files));
    }

    /**
     * Get server's native libraries folder, if not exists, create them.
     *
     * @return File where are saved libraries from all plugins.
     */
    public static File getNativesFolder() {
        // The server folder is two levels above this plugin's jar, so "/srv/plugins/Libstore.jar"
        // gives "/srv/natives". The result of mkdirs is not checked.
        File f = new File(Libstore.getServerFolder(), "natives");
        if (!f.exists()) {
            f.mkdirs();
        }

        return f;
    }

    /**
     * Get server's local folder.
     *
     * @return File object containing the server's folder.
     */
    public static File getServerFolder() {
        try {
            // getPath on the URI decodes escapes, so "%20" in the location becomes a real space.
            return new File(Libstore.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile().getParentFile();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extract a default Libstore resource file to 'natives' directory.
     *
     * @param resourceName
     * Resource name in package (/default/XXXXX.jar)
     * @param author
     * Author's nickname, not required
     * @param defJar
     * Is default jar file?
     * @return File extracted
     */
    public static File export(String resourceName, String author, boolean defJar) {
        InputStream stream = null;
        OutputStream resStreamOut = null;
        File file = null;

        try {
            // Get resource
            stream = Libstore.class.getResourceAsStream((defJar ? "/default/" : "") + resourceName);

            // Throw if is null...
            if (stream == null) {
                // Thrown only to reach the catch below, which prints it; file is still null, so
                // the caller receives null.
                throw new Exception("[Libstore] Cannot get resource \"" + resourceName + "\" from Jar file.");
            }

            // Buffer related
            int readBytes;
            byte[] buffer = new byte[4096];

            // Save and return file...
            file = new File(getNativesFolder(), defJar ? "def_" + resourceName : resourceName);
            // An existing file is never overwritten, so whatever copy is already on disk is kept
            // across restarts.
            if (!file.exists()) {
                System.out.println("[Libstore] Copying new library: " + resourceName + " [by " + author + "]");
                file.createNewFile();
                resStreamOut = new FileOutputStream(file);
                // Stops when read returns 0 or -1; with a non-empty buffer read blocks until it
                // has at least one byte or reaches the end, so 0 does not occur mid-stream.
                while ((readBytes = stream.read(buffer)) > 0) {
                    resStreamOut.write(buffer, 0, readBytes);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Close streams
            try {
                if (stream != null) {
                    stream.close();
                }
                if (resStreamOut != null) {
                    resStreamOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Return extracted file...
        return file;
    }

    /**
     * Obtain java archive valid URL.
     *
     * @param javaArchive
     * Java Archive
     * @return URL object
     */
    public static URL getURL(File javaArchive) throws IOException {
        // For example "file:/srv/natives/a.jar" becomes "jar:file:/srv/natives/a.jar!/",
        // addressing the archive's root.
        return new URL("jar:" + javaArchive.toURI().toURL().toExternalForm() + "!/");
    }

    /**
     * Add Java Archive File to the system class loader
     *
     * @param jarURL
     * JAR Archive URL
     */
    public static void addJar(URL jarURL) throws IOException {
        // The cast is outside the try, so a system class loader that is not a URLClassLoader
        // raises ClassCastException rather than IOException.
        final URLClassLoader loader = (URLClassLoader) ClassLoader.getSystemClassLoader();
        try {
            // addURL is protected, so it is reached by reflection with setAccessible; any failure,
            // including one thrown by addURL itself, is wrapped in IOException.
            final Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(loader, jarURL);
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Download the contents of the target URL into the destination file.
     */
    public static void writeLibrary(File dest, String target) throws IOException {
        // The whole body is buffered in memory before dest is touched, so a failed download leaves
        // an existing dest as it was.
        URL link = new URL(target);
        BufferedInputStream in = new BufferedInputStream(link.openStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n = 0;
        while (-1 != (n = in.read(buf))) {
            out.write(buf, 0, n);
        }
        out.close();
        in.close();
        byte[] response = out.toByteArray();
        if (!dest.exists()) {
            dest.createNewFile();
        }
        // Opening the stream truncates any previous content before the downloaded bytes are
        // written.
        FileOutputStream fos = new FileOutputStream(dest);
        fos.write(response);
        fos.flush();
        fos.close();
    }
}
