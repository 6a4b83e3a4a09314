// A stand-in for the game server's API, not the real one: what the server loads from plugins/.
package org.bukkit.plugin;

public interface Plugin {
}
