/*
 * Schedules a full server reload behind a countdown of chat messages, either as an automatic cycle
 * read from a properties file or on demand through /serverreload sent by a player. onEnable writes
 * default settings on first run; on later runs it loads them and starts the cycle through
 * AutoReloadProcedure. The cycle ends in the console "reload" command, which re-enables the plugin
 * and so starts the next cycle. The settings Properties, the autoreload flag and the three stored
 * task ids are shared between the startup path and onCommand, which cancels and restarts the
 * cycle.
 */
package com.rallero.ServerReloader;

import com.nijiko.permissions.PermissionHandler;
import com.nijikokun.bukkit.Permissions.Permissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class ServerReloader extends JavaPlugin {
	
	Server server;
	Logger log = Logger.getLogger("Minecraft");
	Boolean autoreload;
	/**
	 * Minutes between automatic reloads, taken from the "time" setting.
	 */
	int autotime;
	/**
	 * Seconds to the halfway notice, set only by AutoReloadProcedure.
	 */
	int autotime2;
    /**
     * Seconds to the notice given 15 seconds before the reload.
     */
    int autotime3;
    /**
     * Scheduler ids of the automatic cycle, kept so onCommand can cancel them before toggling.
     */
    int autotask;
    int autotask2;
    int autotask3;
    Player[] players;
    ConsoleCommandSender autosender;
	/**
	 * Stays null when no Permissions plugin is found, in which case checks fall back to op status
	 * or the Bukkit permission.
	 */
	public static PermissionHandler permissionHandler;
	static String mainDirectory = "plugins/ServerReloader";
	static File settings = new File(mainDirectory + File.separator + "plugin.settings");
    static Properties settingsproperty = new Properties();


	public void onDisable() {
		log.info("ServerReloader has been disabled.");
	}

	@Override
	
	public void onEnable() {
		
		server = getServer();
		log.info("ServerReloader has been enabled.");
		setupPermissions();
		
		// The folder must exist before createNewFile, since the settings file lives inside it.
		new File(mainDirectory).mkdir();
		
		//Settings
    	if(!settings.exists()) {
    		autoreload = false;
    		autotime = 5;
    		try {
    			settings.createNewFile();
				FileOutputStream out = new FileOutputStream(settings);
				settingsproperty.put("autoreload", "false");
				settingsproperty.put("time", "5");
				settingsproperty.store(out, "Feel free to edit this config!");
				out.flush();
				out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
    	} else {
    		// Loading must come first, since AutoReloadProcedure reads autoreload and autotime.
    		settingsloadProcedure();
    		AutoReloadProcedure();
    	}
		
	}
	
	private void settingsloadProcedure() {
		try (FileInputStream in = new FileInputStream(settings)) {
			settingsproperty.load(in);
			autoreload = Boolean.valueOf(settingsproperty.getProperty("autoreload"));
			// A missing or non-numeric "time" throws NumberFormatException, which the IOException
			// handler does not catch.
			autotime = Integer.parseInt(settingsproperty.getProperty("time"));
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	private void AutoReloadProcedure() {
		if (autoreload) {
			// Converts minutes to seconds; for time=5 this gives 300, so the halfway notice fires
			// at 150 s and says 2 minutes (150/60 by integer division), the 10-second notice fires
			// at 285 s and the reload fires at 300 s, which is 6000 ticks at 20 ticks per second.
			int autotime = (this.autotime * 60);
			autotime2 = autotime/2;
			autotime3 = autotime - 15;
			
			//Reload completion message
			
			server.broadcastMessage(ChatColor.GREEN + "Reload Complete");
			
			server.broadcastMessage(ChatColor.LIGHT_PURPLE + "[Server] The server will reload in " + (autotime/60) + " minutes");
			autotask = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
				public void run() {
					server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in " + (autotime2/60) + " minutes");
				}
			}, (autotime2)*20L);

			autotask2 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
					public void run() {
						server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in 10 seconds");
				}
			}, autotime3*20L);

			autotask3 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
				public void run() {
					server.dispatchCommand(server.getConsoleSender(), "say Server Reloading");
					// Reload disables and re-enables plugins, so onEnable runs again and schedules
					// the next cycle.
					server.dispatchCommand(server.getConsoleSender(), "reload");
			}
			}, autotime*20L);
		}
	}
	    
	private void setupPermissions()
	{
		Plugin permissionsPlugin = this.getServer().getPluginManager().getPlugin("Permissions");
		// The handler is looked up only while the static field is still null.
		if (ServerReloader.permissionHandler == null) {
			if (permissionsPlugin != null) {
				ServerReloader.permissionHandler = ((Permissions)permissionsPlugin).getHandler();
			} else {
				System.out.println("Permission system not detected, defaulting to OP");
			}
		}
	}
	
	/**
	 * Only players are handled, and every path returns true, so other senders get no reply and
	 * Bukkit never prints usage text.
	 */
	public boolean onCommand(final CommandSender sender, final Command command, final String commandLabel, final String[] args) {
	    
	    Boolean TrueFalse = null;

	    if (sender instanceof Player) 
	    
	    {
	    	
	    	final Player player = (Player) sender;
	    	
	    	if (commandLabel.equalsIgnoreCase("serverreload") && args.length > 0)
	    	    
	    	{
	    	    String enteredtime= args[0];
	    	    
	    	    //Help Command
	    	    if(enteredtime.equalsIgnoreCase("help"))
	    	    {
	    	    	player.sendMessage("The correct format is " + "\"/serverreload <time in minutes>\"");
	    	    	player.sendMessage("Typing " + "\"/serverreload autoreload <true/false>\"" + " will turn AutoReload on or off");
	    	    	player.sendMessage("Using " + "/serverreload help" + " - Will list the help file");
	    	    }
	    	    
	    	    //AutoReload Command
	    	    
	    	    if(enteredtime.equalsIgnoreCase("autoreload"))
	    	    {
	    	    	
	    	    	if(args.length > 1)
	    	    	{
	    	    		// parseBoolean yields false for anything but "true" in any case, so
	    	    		// TrueFalse is null only when no second argument was given.
	    	    		TrueFalse = Boolean.parseBoolean(args[1]);
	    	    	}
	    	    	
	    	    	// No true/false value given
	    	    	if(TrueFalse == null)
	    	    	{
	    	    		return true;
	    	    	}
	    	    	
	    	    	// Only an op or an admin may switch it
	    	    	if (!((permissionHandler != null && permissionHandler.has(player, "serverreloader.admin")) || player.isOp() || player.hasPermission("serverreloader.admin")))
	    	    	{
	    	    		return true;
	    	    	}
		    	    
	    	    	player.sendMessage("AutoReload changed to " + ChatColor.DARK_RED + TrueFalse.toString());
	    	    	
	    	    	// The queued cycle goes; switching on starts a new one
	    	    	server.getScheduler().cancelTask(autotask);
	    	    	server.getScheduler().cancelTask(autotask2);
	    	    	server.getScheduler().cancelTask(autotask3);
	    	    	
	    	    	// Because TrueFalse comes from parseBoolean, exactly one of this branch and
	    	    	// the next one runs.
	    	    	if(TrueFalse.toString().equalsIgnoreCase("true"))
	    	    	{
	    	    		autoreload = true;
	    	    		settingsproperty.setProperty("autoreload", "true");
	    	    		AutoReloadProcedure();
	    	    	}
	    	    	
	    	    	if(TrueFalse.toString().equalsIgnoreCase("false"))
	    	    	{
	    	    		autoreload = false;
	    	    		settingsproperty.setProperty("autoreload", "false");
	    	    	}
	    	    	
	    	    	// The whole property set is rewritten, so the stored "time" value is kept
	    	    	// alongside the new flag.
	    	    	try {
	    	    		FileOutputStream out = new FileOutputStream(settings);
	    	    		settingsproperty.store(out, "Feel free to edit this config!");
	    	    		out.flush();
	    	    		out.close();
	    	    	} catch (IOException ex) {
	    	    		ex.printStackTrace();
	    	    	}
	    	    } else if (!enteredtime.equalsIgnoreCase("help") && !enteredtime.equalsIgnoreCase("autoreload")) {
			    	    
		    	if(!autoreload)
		    	    {
			    	    // A non-numeric argument makes parseInt throw NumberFormatException here,
			    	    // before the permission check.
			    	    int time = Integer.parseInt(enteredtime);
				    	
				    	time=(time*60);
				    	final int time2 = time/2;
				    	final int time3 = time - 15;
				    	if ((permissionHandler != null && permissionHandler.has(player, "serverreloader.admin")) || player.isOp() || player.hasPermission("serverreloader.admin")) {
				    	    
				    	    // Countdown messages are dispatched as the player, while the reload
				    	    // itself is dispatched as the console.
				    	    server.dispatchCommand(sender, "say The server will reload in " + time/60 + " minutes"); //(Immediate)
				    	    
				    	    // These task ids are not stored, so toggling autoreload cannot cancel
				    	    // a countdown started by hand.
				    	    server.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
								public void run() {
									server.dispatchCommand(sender, "say Server Reloading in " + (time2/60) + " minutes"); // (Half way through)
								}
							}, time2*20L /* 20 ticks is, roughly, a second */);

							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
									public void run() {
									server.dispatchCommand(sender, "say Server Reloading in 10 seconds"); // (15 seconds before final say)
							}
							}, (time3)*20L /* 20 ticks is, roughly, a second */);

							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable(){
								public void run() {
									server.dispatchCommand(sender, "say Server Reloading"); // (Final say and reload)
									server.dispatchCommand(server.getConsoleSender(), "reload");
								}
							}, (time)*20L /* 20 ticks is, roughly, a second */);
				    	    
				    	}
		    	    }
	    	    
		    	    // Manual countdowns are refused while the automatic cycle is on, and the
		    	    // player is told why.
		    	    if(autoreload)
		    	    {
		    	    	player.sendMessage(ChatColor.DARK_RED + "This is not allowed when auto reload in activated. Contact an admin for more information");
		    	    }
	    	    }
	    	}
	    } 
	    
	    return true;
}
 
}
