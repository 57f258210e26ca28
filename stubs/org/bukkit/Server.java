/* Stand-in for a CraftBukkit server: its command map and online players. */
package org.bukkit;

import java.util.Set;
import java.util.TreeSet;

import org.bukkit.command.CommandMap;

public class Server {

	private static final Set<String> onlinePlayerNames = new TreeSet<>();
	// Read by reflection, as on CraftBukkit.
	private final CommandMap commandMap = new CommandMap();

	public static Set<String> getOnlinePlayerNames() {
		return onlinePlayerNames;
	}

	public CommandMap getCommandMap() {
		return commandMap;
	}
}
