package com.draralor.rank;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

public class Common {
	
	/** Sends each message as its own line, with its &amp; colour codes translated. */
	public static void tell(CommandSender sender, String... messages) {
		for (String message : messages) {
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
		}
	}

}
