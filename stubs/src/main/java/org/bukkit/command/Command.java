// Stand-in for the Bukkit server: a command that plugin.yml names, run by its executor.
package org.bukkit.command;

public class Command {

    private final String name;
    private CommandExecutor executor;

    public Command(String name, CommandExecutor executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String[] args) {
        // Unlike Bukkit, no permission check.
        return executor.onCommand(sender, this, name, args);
    }
}
