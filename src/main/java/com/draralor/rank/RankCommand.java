/*
 * Implements the /rank command on top of the LuckPerms API, letting staff create, delete and list
 * groups, edit a group's permissions and prefix, and put a player into a single group. execute
 * picks a subcommand from the first argument, but only when the sender holds the matching rank.*
 * permission, and replies through Common.tell with texts read from the plugin's custom config.
 * tabComplete suggests subcommands, group names or permission strings, depending on how many
 * arguments have been typed. Both methods first reload the three LuckPerms handles kept in the
 * fields.
 */
package com.draralor.rank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import me.lucko.luckperms.api.Group;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.Node;
import me.lucko.luckperms.api.NodeFactory;
import me.lucko.luckperms.api.manager.GroupManager;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public class RankCommand extends Command {
	
	/**
	 * Shared by execute and tabComplete and reassigned at the start of every call to each, so
	 * neither method relies on a value kept from an earlier call.
	 */
	private LuckPermsApi lp;
	private GroupManager gm;
	private NodeFactory nf;
	
	public RankCommand() {
		super("rank");
	}

	@Override
	public boolean execute(CommandSender sender, String commandLabel, String[] args) {
		try {
			
			lp = Plugin.getInstance().getApi();
			gm = lp.getGroupManager();
			nf = lp.getNodeFactory();
			
			// Each branch needs both the permission and the subcommand word, so a sender who types
			// "create" without rank.create skips every branch and ends in the usage or no_perm
			// reply.
			if (sender.hasPermission("rank.create") && args[0].equals("create")) {
				// The group is created only when the lookup returns null, so an existing rank is
				// never replaced.
				if (lp.getGroup(args[1]) == null) {				
					gm.createAndLoadGroup(args[1]);
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_create"));
				} else {
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_exists"));
				}
				
			} else if (sender.hasPermission("rank.remove") && args[0].equals("remove")) {
				if (lp.getGroup(args[1]) != null) {				
					gm.deleteGroup(lp.getGroup(args[1]));
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_remove"));
				} else {
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_not_found"));
				}
				
			} else if (sender.hasPermission("rank.addperm") && args[0].equals("addperm")) {
				if (lp.getGroup(args[1]) != null) {				
					// The raw argument becomes a plain permission node. saveGroup then writes the
					// changed group to storage; without it the edit would exist only in memory.
					Node permNode = nf.newBuilder(args[2]).build();
					gm.getGroup(args[1]).setPermission(permNode);
					gm.saveGroup(lp.getGroup(args[1]));
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.add_perm"));
				} else {
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_not_found"));
				}
				
			} else if (sender.hasPermission("rank.removeperm") && args[0].equals("removeperm")) {
				if (lp.getGroup(args[1]) != null) {				
					Node permNode = nf.newBuilder(args[2]).build();
					gm.getGroup(args[1]).unsetPermission(permNode);
					gm.saveGroup(lp.getGroup(args[1]));
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.remove_perm"));
				} else {
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_not_found"));
				}
				
			} else if (sender.hasPermission("rank.setprefix") && args[0].equals("setprefix")) {
				if (lp.getGroup(args[1]) != null) {	
					// Exactly four arguments means an explicit priority. Any other count,
					// including five or more, takes the priority-1 branch below, and with only two
					// arguments args[2] throws and the outer catch prints usage.
					if (args.length == 4) {
						try {
							// Text such as "high" makes Integer.valueOf throw, which the catch
							// reports as not_int. That catch also covers any other failure inside
							// this block.
							int priority = Integer.valueOf(args[3]);
							Node permNode = nf.makePrefixNode(priority, args[2]).build();
							// Replace any existing prefix nodes with the new one
							SortedSet<? extends Node> nodes = gm.getGroup(args[1]).getPermissions();
							// For a group holding a, b and a prefix at priority 5, running
							// setprefix with priority 10 keeps {a, b} and adds the new prefix,
							// giving {a, b, prefix@10}.
							Set<Node> newNodes = new HashSet<Node>();
							for (Node node : nodes) {
								if (node.isPrefix() == false) {
									newNodes.add(node);
								}
							}
							newNodes.add(permNode);
							// The group is emptied and refilled from the filtered set, so the old
							// prefix nodes are gone before the group is saved.
							gm.getGroup(args[1]).clearNodes();
							for (Node node: newNodes) {
								gm.getGroup(args[1]).setPermission(node);
							}
							gm.saveGroup(lp.getGroup(args[1]));
							Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.set_prefix"));
						} catch (Throwable t) {
							Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.not_int"));
						}
					} else {
						// With no priority given, the prefix is built at priority 1 and goes
						// through the same filter-and-rebuild steps.
						Node permNode = nf.makePrefixNode(1, args[2]).build();
						gm.getGroup(args[1]).setPermission(permNode);
						SortedSet<? extends Node> nodes = gm.getGroup(args[1]).getPermissions();
						Set<Node> newNodes = new HashSet<Node>();
						for (Node node : nodes) {
							if (node.isPrefix() == false) {
								newNodes.add(node);
							}
						}
						newNodes.add(permNode);
						gm.getGroup(args[1]).clearNodes();
						for (Node node: newNodes) {
							gm.getGroup(args[1]).setPermission(node);
						}
						gm.saveGroup(lp.getGroup(args[1]));
						Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.set_prefix"));
					}
				} else {
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_not_found"));
				}
			} else if (sender.hasPermission("rank.list") && args[0].equals("list")) {
				
				Set<Group> groups = lp.getGroups();
				for (Group group : groups) {
					// Each group name is sent as its own line, after the list_color string from
					// config.
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.list_color") + group.getName());
				}
				
			} else if (sender.hasPermission("rank.set") && args[0].equals("set")) {
				// Here args[1] is the player and args[2] is the rank, the reverse of the other
				// subcommands. The rank must exist before the user is touched.
				if (lp.getGroup(args[2]) != null) {				
					Node permNode = nf.makeGroupNode(args[2]).build();
					if (lp.getUser(args[1]) == null) {
						// An offline player is not loaded; load them by the UUID their name last had.
						lp.getUserManager().loadUser(lp.getStorage().getUUID(args[1]).join()).join();
					}
					// Clearing the parents first means the new group replaces the user's groups
					// instead of adding to them.
					lp.getUser(args[1]).clearParents();
					lp.getUser(args[1]).setPermission(permNode);
					lp.getUserManager().saveUser(lp.getUser(args[1]));
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_set"));
				} else {
					Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.rank_not_found"));
				}
			}
			
			else if (sender.hasPermission("rank.create") || sender.hasPermission("rank.remove") || sender.hasPermission("rank.addperm") || sender.hasPermission("rank.removeperm") || sender.hasPermission("rank.setprefix") || sender.hasPermission("rank.list") || sender.hasPermission("rank.set")) {
				Common.tell(sender, "&cUnknown Command", "/rank create <rank>", "/rank remove <rank>", "/rank addperm <rank> <perm>", "/rank removeperm <rank> <perm>", "/rank setprefix <rank> <prefix> [priority]", "/rank set <player> <rank>", "/rank list");
			} else {
				Common.tell(sender, (String)Plugin.getInstance().getCustomConfig().get("messages.no_perm"));
			}
		} catch (ArrayIndexOutOfBoundsException t) {
			Common.tell(sender, "&cWrong Number of Arguments! ", "/rank create <rank>", "/rank remove <rank>", "/rank addperm <rank> <perm>", "/rank removeperm <rank> <perm>", "/rank setprefix <rank> <prefix> [priority]", "/rank set <player> <rank>", "/rank list");
		}
		// Returning true in every case tells Bukkit the command was handled, so Bukkit never
		// prints its own usage text.
		return true;
	}
	
	@Override
	public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
		
		lp = Plugin.getInstance().getApi();
		gm = lp.getGroupManager();
		nf = lp.getNodeFactory();
		
		// Completion happens only with rank.tab. Matching is by prefix: "re" yields remove and
		// removeperm, and an empty argument matches every option.
		if (sender.hasPermission("rank.tab") && args.length == 1) {
			
			final String arg = args[0];
			List<String> tab = new ArrayList<String>();
			List<String> tabable = new ArrayList<String>();
			tabable.add("create");
			tabable.add("remove");
			tabable.add("addperm");
			tabable.add("removeperm");
			tabable.add("setprefix");
			tabable.add("set");
			tabable.add("list");
		
			for (String option : tabable) {
				if (option.startsWith(arg)) {
					tab.add(option);
				} else if (arg == null) {
					tab.add(option);
				}
			}
			return tab;
			
		} else if (sender.hasPermission("rank.tab") && args.length == 2 && (args[0].equals("remove") || args[0].equals("addperm") || args[0].equals("removeperm") || args[0].equals("setprefix"))) {
			
			// The second position of these subcommands is a rank, so existing group names are
			// suggested.
			final String arg = args[1];
			List<String> tab = new ArrayList<String>();
			Set<Group> groups = lp.getGroups();
			for (Group group : groups) {
				if (group.getName().startsWith(arg)) {
					tab.add(group.getName());
				} else if (arg == null) {
					tab.add(group.getName());
				}
			}
			return tab;
			
		} else if (sender.hasPermission("rank.tab") && args.length == 3 && args[0].equals("set")) {
			
			// For set the rank is the third argument. The second argument, the player, falls
			// through to the default completion at the end.
			final String arg = args[2];
			List<String> tab = new ArrayList<String>();
			Set<Group> groups = lp.getGroups();
			for (Group group : groups) {
				if (group.getName().startsWith(arg)) {
					tab.add(group.getName());
				} else if (arg == null) {
					tab.add(group.getName());
				}
			}
			return tab;
			
		} else if (sender.hasPermission("rank.tab") && args.length == 3 && args[0].equals("addperm")) {
			// For addperm, suggestions come from every permission LuckPerms knows, not only the
			// group's own.
			final String arg = args[2];
			List<String> tab = new ArrayList<String>();
			Collection<String> perms = lp.getKnownPermissions();
			for (String perm : perms) {
				if (perm.startsWith(arg)) {
					tab.add(perm);
				} else if (arg == null) {
					tab.add(perm);
				}
			}
			return tab;
			
		} else if (sender.hasPermission("rank.tab") && args.length == 3 && args[0].equals("removeperm")) {
			final String arg = args[2];
			List<String> tab = new ArrayList<String>();
			// removeperm suggests only permissions the named group already holds. An unknown group
			// gives an empty list rather than the default completion.
			Group group = lp.getGroup(args[1]);
			if (group == null) {
				return tab;
			}
			SortedSet<? extends Node> groupPerms = group.getPermissions();
			for (Node node: groupPerms) {
				if (node.getPermission().startsWith(arg)) {
					tab.add(node.getPermission());
				} else if (arg == null) {
					tab.add(node.getPermission());
				}
			}
			return tab;
		}
		// Any other position or subcommand, or a sender without rank.tab, gets Command's default
		// completion.
		return super.tabComplete(sender, alias, args);
	}

}
