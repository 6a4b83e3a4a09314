/*
 * Schedules timed server reloads and stops for a Bukkit server, with chat warnings at the half-way
 * point and 15 seconds before the end. On enable it either creates a properties file with defaults
 * or reads the autoreload flag, the delay in minutes and the message switch from it. If autoreload
 * is on, it queues one cycle of three delayed tasks. Players use /serverreload and /serverstop to
 * queue a one-off cycle or to switch autoreload, which rewrites the file. Admin rights come from
 * the Permissions plugin's handler when present, and otherwise from op status or a Bukkit
 * permission.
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
                    //Setup the Logger
	Logger log = Logger.getLogger("Minecraft");
	/**
	 * Boxed flags that hold no value until onEnable sets them, either to the defaults or from the
	 * file.
	 */
	Boolean autoreload, displaytext;
	/**
	 * Timings in seconds, except autotime, which keeps the configured minutes; each /serverstop
	 * overwrites the stop fields.
	 */
	int autotime, autotime2, autotime3, stopTime, stopTime2, stopTime3;
	/**
	 * Scheduler ids of the automatic cycle, kept so that switching autoreload can cancel the
	 * queued tasks; one-off reloads from the command are not recorded here.
	 */
	int autotask, autotask2, autotask3;
	Player[] players;
	ConsoleCommandSender autosender;
	/**
	 * Static, and set only while still null; null means the Permissions plugin was not found, and
	 * the checks then rely on op status or the Bukkit permission.
	 */
	public static PermissionHandler permissionHandler;
	static String mainDirectory = "plugins/ServerReloader";
	  
	  //Setup plugin.settings
	  static File settings = new File(mainDirectory + File.separator + "plugin.settings");
	  /**
	   * Shared by loading and every save, so a save writes back all keys read from the file
	   * together with the changed autoreload key.
	   */
	  static Properties settingsproperty = new Properties();
	  

	
	//Disable the plugin
	@Override
	public void onDisable() {
		log.info("ServerReloader has been disabled.");
	}
	
	//Enable the plugin
	@Override
	public void onEnable() {
		// server must be set before AutoReloadProcedure runs, since the broadcasts and the
		// scheduling go through it.
		server = this.getServer();
		log.info("ServerReloader has been enabled.");
		setupPermissions();
		
		//Create the directory if it does not exist
        new File(mainDirectory).mkdir();
        
        
        //Create the plugin settings file if it does not exist
        if (!settings.exists()) {
            // A fresh file gets the defaults written and the fields set to match, but no cycle is
            // scheduled because autoreload starts off.
            try {
                settings.createNewFile();
                FileOutputStream out = new FileOutputStream(settings);
                settingsproperty.put("autoreload", "false");
                settingsproperty.put("time", "5");
                settingsproperty.put("displaytext", "true");
                autoreload = false;
                displaytext = true;
                autotime = 5;
                settingsproperty.store(out,"Feel free to edit this config!");
                out.flush();
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
        	// Loading has to come first, because AutoReloadProcedure reads autoreload, displaytext
        	// and autotime.
        	settingsloadProcedure();
        	AutoReloadProcedure();
        }
	}
	
	
	
	//Load up the plugin.settings
	private void settingsloadProcedure() {
        try (FileInputStream in = new FileInputStream(settings)) {
            settingsproperty.load(in); 
            // Boolean.valueOf gives false for a missing key or any text other than "true" in any
            // case, whereas parseInt throws NumberFormatException when time is missing or not a
            // whole number, and that exception is not caught here.
            autoreload = Boolean.valueOf(settingsproperty.getProperty("autoreload"));
            displaytext = Boolean.valueOf(settingsproperty.getProperty("displaytext"));
            autotime = Integer.parseInt(settingsproperty.getProperty("time")); 
            
            //Close the file
            in.close();
            
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	}
	
	//Schedule the automatic reload and its warning messages
	private void AutoReloadProcedure() {
		// The scheduler counts in ticks, 20 per second. With time = 5 the delay is 300 seconds, so
		// the warnings come at 150 and 285 seconds (3000 and 5700 ticks) and the reload at 300
		// seconds (6000 ticks).
		if (autoreload) {
			// Converts the configured minutes to seconds in a local, so autotime keeps the minutes;
			// the two warnings fall at half the delay and 15 seconds before the end.
			int autotime = (this.autotime * 60);
			// This uses integer division: with time = 5 the half-way warning says 150 / 60 = 2
			// minutes, and with time = 1 it says 0 minutes.
			autotime2 = autotime / 2;
			autotime3 = autotime - 15;
			if (displaytext) {
				// The same method runs when autoreload is switched on by command, so this greeting
				// appears then as well, not only after a reload.
				server.broadcastMessage(ChatColor.GREEN + "Reload Complete");
				server.broadcastMessage(ChatColor.LIGHT_PURPLE + "[Server] The server will reload in " + autotime / 60 + " minutes");
			}
			//Sending first message
			autotask = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			    public void run() {
			    if (displaytext) {
			            server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in " + autotime2 / 60 + " minutes");
			    }
			    }
			}, (autotime2 * 20L));
			
			//Sending second message
			autotask2 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			    public void run() {
			    if (displaytext) {
			            server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in 10 seconds");
			    }
			    }
			}, (autotime3 * 20L));
			
			//Executing a command
			autotask3 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
			    // The reload enables the plugin again through onEnable, which reads the file and
			    // queues the next cycle, so cycles repeat while autoreload stays true.
			    public void run() {
			    	if (displaytext) {
			    		//Say reloading
			    		server.dispatchCommand(server.getConsoleSender(), "say Server Reloading");
			    	}	
			    	//Force Reload
			    	server.dispatchCommand(server.getConsoleSender(), "reload");
			    	
			    }
			}, (autotime * 20L));
		}
	}
	
	//Permissions
	private void setupPermissions() {
		// The plugin is looked up by name, and the cast below takes it to be the Permissions
		// plugin class.
		Plugin permissionsPlugin = this.getServer().getPluginManager().getPlugin("Permissions");
		if (permissionHandler == null) {
			if (permissionsPlugin != null) {
				permissionHandler = ((Permissions) permissionsPlugin).getHandler();
			} else {
				System.out.println("Permission system not detected, defaulting to OP");
			}
		}
	}
	
	 public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {
		  // Null marks that no true/false argument was given; parseBoolean itself never returns
		  // null.
		  Boolean TrueFalse = null;
		  // Only players are handled; console senders fall through to return true with no effect.
		  if (sender instanceof Player) {
		 final Player player = (Player) sender;
		 if (commandLabel.equalsIgnoreCase("serverreload") && (args.length > 0)) {
			 int reloaderamount;
			 String enteredtime = args[0];
			 // Help is only printed; the else-if below also excludes help, so no other branch runs
			 // for it.
			 if (enteredtime.equalsIgnoreCase("help")) {
					player.sendMessage("The correct format is \"/serverreload <time in minutes>\"");
					player.sendMessage("Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off");
					player.sendMessage("Using /serverreload help - Will list the help file");
					player.sendMessage("Using /serverstop <time in minutes> will stop the server in that ammount of time");
				} 
			 if (enteredtime.equalsIgnoreCase("autoreload")) {
				 if (args.length > 1) {
					 // Any text other than "true" (ignoring case) parses to false, so
					 // "/serverreload autoreload maybe" turns autoreload off.
					 TrueFalse = Boolean.parseBoolean(args[1]);
				} 
				 if (TrueFalse == null) {
					 player.sendMessage("Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off");
					 return true;
				 }
				 // Non-admins get no reply; the same three-way check guards the timed reload and
				 // the stop.
				 if (!((permissionHandler != null && permissionHandler.has(player, "serverreloader.admin")) || player.isOp() || player.hasPermission("serverreloader.admin"))) {
					 return true;
				 }
				 player.sendMessage("AutoReload changed to " + ChatColor.DARK_RED + TrueFalse.toString());
				 // The queued cycle goes; switching on starts a new one.
				 server.getScheduler().cancelTask(autotask);
				 server.getScheduler().cancelTask(autotask2);
				 server.getScheduler().cancelTask(autotask3);
				 // TrueFalse is a parsed Boolean here, so exactly one of this branch and the next
				 // runs.
				 if (TrueFalse.toString().equalsIgnoreCase("true")) {
					 	autoreload = true;
					 	settingsproperty.setProperty("autoreload", "true");
					 
					 	// Scheduling starts at once; turning autoreload off later cancels the
					 	// tasks still queued.
					 	AutoReloadProcedure();
				 }
				 if (TrueFalse.toString().equalsIgnoreCase("false")) {
					 	autoreload = false;
					 	settingsproperty.setProperty("autoreload", "false");
				 }
				 // The whole property set is written back, replacing the file's contents.
				 try {
					 FileOutputStream out = new FileOutputStream(settings);
					 settingsproperty.store(out, "Feel free to edit this config!");
					 out.flush();
					 out.close();
				 } catch (IOException ex) {
					 ex.printStackTrace();
				 }
				 
			 } else if (!enteredtime.equalsIgnoreCase("help") && !enteredtime.equalsIgnoreCase("autoreload")) {
				 // A one-off reload is refused while autoreload is on; the refusal text comes from
				 // the check further down.
				 if (autoreload != true) {
					 // parseInt runs before the permission check, so a non-number makes it throw
					 // NumberFormatException for any player. With 10 minutes the delay is 600
					 // seconds, with warnings at 300 and 585 seconds and the reload at 600.
					 reloaderamount = Integer.parseInt(enteredtime);
					 reloaderamount = (reloaderamount * 60);
					 final int SecondReloaderAmount = (reloaderamount / 2);
					 final int LastReloadAmount = (reloaderamount - 15);
					 // The ids of these tasks are not kept, so switching autoreload does not
					 // cancel them, and several one-off cycles can be queued at once.
					 if ((permissionHandler != null && permissionHandler.has(player, "serverreloader.admin")) || player.isOp() || player.hasPermission("serverreloader.admin")) {
							// The say messages are dispatched as the player who typed the command,
							// while the final reload runs as the console.
							if (displaytext) {
					    		//Say reloading
								server.dispatchCommand(sender, "say The server will reload in " + reloaderamount / 60 + " minutes");
					    	}
							//Sending first message
							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
							    public void run() {
							        if (displaytext){
							            server.dispatchCommand(sender, "say Server Reloading in " + SecondReloaderAmount / 60 + " minutes");
							        }
							    }
							}, (SecondReloaderAmount * 20L));
							
							//Sending second message
							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
							    public void run() {
							    	if (displaytext) {
							    		//Say reloading
							    		server.dispatchCommand(sender, "say Server Reloading in 10 seconds");
							    	}	
							    	
							    }
							}, (LastReloadAmount * 20L));
							
							//Sending last message
							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
							    public void run() {
							    	if (displaytext) {
							    		//Say reloading
							    		server.dispatchCommand(sender, "say Server Reloading");
							    	}	
							    	
							    	// Runs as the console, like the automatic reload, so it runs
							    	// even when the player has left or is an admin but no op.
							    	server.dispatchCommand(server.getConsoleSender(), "reload");
							    }
							}, (reloaderamount * 20L));
							

					 }
				 }
				 if (autoreload) {
					 player.sendMessage(ChatColor.DARK_RED + "This is not allowed when auto reload in activated. Contact an admin for more information");
				 }
			}
			 
		 } 
		 // This is checked independently of the reload branch; it is player-only like that branch,
		 // but autoreload does not block it.
		 if (commandLabel.equalsIgnoreCase("serverstop") && (args.length > 0)) {
			 
			 String enteredtime = args[0];
			 // Shows the same help text as /serverreload.
			 if (enteredtime.equalsIgnoreCase("help")) {
					player.sendMessage("The correct format is \"/serverreload <time in minutes>\"");
					player.sendMessage("Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off");
					player.sendMessage("Using /serverreload help - Will list the help file");
					player.sendMessage("Using /serverstop <time in minutes> will stop the server in that ammount of time");
				} else  if (!enteredtime.equalsIgnoreCase("help")) {
				 // Stored in fields; the half-way warning reads a final copy, so a second stop
				 // command does not change what an earlier one shows.
				 stopTime = Integer.parseInt(enteredtime);
				 // For example, 4 minutes gives 240 seconds, with warnings at 120 and 225 seconds
				 // and the stop at 240 seconds (4800 ticks).
				 stopTime = (stopTime * 60);
				 stopTime2 = stopTime / 2;
				 stopTime3 = stopTime - 15;
				 final int halfway = stopTime2;
				 if ((permissionHandler != null && permissionHandler.has(player, "serverreloader.admin")) || player.isOp() || player.hasPermission("serverreloader.admin") ) {
					    if (displaytext) {
				    		//Say stopping
							server.dispatchCommand(sender, "say The server will stop in " + stopTime / 60 + " minutes");
				    	}
					    
						//Sending first message
						server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
						    public void run() {
						        if (displaytext){
						            server.dispatchCommand(sender, "say Server Stopping in " + halfway / 60 + " minutes");
						        }
						    }
						}, (stopTime2 * 20L));
						
						//Sending second message
						server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
						    public void run() {
						    	if (displaytext) {
						    		//Say stopping
						    		server.dispatchCommand(sender, "say Server Stopping in 10 seconds");
						    	}	
						    	
						    }
						}, (stopTime3 * 20L));
						
						//Sending last message
						server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
						    public void run() {
						    	if (displaytext) {
						    		//Say stopping
						    		server.dispatchCommand(sender, "say Server Stopping");
						    	}	
						    	
						    	// The stop is issued by the console, as the reload is.
						    	server.dispatchCommand(server.getConsoleSender(), "stop");
						    }
						}, (stopTime * 20L));
				}
			 }
			
			 
		 }
		  }
	// Always true, so Bukkit never prints the command's usage line, even for a missing argument or
	// a refused permission.
	return true;
	 }
}
