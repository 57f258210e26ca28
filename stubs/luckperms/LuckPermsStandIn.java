/*
 * Stand-in for the LuckPerms plugin: groups and users as sets of permission strings in memory, behind
 * the real API's interfaces. The API is also its managers and node factory; a node is its own builder.
 */
package luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.Group;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.Node;
import me.lucko.luckperms.api.NodeFactory;
import me.lucko.luckperms.api.User;
import me.lucko.luckperms.api.manager.GroupManager;
import me.lucko.luckperms.api.manager.UserManager;

public final class LuckPermsStandIn implements InvocationHandler {

	private static final Map<String, Set<String>> groups = new TreeMap<>();
	private static final Map<String, Set<String>> users = new TreeMap<>();

	// A group's or user's name and nodes, or a node's permission.
	private final String name;
	private final Set<String> nodes;

	private LuckPermsStandIn(String name, Set<String> nodes) {
		this.name = name;
		this.nodes = nodes;
	}

	/** Empties the store and makes it the API that LuckPerms.getApi() returns. */
	public static void register() throws ReflectiveOperationException {
		groups.clear();
		users.clear();
		Method registerProvider = LuckPerms.class.getDeclaredMethod("registerProvider", LuckPermsApi.class);
		registerProvider.setAccessible(true);
		registerProvider.invoke(null, proxy("api", null, LuckPermsApi.class, GroupManager.class, UserManager.class, NodeFactory.class));
	}

	// For the console: held directly or through one of the player's groups.
	public static boolean hasPermission(String player, String permission) {
		Set<String> own = users.getOrDefault(player, Set.of());
		return own.contains(permission) || own.stream().anyMatch(node -> node.startsWith("group.")
				&& groups.getOrDefault(node.substring(6), Set.of()).contains(permission));
	}

	private static Object proxy(String name, Set<String> nodes, Class<?>... types) {
		return Proxy.newProxyInstance(LuckPermsStandIn.class.getClassLoader(), types, new LuckPermsStandIn(name, nodes));
	}

	private static Group group(String name) {
		return groups.containsKey(name) ? (Group) proxy(name, groups.get(name), Group.class) : null;
	}

	private static Node node(String permission) {
		return (Node) proxy(permission, null, Node.class, Node.Builder.class);
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
		case "getGroupManager": case "getUserManager": case "getNodeFactory": case "build":
			return proxy;
		case "getGroup":
			return group((String) args[0]);
		case "getGroups":
			Set<Group> loaded = new LinkedHashSet<>();
			groups.keySet().forEach(group -> loaded.add(group(group)));
			return loaded;
		case "createAndLoadGroup":
			groups.putIfAbsent((String) args[0], new TreeSet<>());
			return CompletableFuture.completedFuture(group((String) args[0]));
		case "deleteGroup":
			groups.remove(args[0].toString());
			return CompletableFuture.completedFuture(null);
		case "saveGroup": case "saveUser":
			// Changes already stand in memory.
			return CompletableFuture.completedFuture(null);
		case "getUser":
			// Loaded at first look-up, as when a player joins.
			return proxy((String) args[0], users.computeIfAbsent((String) args[0], user -> new TreeSet<>()), User.class);
		case "getKnownPermissions":
			return groups.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
		case "newBuilder":
			return node((String) args[0]);
		case "makePrefixNode":
			return node("prefix." + args[0] + "." + args[1]);
		case "makeGroupNode":
			return node("group." + args[0]);
		case "getName": case "getPermission": case "toString":
			return name;
		case "isPrefix":
			return name.startsWith("prefix.");
		case "getPermissions":
			SortedSet<Node> permissions = new TreeSet<>(Comparator.comparing(Node::toString));
			nodes.forEach(permission -> permissions.add(node(permission)));
			return permissions;
		case "setPermission":
			nodes.add(args[0].toString());
			return null;
		case "unsetPermission":
			nodes.remove(args[0].toString());
			return null;
		case "clearNodes":
			nodes.clear();
			return null;
		case "clearParents":
			nodes.removeIf(node -> node.startsWith("group."));
			return null;
		case "hashCode":
			return name.hashCode();
		case "equals":
			return args[0] != null && args[0].getClass() == proxy.getClass() && name.equals(args[0].toString());
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
