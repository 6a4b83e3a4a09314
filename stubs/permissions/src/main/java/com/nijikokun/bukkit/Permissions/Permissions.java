// A stand-in for the Permissions plugin, not the real one: it hands out a handler that reads
// plugins/Permissions/permissions.properties.
package com.nijikokun.bukkit.Permissions;

import java.io.File;

import com.nijiko.permissions.PermissionHandler;

import org.bukkit.plugin.java.JavaPlugin;

public class Permissions extends JavaPlugin {
    // Made with the plugin, so it answers whether this plugin was enabled before or after the one that asks.
    private final PermissionHandler handler = new PermissionHandler(new File("plugins/Permissions/permissions.properties"));

    public PermissionHandler getHandler() {
        return handler;
    }
}
