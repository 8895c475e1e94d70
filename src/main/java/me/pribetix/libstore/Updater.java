package me.pribetix.libstore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class Updater {

    /** Published version file, its first line the latest version; the system property 'libstore.updates' overrides it. */
    private static final String VERSION_URL = "http://dev.bukkit.org/bukkit-plugins/libstore/version.txt";

    private final String version;

    public Updater(String version) {
        this.version = version;
    }

    /**
     * Read the latest published version.
     *
     * @return The latest version, or null if the running one is the latest.
     */
    public String getLatest() throws IOException {
        URL link = new URL(System.getProperty("libstore.updates", Updater.VERSION_URL));
        BufferedReader in = new BufferedReader(new InputStreamReader(link.openStream()));
        try {
            // Only an exact match after trimming counts as current, so any other first line, even
            // an older version, is returned as the latest.
            String latest = in.readLine().trim();
            return latest.equals(this.version) ? null : latest;
        } finally {
            // The stream is closed even when reading the first line throws.
            in.close();
        }
    }
}
