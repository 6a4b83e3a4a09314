// A stand-in for the game server's API, not the real one: a command handed to a plugin.
package org.bukkit.command;

public class Command {
}
