/*
 * Static helpers for install4j installer actions and screens. They stop a running client by
 * sending a close command to a loopback socket and polling until it stops accepting. They report
 * install events as URL query parameters sent to a stats service on a background thread. They also
 * find the existing installation directory and client id from the registry and a config file. The
 * event report relies on getInstallationId, which caches its id in an installer variable and in
 * installer.log inside the directory getInstallationDir picks. The rest recolor or search wizard
 * Swing trees, migrate old macOS folders and read boolean compiler variables.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.api.windows.WinRegistry;
import com.install4j.runtime.installer.frontend.InstallerWizardScreenExecutor;
import com.install4j.runtime.installer.frontend.ScreenEnvelope;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.swing.JComponent;

public class 
InstallUtil 
{
	public static final boolean DEBUG					= true;
	public static final boolean GLOBAL_WIZARD_COLOR_DEBUG	= false;
	
	/**
	 * logInstallEvent appends its encoded key=value& pairs directly after this, so the string must
	 * end with the query separator.
	 */
	public static final String LOG_SERVICE_URL = "http://www.installer-stats.example/clientinstallstats/stats2.html?";

	
  /**
   * Written as raw bytes in the platform default charset to the local listener by
   * shutdownRunningClientInstance; it ends in CRLF.
   */
  private static final String INSTANCE_CLOSE_CMD = "Azureus Start Server Access;args;--closedown\r\n";

		
	public static void
	shutdownRunningClientInstance(
		Context context )
	{
		// Set only after the write succeeds, so a failed connect or write skips the whole wait
		// loop.
		boolean	killed = false;

		Socket socket = null;
			
		try{
			socket = new Socket( "127.0.0.1", 6880 );
			
			socket.getOutputStream().write( INSTANCE_CLOSE_CMD.getBytes());
			
			killed	= true;
			
			com.install4j.api.Util.showWarningMessage(	"Detected actively running Vuze instance.\n" + 
														"Shutting it down now.....\n" + 
														"Please click OK to continue.");
			
		}catch( Throwable e ){
			
		}finally{
			
			// Runs even when the dialog or write throws; close errors are ignored.
			if ( socket != null ){
				
				try{ socket.close(); }catch( Throwable e ){}
			}
		}
		
		if (killed) {
			ProgressInterface progress = context.getProgressInterface();
			
			// Worst case is 30 probes of about one second each, adding 60 percent progress in
			// total.
			for (int i=0; i<30; i++) {
				try {
					// A successful connect means the instance still listens; the finally block
					// closes each probe socket.
					socket = new Socket( "127.0.0.1", 6880 );
					
		
					System.out.println("Client instance still running.  Sleeping 1 sec before checking again ...");
					
					progress.setPercentCompleted(progress.getPercentCompleted() + 2);
					
					Thread.sleep(1000);
					
				}catch( Throwable e ){
					
					// no listening socket, must be safe to continue
					progress.setPercentCompleted(progress.getPercentCompleted() + 5);
					
					// Three 3-second pauses, each after a 5 percent step, give the exiting process
					// time after its socket closes: 15 percent and 9 seconds in all.
					try { Thread.sleep(3000); } catch(Throwable t) {}
					
					progress.setPercentCompleted(progress.getPercentCompleted() + 5);
					
					try { Thread.sleep(3000); } catch(Throwable t) {}
					
					progress.setPercentCompleted(progress.getPercentCompleted() + 5);
					
					try { Thread.sleep(3000); } catch(Throwable t) {}
					
					// Returning from the catch ends the loop; the finally block still runs first.
					return;
				}finally{
					
					if ( socket != null ){
						
						try{ socket.close(); }
						
						catch( Throwable e ){
							
						}
					}
				}
			}

			
		}
	}
	
	/**
	 * Collects the event, installation id, client id, installer and client versions, OS and Java
	 * strings and distribution source into a map, builds a query string and sends a GET on a new
	 * thread. The caller sleeps one second but never waits for the response, and every failure is
	 * only logged.
	 */
	public static void
	logInstallEvent(
		Context		context,
		String		event )
	{
		try {
			// Raw HashMap, so the order of pairs in the query is unspecified.
			HashMap log_map = new HashMap();

			/*
			 * event_type: the event passed by the caller
			 */
			log_map.put("event_type", event);

			/*
			 * installation_id: id saved to installation dir, or a generated
			 *                  id reused during the current install
			 */
			String inst_id = getInstallationId(context);
			log_map.put("installation_id", inst_id);

			/*
			 * azid: pre-existing azid (if known)
			 */
			String azid = getAzid();
			log_map.put("azid", azid);

			/*
			 * installer_version: vuze.installer_version
			 */
			log_map.put("installer_version", context.getCompilerVariable("vuze.installer_version"));

			/*
			 * client_version: sys.version
			 */
			String client_version = (String)context.getVariable("sys.version");
			log_map.put("client_version", client_version);

			/*
			 * os_version: os.name + os.arch + sun.os.patch.level
			 */
			String os_version = System.getProperty("os.name") + "_" + System.getProperty("os.arch") + "_" + System.getProperty("sun.os.patch.level");
			// String concatenation turns an unset property into the text null, so this is never
			// null; a value over 64 characters keeps characters 0 to 63.
			if (os_version.length() > 64) os_version = os_version.substring(0, 64);
			log_map.put("os_version", os_version);

			/*
			 * java_version: java.runtime.version
			 */
			String java_version = System.getProperty("java.runtime.version");
			// If java.runtime.version is unset, length() throws and the outer catch drops the
			// whole event.
			if (java_version.length() > 64) java_version = java_version.substring(0, 64);
			log_map.put("java_version", java_version);

			/*
			 * distrib_source: vuze.distrib_source
			 */
			log_map.put("distrib_source", context.getCompilerVariable("vuze.distrib_source"));

			/*
			 * Actually log to server
			 */
			String url_params = "";
			Iterator i = log_map.keySet().iterator();
			while (i.hasNext()) {
				String key = (String)i.next();
				Object val = log_map.get(key);
				// Compiler variables or sys.version may be null or not a String; such keys are
				// left out rather than sent empty.
				if (val == null || !(val instanceof String)) {
					System.out.println("skipping invalid value for key [" + key + "]");
					continue;
				}
				String value = (String)val;
				value = value.trim();
				// After trimming, spaces and ampersands become underscores before encoding, so
				// "Mac OS X" is sent as Mac_OS_X.
				value = value.replaceAll(" ", "_");
				value = value.replaceAll("&", "_");

				// Every pair ends with &, so the query keeps a trailing ampersand; an empty map
				// would leave just the base URL.
				url_params += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
			}

			// Copied to a final local so the anonymous Runnable can capture it.
			final String log_params = url_params;
			
			Thread t =
			new Thread(
				new Runnable()
				{
					public void
					run()
					{
						try{
							String url = LOG_SERVICE_URL + log_params;

							URL log_url = new URL(url);
	
							// Both timeouts are 30 seconds; getResponseCode forces the request to
							// be sent and its status read, and the value is discarded.
							HttpURLConnection conn = (HttpURLConnection)log_url.openConnection();
							conn.setConnectTimeout(30*1000);
							conn.setReadTimeout(30*1000);
							conn.connect();
							conn.getResponseCode();
		
						}catch (Throwable t) {
							com.install4j.api.Util.logError(this, "LOG ERROR (1): " + t.getMessage());
							t.printStackTrace();
						}
					}
				});
			
			// A non-daemon thread keeps the JVM alive until the request finishes or times out,
			// even if the installer ends right after.
			t.setDaemon( false );
			
			t.setPriority( Thread.MAX_PRIORITY );
			
			t.start();
			
			Thread.sleep( 1000 );
			
		}catch (Throwable t) {
			com.install4j.api.Util.logError(context, "LOG ERROR (2): " + t.getMessage());
			t.printStackTrace();
		}
	}
	
	/**
	 * Prefers the id already held in the installation-id installer variable, then the text after
	 * the first id= in installer.log, then a new random long in decimal. The result is stored back
	 * in the variable. Whenever the id did not come from the file and the log exists, an id= line
	 * is appended. With no installer.log nothing is written, so the id lasts only for this
	 * install.
	 */
	private static String
	getInstallationId(
		Context	context )
	{
		String id = null;
		String inst_dir = getInstallationDir(context);
		File inst_log = new File(inst_dir, "installer.log");
		boolean already_on_disk = false;

		Object inst_id = context.getVariable("vuze.installation_id");
		if (inst_id != null) id = (String)inst_id;

		if (id == null && inst_log.exists()) {
			/*
			 * If the installer log exists in the installation dir and
			 * contains an 'id=' entry, then reuse that installation id
			 */
			try {
				String line;
				BufferedReader br = new BufferedReader(new FileReader(inst_log));
				while ((line = br.readLine()) != null) {
					// indexOf matches id= anywhere on the line, so "x_id=42 " yields 42 after
					// trim.
					int idx = line.indexOf("id=");
					if (idx >= 0) {
						String val = line.substring(idx + 3);
						id = val.trim();
						already_on_disk = true;
						break;
					}
				}
				br.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (id == null) {
			/*
			 * Generate a new installation id
			 */
			id = Long.toString((new Random()).nextLong());
		}

		/*
		 * Save the installation id for subsequent use and also to write to disk
		 * if it doesn't already exist
		 */
		context.setVariable("vuze.installation_id", id);
		if (!already_on_disk && inst_log.exists()) {
			try {
				BufferedWriter bw = new BufferedWriter(new FileWriter(inst_log, true));
				bw.write("id=" + id);
				bw.newLine();
				bw.flush();
				bw.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return id;
	}

	/**
	 * On Windows, takes the default value of the client's registry key, first under
	 * HKEY_CURRENT_USER and then HKEY_LOCAL_MACHINE. A value counts only if it is a String naming
	 * an existing path. Otherwise macOS gets the standard applications directory and every other
	 * platform the absolute path of the installer's current destination root.
	 */
	public static String
	getInstallationDir(
		Context	context )
	{
		String location = null;

		if (com.install4j.api.Util.isWindows()) {
			Object loc;

			// check if Azureus is actually installed in the current path (if set)
			loc = com.install4j.api.windows.WinRegistry.getValue(com.install4j.api.windows.RegistryRoot.HKEY_CURRENT_USER, "Software\\Azureus", "");
			if (loc != null && loc instanceof String) {
				File dir = new File((String)loc);
				if (dir.exists()) location = (String)loc;
			}

			if (location == null) {
				loc = com.install4j.api.windows.WinRegistry.getValue(com.install4j.api.windows.RegistryRoot.HKEY_LOCAL_MACHINE, "Software\\Azureus", "");
				if (loc != null && loc instanceof String) {
					File dir = new File((String)loc);
					if (dir.exists()) location = (String)loc;
				}
			}
		} else if (com.install4j.api.Util.isMacOS()) {
			// no existing location lookup on OSX
		}

		if (location == null) {
			if (com.install4j.api.Util.isMacOS()) {
				// OSX installs to /Applications
				location = com.install4j.api.Util.getStandardApplicationsDirectory();
			} else {
				// other platforms use the currently selected installation directory
				File dir = context.getDestinationFile("/");
				location = dir.getAbsolutePath();
			}
		}

		return location;
	}

	// returns an empty string if the azid can't be found
	public static String
	getAzid() {
		String azid = null;
		File appdata = null, userdir = null;

		if (com.install4j.api.Util.isWindows()) {
			appdata = com.install4j.api.windows.WinFileSystem.getSpecialFolder(com.install4j.api.windows.SpecialFolder.APPDATA, false);
			userdir = new File(appdata, "Azureus");
		} else if (com.install4j.api.Util.isMacOS()) {
			// no azid lookup on OSX
		}

		if (userdir != null && userdir.exists()) {
			// parse old azureus.config if it exists
			File azconf = new File(userdir, "azureus.config");
			if (azconf.exists()) {
				// try-with-resources closes the stream even when decoding throws.
				try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(azconf), 16384)) {
					LightBDecoder decoder = new LightBDecoder();
					Map decoded = decoder.decodeStream(bis);
					byte[] idBytes = (byte[])decoded.get("ID");
					if (idBytes != null)
						azid = new String(idBytes);
				} catch(Throwable t) { t.printStackTrace(); }
			}
		}

		if (azid == null) azid = "";
		return azid;
	}

	/**
	 * Recursively gives the component and every descendant the color, making JComponents opaque so
	 * Swing paints it. An exception shows an error dialog and stops that branch only.
	 */
	public static void
	changeBackground(
		Component component,
		Color color )
	{
		try {
			component.setBackground(color);
			if (component instanceof JComponent)
				((JComponent)component).setOpaque(true);

			if (component instanceof Container) {
				/* and repeat for all the sub-components */

				Component[] subComponents = ((Container)component).getComponents();
				for (int i=0; i<subComponents.length; i++)
					changeBackground(subComponents[i], color);
			}
		} catch(Throwable t) { com.install4j.api.Util.showErrorMessage("EXCEPTION:\n" + t); }
	}

	public static void
	changeBackgroundDebug(
		Component component )
	{
		try {
			// A fresh random RGB per component (this constructor ignores the top byte, so alpha is
			// opaque), which makes the bounds of nested components stand out.
			Color color = new Color((new SecureRandom()).nextInt());

			component.setBackground(color);
			if (component instanceof JComponent)
				((JComponent)component).setOpaque(true);

			if (component instanceof Container) {
				/* and repeat for all the sub-components */

				Component[] subComponents = ((Container)component).getComponents();
				for (int i=0; i<subComponents.length; i++)
					changeBackgroundDebug(subComponents[i]);
			}
		} catch(Throwable t) { com.install4j.api.Util.showErrorMessage("EXCEPTION:\n" + t); }
	}

	// set the Dir Selector Component to default to the existing installation dir
	// if one can be found, otherwise, if the installer's default doesn't exist,
	// use the standard applications location
	public static void setInstallationDirectory(InstallerContext context) {
		File existing_loc = new File(InstallUtil.getInstallationDir(context));
		if (existing_loc.exists())
			context.setInstallationDirectory(existing_loc);
		else if (!context.getInstallationDirectory().exists()) {
			File standard_loc = new File(com.install4j.api.Util.getStandardApplicationsDirectory(), context.getCompilerVariable("sys.fullName"));
			// The equals check skips setting a directory that already matches the standard
			// location.
			if (!context.getInstallationDirectory().equals(standard_loc))
				context.setInstallationDirectory(standard_loc);
		}
	}

	/**
	 * Casts the wizard context to the runtime screen executor and its action callback to
	 * ScreenEnvelope. If either cast fails, an error dialog is shown and null is returned.
	 */
	public static ScreenEnvelope getScreenEnvelope(Context context) {
		try {
			InstallerWizardScreenExecutor executor =(InstallerWizardScreenExecutor)context.getWizardContext();
			return (ScreenEnvelope)executor.getActionCallback();
		} catch(Throwable t) { com.install4j.api.Util.showErrorMessage("EXCEPTION:\n" + t); }

		return null;
	}

	// the first component of the given class, and name if one is given, inside the container
	public static Component
	findComponent(
		Container container,
		Class type,
		String name )
	{
		Component[] components = container.getComponents();
		for (int i=0; i<components.length; i++) {
			// Pre-order depth-first: a child is tested, then its subtree searched, before the next
			// sibling; a null name matches any name.
			if (type.isInstance(components[i]) && (name == null || name.equals(components[i].getName())))
				return components[i];
			if (components[i] instanceof Container) {
				Component found = findComponent((Container)components[i], type, name);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Clearing the first child's background makes it take its parent's color; the second child's
	 * whole tree is painted white. With fewer than two children getComponent throws and an error
	 * dialog is shown.
	 */
	public static void
	setWizardColors(
		ScreenEnvelope envelope )
	{
		try {
			envelope.getComponent(0).setBackground(null);

			changeBackground(envelope.getComponent(1), Color.WHITE);

		} catch(Throwable t) { com.install4j.api.Util.showErrorMessage("EXCEPTION:\n" + t); }
	}

	/**
	 * Same layout as setWizardColors, but every component under the second child gets its own
	 * random color.
	 */
	public static void
	setWizardColorsDebug(
		ScreenEnvelope envelope )
	{
		try {
			envelope.getComponent(0).setBackground(null);
			changeBackgroundDebug(envelope.getComponent(1));
		} catch(Throwable t) { com.install4j.api.Util.showErrorMessage("EXCEPTION:\n" + t); }
	}

	/**
	 * Keeps the family name and adds size_adjust to the point size: a 12-point base with -2 gives
	 * 10. The style replaces the base style rather than adding to it.
	 */
	public static Font getAdjustedFont(Component base, int style, int size_adjust) {
		return new Font(base.getFont().getName(), style, base.getFont().getSize() + size_adjust);
	}

	public static void setAdjustedFont(Component base, int style, int size_adjust) {
		base.setFont(getAdjustedFont(base, style, size_adjust));
	}

	public static void
	showException(
		Throwable e )
	{
		com.install4j.api.Util.showErrorMessage("EXCEPTION:\n" + e);
	}

	/**
	 * macOS only. Renames the old config and app folders to their new names when the new ones
	 * don't exist yet, then deletes the old app bundle if both bundles exist and the old config is
	 * gone. renameTo results are not checked, so the last test sees whatever the renames left.
	 */
	public static void
	migrateMacApplication()
	{

		if (!com.install4j.api.Util.isMacOS()) return;

		// check for existing Azureus configuration and migrate to Vuze


		String config_dir = com.install4j.api.Util.getUserHome() + "/Library/Application Support";
		File vuze_config = new File(config_dir, "Vuze");
		File azureus_config = new File(config_dir, "Azureus");

		String appdir = com.install4j.api.Util.getStandardApplicationsDirectory();
		File vuze_app = new File(appdir, "Vuze.app");
		File azureus_app = new File(appdir, "Azureus.app");

		// old configuration exists, rename to new
		if (azureus_config.exists() && !vuze_config.exists())
			azureus_config.renameTo(vuze_config);

		// old app exists, rename to new
		if (azureus_app.exists() && !vuze_app.exists())
			azureus_app.renameTo(vuze_app);

		// both the old and new app exist and the old config is gone, remove the old app
		if (azureus_app.exists() && vuze_app.exists() && !azureus_config.exists())
			recursiveDeleteDir(azureus_app);
	}

	/**
	 * Deletes children before the directory itself, since File.delete fails on a non-empty
	 * directory. A null listFiles result skips the children, and failed deletes are ignored.
	 */
	private static void
	recursiveDeleteDir(
		File dir)
	{
		if (dir == null) return;

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i=0; i<files.length; i++)
					recursiveDeleteDir(files[i]);
			}
		}

		dir.delete();
	}
	
	public static final String FF_PROF_ROOT = "/Library/Application Support/Firefox/Profiles";

	public static boolean
	isFirefoxInstalled()
	{
		// True only when FF_PROF_ROOT under the user's home exists and is a directory.
		File prof_root = new File(com.install4j.api.Util.getUserHome() + FF_PROF_ROOT);
		if (prof_root.exists() && prof_root.isDirectory())
			return true;

		return false;
	}
	
	/**
	 * Trimmed and compared case-insensitively: " Yes ", "TRUE" and "1" give true; any other text,
	 * or a missing variable, gives false.
	 */
	public static boolean
	getBooleanCompilerVariable(
		Context context, 
		String variable ) 
	{
		String v = context.getCompilerVariable(variable);
		if (v != null) {
			v = v.trim().toLowerCase();
			if (v.equals("1") || v.equals("true") || v.equals("yes")) {
				return true;
			}
		}

		return false;
	}
	
	public static final String CONDUIT_EXT_ID = "{974c81d1-2bc4-4437-af71-588d6e350ed0}";
}
