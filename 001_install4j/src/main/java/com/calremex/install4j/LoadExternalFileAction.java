/*
 * An install or uninstall action that resolves a configured external file through the context and
 * stores it in the installer variable named by variableName. execute returns false, leaving the
 * variable untouched, when no external file is set or the resolved file is null or missing.
 */
package com.calremex.install4j;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;

import java.io.File;

public class 
LoadExternalFileAction 
	extends SystemInstallOrUninstallAction 
	implements InstallAction
{
  private ExternalFile ext_file;
  private String var_name;

  public ExternalFile getExternalFile() {
    return ext_file;
  }

  public void setExternalFile(ExternalFile _ext_file) {
    ext_file = _ext_file;
  }
  
  public String getVariableName() {
    return var_name;
  }

  public void setVariableName(String var) {
    var_name = var;
  }
  
  public boolean execute(Context context) throws UserCanceledException {
    if ( ext_file != null ){
      File file = context.getExternalFile(ext_file,false);
      if (file != null && file.exists()) {
        // The variable receives the File object itself, not its path string.
        context.setVariable(var_name, file);
        return true;
      }
    }
    return false;
  }
}
