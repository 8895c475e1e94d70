// Stand-in for the Bukkit server: started in a run folder, it loads each plugins/*.jar, calls
// onLoad and then onEnable on each, and runs the console commands read from standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {

    private final Map<String, Command> commands = new HashMap<String, Command>();

    public Command getPluginCommand(String name) {
        return commands.get(name);
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Server server = new Server();
        List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
        for (File jar : new File("plugins").listFiles()) {
            if (jar.getName().endsWith(".jar")) {
                ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getSystemClassLoader());
                Map<String, Object> yml = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
                JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).newInstance();
                // Only the version from plugin.yml reaches the description in this stub, whereas
                // Bukkit's PluginDescriptionFile holds the whole file, including name, main class
                // and commands.
                plugin.init(server, new PluginDescriptionFile(String.valueOf(yml.get("version"))));
                for (String name : ((Map<String, Object>) yml.get("commands")).keySet()) {
                    server.commands.put(name, new Command(name, plugin));
                }
                plugins.add(plugin);
            }
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onLoad();
        }
        for (JavaPlugin plugin : plugins) {
            plugin.onEnable();
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");) {
            String[] words = line.trim().split("\\s+");
            Command command = server.commands.get(words[0].toLowerCase());
            if (command == null) {
                System.out.println("Unknown command: " + words[0]);
            } else {
                command.execute(System.out::println, Arrays.copyOfRange(words, 1, words.length));
            }
        }
    }

    /** The system class loader as Java 8 had it, a URLClassLoader: -Djava.system.class.loader=org.bukkit.Server$Loader */
    public static class Loader extends URLClassLoader {

        public Loader(ClassLoader parent) {
            super(new URL[0], parent);
        }
    }
}
