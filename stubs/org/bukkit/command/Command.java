/* Stand-in for Bukkit's Command: only the members that this plugin calls. */
package org.bukkit.command;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Server;

public abstract class Command {

	private final String name;

	protected Command(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

	// Online players' names that start with the last argument, as in Bukkit.
	public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
		String last = args[args.length - 1];
		return Server.getOnlinePlayerNames().stream()
				.filter(player -> player.regionMatches(true, 0, last, 0, last.length()))
				.collect(Collectors.toList());
	}
}
