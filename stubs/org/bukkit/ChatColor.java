/* Stand-in for Bukkit's ChatColor: only the member that this plugin calls. */
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {

	// Minecraft reads colour and format codes after a section sign.
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		return textToTranslate.replaceAll(Pattern.quote(String.valueOf(altColorChar)) + "([0-9A-FK-ORa-fk-or])", "\u00A7$1");
	}
}
