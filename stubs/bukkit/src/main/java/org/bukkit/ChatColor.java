// A stand-in for the game server's API, not the real one: the colours that the plugins use.
package org.bukkit;

public enum ChatColor {
    DARK_RED('4'), GREEN('a'), LIGHT_PURPLE('d');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00A7" + code;
    }
}
