// Stand-in for the Bukkit server: who runs a command; the console prints what it is sent.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);
}
