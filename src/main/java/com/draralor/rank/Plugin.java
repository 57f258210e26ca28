package com.draralor.rank;

import java.io.File;
import java.lang.reflect.Field;

import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.LuckPermsApi;

import org.bukkit.command.CommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Started by the server: holds the LuckPerms API and messages, and registers /rank. */
public class Plugin extends JavaPlugin {
	
	private static Plugin instance;
	private LuckPermsApi api;
	private YamlConfiguration customConfig;
	
	public static Plugin getInstance() {
		return instance;
	}
	
	public LuckPermsApi getApi() {
		return api;
	}
	
	public YamlConfiguration getCustomConfig() {
		return customConfig;
	}
	
	@Override
	public void onEnable() {
		instance = this;
		api = LuckPerms.getApi();
		File messages = new File(getDataFolder(), "messages.yml");
		// Saved only once, so that a server owner's edits are kept.
		if (!messages.exists()) {
			saveResource("messages.yml", false);
		}
		customConfig = YamlConfiguration.loadConfiguration(messages);
		try {
			// Bukkit has no public getter for the command map; CraftBukkit keeps it in this field.
			Field commandMap = getServer().getClass().getDeclaredField("commandMap");
			commandMap.setAccessible(true);
			((CommandMap) commandMap.get(getServer())).register("rank", new RankCommand());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

}
