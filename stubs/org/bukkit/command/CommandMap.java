/* Stand-in for Bukkit's CommandMap: the server's commands by name. */
package org.bukkit.command;

import java.util.HashMap;
import java.util.Map;

public class CommandMap {

	private final Map<String, Command> knownCommands = new HashMap<>();

	public boolean register(String fallbackPrefix, Command command) {
		return knownCommands.putIfAbsent(command.getName(), command) == null;
	}

	public Command getCommand(String name) {
		return knownCommands.get(name);
	}
}
