// A stand-in for the game server's API, not the real one: a player, who is no operator until `op NAME`.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private boolean op;

    public Player(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** No plugin declares permission nodes here, so every node defaults to the player's op status. */
    public boolean hasPermission(String node) {
        return op;
    }
}
