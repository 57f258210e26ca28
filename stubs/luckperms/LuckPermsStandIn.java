/* Stand-in for the LuckPerms plugin: ranks and users in memory behind the API; a node is its own builder. */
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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import me.lucko.luckperms.LuckPerms;
import me.lucko.luckperms.api.Group;
import me.lucko.luckperms.api.LuckPermsApi;
import me.lucko.luckperms.api.Node;
import me.lucko.luckperms.api.NodeFactory;
import me.lucko.luckperms.api.Storage;
import me.lucko.luckperms.api.User;
import me.lucko.luckperms.api.manager.GroupManager;
import me.lucko.luckperms.api.manager.UserManager;

import org.bukkit.Server;

public final class LuckPermsStandIn implements InvocationHandler {

	private static final Map<String, Set<String>> groups = new TreeMap<>();
	private static final Map<String, Set<String>> users = new TreeMap<>();
	// UUIDs of offline users that loadUser has read from storage.
	private static final Set<Object> loadedUsers = new TreeSet<>();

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
		loadedUsers.clear();
		Method registerProvider = LuckPerms.class.getDeclaredMethod("registerProvider", LuckPermsApi.class);
		registerProvider.setAccessible(true);
		registerProvider.invoke(null, proxy("api", null, LuckPermsApi.class, GroupManager.class, UserManager.class, NodeFactory.class, Storage.class));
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
		case "getGroupManager": case "getUserManager": case "getNodeFactory": case "getStorage": case "build":
			return proxy;
		case "getGroup":
			return group((String) args[0]);
		case "getGroups":
			return groups.keySet().stream().map(LuckPermsStandIn::group).collect(Collectors.toCollection(LinkedHashSet::new));
		case "createAndLoadGroup":
			groups.putIfAbsent((String) args[0], new TreeSet<>());
			return CompletableFuture.completedFuture(null);
		case "deleteGroup":
			groups.remove(args[0].toString());
			return CompletableFuture.completedFuture(null);
		case "saveGroup": case "saveUser":
			// Changes already stand in memory.
			return CompletableFuture.completedFuture(null);
		case "getUser":
			// Null unless online or loaded; an online player is stored at first look-up.
			return Server.getOnlinePlayerNames().contains(args[0]) || loadedUsers.contains(UUID.nameUUIDFromBytes(args[0].toString().getBytes()))
					? proxy((String) args[0], users.computeIfAbsent((String) args[0], user -> new TreeSet<>()), User.class) : null;
		case "getUUID":
			// A UUID is given only for a name already in the user map, and it is built from the
			// name's bytes, while LuckPerms looks the name up in its storage.
			return CompletableFuture.completedFuture(users.containsKey(args[0]) ? UUID.nameUUIDFromBytes(args[0].toString().getBytes()) : null);
		case "loadUser":
			loadedUsers.add(args[0]);
			return CompletableFuture.completedFuture(null);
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
			return name.equals(String.valueOf(args[0]));
		default:
			// Any other API method throws here, unlike LuckPerms, which implements all of them.
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
