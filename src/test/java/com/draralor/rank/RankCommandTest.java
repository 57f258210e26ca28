/*
 * Runs the /rank command the way a server would, through the command object the plugin registers,
 * and checks both its replies and the ranks it leaves in the permissions API. Before each test a
 * new server is started in a temporary plugins folder, and that start also empties the in-memory
 * group and user store, so no rank carries over from one test to the next. Replies are compared
 * with the translated text of messages.yml. One field sets which permission names the test sender
 * holds, which lets a test switch between an allowed sender and a refused one.
 */
package com.draralor.rank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.Node;
import me.lucko.luckperms.api.PermissionHolder;

import org.bukkit.ChatColor;
import org.bukkit.Console;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RankCommandTest {

	/**
	 * JUnit gives each test a new empty folder, so Plugin copies messages.yml into it again every
	 * time.
	 */
	@TempDir
	File plugins;
	private Command rank;
	private LuckPermsApi lp;
	private final List<String> told = new ArrayList<String>();
	/**
	 * hasPermission accepts any name that starts with this prefix, so "rank." grants every rank
	 * permission and any other prefix refuses them all.
	 */
	private String granted = "rank.";
	private final CommandSender sender = new CommandSender() {
		public void sendMessage(String message) {
			told.add(message);
		}

		public boolean hasPermission(String name) {
			return name.startsWith(granted);
		}
	};

	@BeforeEach
	void start() throws Exception {
		rank = Console.start(plugins).getCommandMap().getCommand("rank");
		lp = LuckPerms.getApi();
	}

	/**
	 * Clears earlier replies first, so the result holds only the lines sent by this call, joined
	 * with newlines in the order they were sent.
	 */
	private String run(String... args) {
		told.clear();
		rank.execute(sender, "rank", args);
		return String.join("\n", told);
	}

	private String tab(String... args) {
		return rank.tabComplete(sender, "rank", args).toString();
	}

	private String message(String key) {
		// Reads the raw text under messages.<key> and translates its & codes the same way
		// Common.tell does, so the result equals the one line sent for that key.
		return ChatColor.translateAlternateColorCodes('&', (String) Plugin.getInstance().getCustomConfig().get("messages." + key));
	}

	private String nodes(PermissionHolder holder) {
		// Gives the permission strings of the holder's nodes in the order getPermissions returns
		// them, for example [fly, prefix.5.&aVIP] for a group that has fly and a prefix.
		return holder.getPermissions().stream().map(Node::getPermission).toList().toString();
	}

	@Test
	void createAndRemove() {
		assertEquals(message("rank_create"), run("create", "vip"));
		assertEquals("[]", nodes(lp.getGroup("vip")));
		assertEquals(message("rank_remove"), run("remove", "vip"));
		assertNull(lp.getGroup("vip"));
	}

	@Test
	void addpermAndRemoveperm() {
		run("create", "vip");
		assertEquals(message("add_perm"), run("addperm", "vip", "fly"));
		assertEquals("[fly]", nodes(lp.getGroup("vip")));
		assertEquals(message("remove_perm"), run("removeperm", "vip", "fly"));
		assertEquals("[]", nodes(lp.getGroup("vip")));
	}

	@Test
	void setprefixReplacesTheOldPrefixAndKeepsOtherPermissions() {
		run("create", "vip");
		run("addperm", "vip", "fly");
		// Here priority 5 is given. The next call gives none, and the expected node then has
		// priority 1, with the old prefix gone and fly kept.
		assertEquals(message("set_prefix"), run("setprefix", "vip", "&aVIP", "5"));
		assertEquals("[fly, prefix.5.&aVIP]", nodes(lp.getGroup("vip")));
		run("setprefix", "vip", "&bVIP");
		assertEquals("[fly, prefix.1.&bVIP]", nodes(lp.getGroup("vip")));
		assertEquals(message("not_int"), run("setprefix", "vip", "&c", "high"));
	}

	@Test
	void listNamesEveryRankAfterListColor() {
		run("create", "admin");
		run("create", "vip");
		assertEquals(message("list_color") + "admin\n" + message("list_color") + "vip", run("list"));
	}

	@Test
	void setLeavesThePlayerInTheNamedRankOnly() {
		run("create", "vip");
		run("create", "admin");
		// Steve is online only for the first set, so the second set runs while he is offline and
		// must still leave group.vip alone.
		Server.getOnlinePlayerNames().add("Steve");
		run("set", "Steve", "admin");
		Server.getOnlinePlayerNames().remove("Steve");
		assertEquals(message("rank_set"), run("set", "Steve", "vip"));
		assertEquals("[group.vip]", nodes(lp.getUser("Steve")));
	}

	@Test
	void tabCompletesSubcommandsRanksAndPermissions() {
		run("create", "vip");
		run("addperm", "vip", "fly");
		run("create", "admin");
		run("addperm", "admin", "kick");
		// Both subcommands that start with "se" are expected, setprefix before set.
		assertEquals("[setprefix, set]", tab("se"));
		assertEquals("[vip]", tab("addperm", "v"));
		assertEquals("[vip]", tab("set", "Steve", "v"));
		assertEquals("[kick]", tab("addperm", "vip", "k"));
		// An empty last argument should offer fly only, so kick, which only admin holds, must be
		// left out.
		assertEquals("[fly]", tab("removeperm", "vip", ""));
	}

	@Test
	void missingOrExistingRankIsRefused() {
		assertEquals(message("rank_not_found"), run("addperm", "vip", "fly"));
		assertEquals(message("rank_not_found"), run("set", "Steve", "vip"));
		run("create", "vip");
		assertEquals(message("rank_exists"), run("create", "vip"));
	}

	@Test
	void wrongArgumentsAnswerTheUsage() {
		// Only the first reply line is checked, and the expected text starts with the section sign
		// that &c becomes.
		assertEquals("\u00A7cWrong Number of Arguments! ", run("create").split("\n")[0]);
		assertEquals("\u00A7cUnknown Command", run("promote", "vip").split("\n")[0]);
	}

	@Test
	void senderWithoutRankPermissionsChangesNothing() {
		// Matches none of the rank permissions, so every permission check of the sender fails.
		granted = "other.";
		assertEquals(message("no_perm"), run("create", "vip"));
		assertNull(lp.getGroup("vip"));
		assertEquals("[]", tab("se"));
	}
}
