package me.pribetix.libstore;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** A second plug-in for the tests: its command 'find <resource>' says whether the system class loader finds it. */
public class Probe extends JavaPlugin {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Asks the system class loader, not this plug-in's, so it only sees jars added there.
        sender.sendMessage("found " + args[0] + ": " + (ClassLoader.getSystemClassLoader().getResource(args[0]) != null));
        return true;
    }
}
