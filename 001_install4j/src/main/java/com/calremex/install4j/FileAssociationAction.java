/*
 * Registers a Windows file-type association at install time by writing keys under
 * HKEY_CLASSES_ROOT; on other platforms it does nothing. The extension maps to key, and key holds
 * the display name, an icon taken from the installed executable and an open command that passes
 * the file to that executable. Failures are caught and shown, and the action returns true in every
 * case.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;

import java.io.File;

public class FileAssociationAction
	extends SystemInstallOrUninstallAction
	implements InstallAction
{
	private String extension;
	private String key;
	private String assoc_name;

	private String content_type;

  	private File exec;


	public String
	getExtension()
	{
	    return( extension );
	}

	public void
	setExtension(
		String ext )
	{
	    extension = ext;
	}

	public String
	getKey()
	{
	    return( key );
	}

	public void
	setKey(
		String	k )
	{
	    key = k;
	}

	public String
	getAssocName()
	{
	    return( assoc_name );
	}

	public void
	setAssocName(
		String an )
	{
	    assoc_name = an;
	}

	public String
	getContentType()
	{
	    return( content_type );
	}

	public void
	setContentType(
		String ct )
	{
	    content_type = ct;
	}

	public File
	getExecFile()
	{
	    return( exec );
	}

	public void
	setExecFile(
		File f )
	{
	    	exec = f;
	}

 	public boolean
  	execute(
  		Context context )
  		throws UserCanceledException
  	{
  		// Non-Windows installs report success without touching anything.
  		if( !Util.isWindows()){

  			return( true );
  		}

		try{
	  		// For extension "foo" and key "Foo.File", ".foo" gets default value Foo.File, and
	  		// Foo.File\shell\open\command gets "<path>" "%1".
	  		String	exec_str = context.getDestinationFile( exec ).getAbsolutePath();

			WinRegistry.setValue( RegistryRoot.HKEY_CLASSES_ROOT, "." + extension, "", key );
			WinRegistry.setValue( RegistryRoot.HKEY_CLASSES_ROOT, key, "", assoc_name );
			WinRegistry.setValue( RegistryRoot.HKEY_CLASSES_ROOT, "." + extension, "Content Type", content_type);
			WinRegistry.setValue( RegistryRoot.HKEY_CLASSES_ROOT, key + "\\DefaultIcon", "", exec_str + ",0" );
			WinRegistry.setValue( RegistryRoot.HKEY_CLASSES_ROOT, key + "\\shell", "", "open");
			WinRegistry.setValue( RegistryRoot.HKEY_CLASSES_ROOT, key + "\\shell\\open\\command", "", "\"" + exec_str + "\" \"%1\"" );
		}catch( Throwable e ){

			// Any Throwable is shown instead of failing the install; values written before the
			// failure stay in the registry.
			InstallUtil.showException(e);
		}

		return( true );
  	}
};
