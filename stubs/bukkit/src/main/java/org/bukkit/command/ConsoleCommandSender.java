// A stand-in for the game server's API, not the real one: the server's console.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    public void sendMessage(String message) {
        System.out.println(message);
    }

    public String getName() {
        return "Server";
    }
}
