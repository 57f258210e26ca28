/* Stand-in for Bukkit's CommandSender: only the members that this plugin calls. */
package org.bukkit.command;

public interface CommandSender {

	void sendMessage(String message);

	boolean hasPermission(String name);
}
