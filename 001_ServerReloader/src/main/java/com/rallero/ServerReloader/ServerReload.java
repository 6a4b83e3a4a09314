/*
 * A Bukkit plugin that reloads or stops the server after a countdown, set either by the
 * auto-reload setting or by operator commands. The settings live in a properties file; onEnable
 * creates it with defaults or loads it. When auto-reload is on, AutoReloadProcedure queues three
 * delayed tasks: a halfway notice, a notice 15 seconds before the end, and the reload itself. The
 * auto-reload task ids are kept in fields so that onCommand can cancel a queued cycle before
 * saving a new setting.
 */
package com.rallero.ServerReloader;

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
import org.bukkit.plugin.java.JavaPlugin;

public class ServerReload extends JavaPlugin {

	Server server;
	Logger log = Logger.getLogger("Minecraft");
	Boolean autoreload;
	Boolean displaytext;
	int autotime;
	int autotime2;
	int autotime3;
	int stopTime;
	int stopTime2;
	int stopTime3;
	/**
	 * Scheduler ids of the current auto-reload cycle; cancelling them is the only way this code
	 * stops a queued automatic reload.
	 */
	int autotask;
	int autotask2;
	int autotask3;

	Player[] players;

	ConsoleCommandSender autosender;

	static String mainDirectory = "plugins/ServerReloader";
	static File settings = new File(mainDirectory + File.separator + "plugin.settings");
	static Properties settingsproperty = new Properties();

	public void onDisable() {
		log.info("ServerReloader has been disabled.");

	}

	public void onEnable() {
		server = getServer();
		log.info("ServerReloader has been enabled.");

		// The directory must exist before createNewFile or the output stream can write the
		// settings file.
		new File(mainDirectory).mkdir();

		if (!settings.exists()) {
			try {
				settings.createNewFile();
				FileOutputStream out = new FileOutputStream(settings);
				settingsproperty.put("autoreload", "false");
				settingsproperty.put("time", "5");
				settingsproperty.put("displaytext", "true");
				settingsproperty.store(out, "Feel free to edit this config!");
				out.flush();
				out.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			// Use the defaults just written so commands work on the first run
			autoreload = false;
			displaytext = true;
			autotime = 5;
		} else {
			// Settings must be loaded first, because AutoReloadProcedure reads autoreload,
			// displaytext and autotime.
			settingsloadProcedure();

			// A reload disables and re-enables plugins, so each automatic reload passes through
			// here again and queues the next cycle.
			AutoReloadProcedure();
		}
	}

	private void settingsloadProcedure() {

		try (FileInputStream in = new FileInputStream(settings)) {

			settingsproperty.load(in);
			autoreload = Boolean.valueOf(settingsproperty.getProperty("autoreload"));
			displaytext = Boolean.valueOf(settingsproperty.getProperty("displaytext"));
			// Only IOException is caught here; a missing or non-numeric time value propagates as
			// NumberFormatException, while a missing boolean key reads as false.
			autotime = Integer.parseInt(settingsproperty.getProperty("time"));
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void AutoReloadProcedure() {

		if (autoreload) {
			// This local shadows the field and holds seconds. For time=5 it is 300, so the halfway
			// notice runs at 150 s (3000 ticks) and reads "2 minutes" because of integer division,
			// and the last notice runs at 285 s.
			int autotime = this.autotime * 60;
			autotime2 = (autotime / 2);
			autotime3 = autotime - 15;
			if (displaytext) {
				// This is broadcast at the start of every cycle, which follows an enable, so it
				// also appears after each reload.
				server.broadcastMessage(ChatColor.GREEN + "Reload Complete");
				server.broadcastMessage(ChatColor.LIGHT_PURPLE + "[Server] The server will reload in "
						+ (autotime / 60) + " minutes");
			}

			// Delays are in ticks (20 per second)
			autotask = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				public void run() {
					if (displaytext) {
						server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in "
								+ (autotime2 / 60) + " minutes");
					}
				}
			}, autotime2 * 20L);

			autotask2 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				public void run() {
					if (displaytext) {
						server.dispatchCommand(server.getConsoleSender(), "say Server Reloading in 10 seconds");
					}
				}
			}, autotime3 * 20L);

			autotask3 = server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
				public void run() {
					if (displaytext) {
						server.dispatchCommand(server.getConsoleSender(), "say Server Reloading");
					}
					// The reload always runs, even when displaytext is false; only the chat
					// notices are optional.
					server.dispatchCommand(server.getConsoleSender(), "reload");
				}
			}, autotime * 20L);
		}
	}

	public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args) {
		Boolean TrueFalse = null;
		// Only players are handled; any other sender gets no effect and no reply.
		if (sender instanceof Player) {
			Player player = (Player) sender;
			if (commandLabel.equalsIgnoreCase("serverreload") && args.length > 0) {
				String enteredtime = args[0];
				if (enteredtime.equalsIgnoreCase("help")) {
					player.sendMessage("The correct format is \"/serverreload <time in minutes>\"");
					player.sendMessage("Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off");
					player.sendMessage("Using /serverreload help - Will list the help file");
					player.sendMessage("Using /serverstop <time in minutes> will stop the server in that ammount of time");
				}
				if (enteredtime.equalsIgnoreCase("autoreload")) {
					if (args.length > 1) {
						// parseBoolean yields false for anything but "true" in any case, so an
						// unknown word switches auto-reload off. TrueFalse stays null only when no
						// second argument is given.
						TrueFalse = Boolean.parseBoolean(args[1]);
					}
					// Non-operators are silently ignored.
					if (TrueFalse != null && player.isOp()) {
						player.sendMessage("AutoReload changed to " + ChatColor.DARK_RED + TrueFalse.toString());
						// The queued cycle goes; switching on starts a new one.
						server.getScheduler().cancelTask(autotask);
						server.getScheduler().cancelTask(autotask2);
						server.getScheduler().cancelTask(autotask3);
						if (TrueFalse.toString().equalsIgnoreCase("true")) {
							autoreload = true;
							settingsproperty.setProperty("autoreload", "true");
							AutoReloadProcedure();
						}
						if (TrueFalse.toString().equalsIgnoreCase("false")) {
							autoreload = false;
							settingsproperty.setProperty("autoreload", "false");
						}
						// The whole property set is rewritten, so loaded values such as time are
						// kept alongside the new autoreload value.
						try {
							FileOutputStream out = new FileOutputStream(settings);
							settingsproperty.store(out, "Feel free to edit this config!");
							out.flush();
							out.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				} else if (!enteredtime.equalsIgnoreCase("help") && !enteredtime.equalsIgnoreCase("autoreload")) {
					if (!autoreload) {

						// The parse runs before the operator check, so a non-numeric argument
						// throws for any player. For 1 minute: time=60, time2=30 (notice reads "0
						// minutes"), time3=45.
						int time = Integer.parseInt(enteredtime);
						time *= 60;
						final int time2 = (time / 2);
						final int time3 = time - 15;

						if (player.isOp()) {
							if (displaytext) {
								server.dispatchCommand(sender, "say The server will reload in " + (time / 60)
										+ " minutes");
							}

							// These task ids are not stored, so toggling auto-reload does not
							// cancel a manual countdown.
							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
								public void run() {
									if (displaytext) {
										server.dispatchCommand(sender, "say Server Reloading in "
												+ (time2 / 60) + " minutes");
									}
								}
							}, time2 * 20L);

							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
								public void run() {
									if (displaytext) {
										server.dispatchCommand(sender, "say Server Reloading in 10 seconds");
									}
								}
							}, time3 * 20L);

							server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
								public void run() {

									if (displaytext) {
										server.dispatchCommand(sender, "say Server Reloading");
									}
									// The reload is dispatched as the console, while the notices
									// are sent as the player who issued the command.
									server.dispatchCommand(server.getConsoleSender(), "reload");
								}
							}, time * 20L);
						}
					}
					if (autoreload) {
						player.sendMessage(ChatColor.DARK_RED
								+ "This is not allowed when auto reload in activated. Contact an admin for more information");
					}
				}
			}
			// This check is independent of the serverreload branch, so the label decides which
			// branch runs.
			if (commandLabel.equalsIgnoreCase("serverstop") && args.length > 0) {
				String enteredtime = args[0];
				if (enteredtime.equalsIgnoreCase("help")) {
					player.sendMessage("The correct format is \"/serverreload <time in minutes>\"");
					player.sendMessage("Typing \"/serverreload autoreload <true/false>\" will turn AutoReload on or off");
					player.sendMessage("Using /serverreload help - Will list the help file");
					player.sendMessage("Using /serverstop <time in minutes> will stop the server in that ammount of time");
				} else if (!enteredtime.equalsIgnoreCase("help")) {

					// The fields are written even for non-operators, before the operator check.
					stopTime = Integer.parseInt(enteredtime);
					stopTime *= 60;
					stopTime2 = (stopTime / 2);
					stopTime3 = stopTime - 15;
					// A final copy is used because a later /serverstop overwrites stopTime2 while
					// this task is still waiting.
					final int halfway = stopTime2;

					if (player.isOp()) {
						if (displaytext) {
							server.dispatchCommand(sender, "say The server will stop in " + (stopTime / 60) + " minutes");
						}

						server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
							public void run() {
								if (displaytext) {
									server.dispatchCommand(sender, "say Server Stopping in " + (halfway / 60)
											+ " minutes");
								}
							}
						}, stopTime2 * 20L);

						server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
							public void run() {
								if (displaytext) {
									server.dispatchCommand(sender, "say Server Stopping in 10 seconds");
								}
							}
						}, stopTime3 * 20L);

						server.getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
							public void run() {

								if (displaytext) {
									server.dispatchCommand(sender, "say Server Stopping");
								}
								// The delays were taken from the fields at scheduling time, so
								// overlapping stop commands each keep their own timing.
								server.dispatchCommand(server.getConsoleSender(), "stop");
							}
						}, stopTime * 20L);
					}
				}
			}
		}
		// Returning true for every path keeps Bukkit from printing the command's usage text.
		return true;
	}
}
