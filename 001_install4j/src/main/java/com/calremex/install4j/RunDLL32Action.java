/*
 * An install4j install action that calls a named DLL entry point through the system RunDll32.exe,
 * passing a quoted parameter file from the installation destination. The DLL file, method name and
 * parameter file are bean properties. execute runs only when all three are set and the DLL,
 * parameter file and RunDll32.exe all exist. It returns whether the process exited with 0; any
 * unmet condition or error gives false.
 */
package com.calremex.install4j;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.beans.ExternalFile;
import com.install4j.api.context.Context;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;

import java.io.File;

public class 
RunDLL32Action
	extends SystemInstallOrUninstallAction
	implements InstallAction
{
  private ExternalFile dll_file;
  private String dll_method;
  private File param_file;

  public ExternalFile getDLLFile() {
    return dll_file;
  }

  public void setDLLFile(ExternalFile _dll_file) {
    dll_file = _dll_file;
  }

  public String getDLLMethod() {
    return dll_method;
  }
  
  public void setDLLMethod(String _dll_method) {
    dll_method = _dll_method;
  }

  public File getParameterFile() {
    return param_file;
  }

  public void setParameterFile(File _param_file) {
    param_file = _param_file;
  }
  
  public boolean execute(Context context) throws UserCanceledException {
    if ( dll_file != null ){
      File dll = context.getExternalFile(dll_file,false);
      if (dll != null && dll.exists() && param_file != null) {
        File pfile = context.getDestinationFile(param_file);
        if (pfile.exists() && dll_method != null) {
          File rundll32 = new File((String)context.getVariable("sys.system32Dir"), "RunDll32.exe");
          if (rundll32.exists()) {
            try {
              // Builds the target as "dll-path",method, followed by the quoted parameter path as a
              // separate token of the command string.
              String method = "\""+dll.getCanonicalPath()+"\","+dll_method;
              String pfpath = "\""+pfile.getCanonicalPath()+"\"";
              Process proc = Runtime.getRuntime().exec(rundll32.getCanonicalPath() + " " + method + " " + pfpath);
              // The child's input is closed at once and its output is never read; the call then
              // blocks until the process exits.
              proc.getOutputStream().close();
              int exit_value = proc.waitFor();
              proc.getInputStream().close();
              proc.getErrorStream().close();
              return exit_value == 0;
            } catch(InterruptedException e) {
              // Restores the interrupt flag and falls through to return false.
              Thread.currentThread().interrupt();
              e.printStackTrace();
            } catch(Throwable t) { t.printStackTrace(); }
          }
        }
      }
    }
    return false;
  }
}
