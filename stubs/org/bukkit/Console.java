/* Stand-in for a server's console: "rank list" runs as the console, "Steve: rank list" as player Steve, who holds no permission. */
package org.bukkit;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;

import luckperms.LuckPermsStandIn;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Console {

	public static Server start(File plugins) throws Exception {
		Server server = new Server();
		LuckPermsStandIn.register();
		Map<String, String> description = new Yaml().load(Console.class.getResourceAsStream("/plugin.yml"));
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(server, new File(plugins, description.get("name")));
		plugin.onEnable();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = start(new File("plugins"));
		for (Scanner input = new Scanner(System.in); input.hasNextLine();) {
			String line = input.nextLine();
			String player = line.contains(": ") ? line.substring(0, line.indexOf(": ")) : null;
			if (player != null) {
				Server.getOnlinePlayerNames().add(player);
				line = line.substring(player.length() + 2);
			}
			boolean tab = line.endsWith("\t");
			String[] words = (tab ? line.substring(0, line.length() - 1) : line.trim()).split(" ", -1);
			Command command = server.getCommandMap().getCommand(words[0]);
			String[] commandArgs = Arrays.copyOfRange(words, 1, words.length);
			CommandSender sender = new CommandSender() {
				public void sendMessage(String message) {
					System.out.println(message);
				}

				public boolean hasPermission(String name) {
					// The console passes every check and a player passes none, whereas on Bukkit
					// an operator player also passes checks for permissions that are not defined.
					return player == null;
				}
			};
			if (command == null) {
				System.out.println("Unknown command: " + words[0]);
			} else if (tab) {
				System.out.println(command.tabComplete(sender, words[0], commandArgs));
			} else {
				command.execute(sender, words[0], commandArgs);
			}
		}
	}
}
