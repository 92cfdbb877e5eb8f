/*
 * An install4j action that runs a bundled executable with optional parameters from its own
 * directory, discards its combined output and waits for it to end. The exit code is stored as an
 * Integer in the installer variable named by the exit-value key. It returns true whenever the
 * process ran, whatever its code; a null file property, missing file or launch error gives false.
 */
package com.calremex.install4j;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;
import com.install4j.runtime.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class 
SilentExecutableAction 
	extends SystemInstallOrUninstallAction 
	implements InstallAction
{
  private ExternalFile exec_file;
  private String params;
  private String exit_val_key;

  public ExternalFile getExecutableFile() {
    return exec_file;
  }

  public void setExecutableFile(ExternalFile _exec_file) {
    exec_file = _exec_file;
  }

  public String getParameters() {
    return params;
  }

  public void setParameters(String _params) {
    params = _params;
  }

  public String getExitValueKey() {
    return exit_val_key;
  }

  /**
   * A null key becomes the fixed name <emptyexitkey>, so the exit code still goes into a named
   * variable.
   */
  public void setExitValueKey(String _key) {
    if (_key != null)
      exit_val_key = _key;
    else
      exit_val_key = "<emptyexitkey>";
  }

  public boolean execute(Context context) throws UserCanceledException {
    if ( exec_file != null ){
      File file = context.getExternalFile(exec_file,false);
      if (file.exists()) {
        try {
          List<String> args = new ArrayList<String>();
          args.add(file.getAbsolutePath());
          // install4j's splitter breaks the parameter string into separate arguments appended
          // after the executable path.
          if (params != null)
            StringUtil.splitupCommandLine(args, params);

          // stderr is merged into stdout and both are discarded, so the child can't stall on a
          // full pipe while waitFor blocks.
          Process proc = new ProcessBuilder(args).directory(file.getParentFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
          int exit_value = proc.waitFor();
          context.setVariable(exit_val_key, new Integer(exit_value));

          return true;
        } catch(InterruptedException e) {
          Thread.currentThread().interrupt();
          e.printStackTrace();
        } catch(Throwable t) { t.printStackTrace(); }
      }
    }
    return false;
  }
}
