/*
 * A form component for choosing the installation directory: it builds a DirectorySelector when the
 * install4j form asks for its file selector, and at run time seeds it from the context's current
 * installation directory. Each change of the selector's selected path is validated, and a valid,
 * writable choice is written back to the context as the new installation directory. The Next
 * button and the selector background follow the result of each check.
 */
package com.calremex.install4j;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.runtime.beans.formcomponents.AbstractFileChooserComponent;
import com.install4j.runtime.installer.frontend.components.AbstractFileSelector;
import com.install4j.runtime.installer.frontend.components.DirectorySelector;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.content.ContentInstaller;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class InstallationDirectoryComponent extends AbstractFileChooserComponent implements FormComponent {
    private DirectorySelector directoryselector;

    /**
     * Defaults to true and is copied into the selector only while it is being set up, so the
     * setter has no effect on a selector that already exists.
     */
    private boolean allowSpacesOnUnix = true;

    private boolean initialized;

    public boolean isAllowSpacesOnUnix() {
        return allowSpacesOnUnix;
    }

    public void setAllowSpacesOnUnix(boolean allowSpacesOnUnix) {
        this.allowSpacesOnUnix = allowSpacesOnUnix;
    }

    protected AbstractFileSelector createFileSelector() {
        initDirSelector();
        return directoryselector;
    }

    private void initDirSelector() {
        if (!initialized) {
            // In design time it returns right after construction, leaving a bare selector with no
            // directory, validator or listener.
            directoryselector = new DirectorySelector(null, getFormEnvironment().isDesignTime());
            if (getFormEnvironment().isDesignTime()) return;
            // The current directory is split for the selector, e.g. /opt/app gives parent /opt and
            // name app.
            File dir = getContext().getInstallationDirectory();
            File parent = dir.getParentFile();
            String dirName = dir.getName();
            directoryselector.initDirectory(parent, dirName);
            directoryselector.setNoStandardDirectoryNameForUpdate(true);
            directoryselector.setAllowSpacesOnUnix(allowSpacesOnUnix);
            directoryselector.setInternalValidator(new DirectorySelector.InternalValidator() {
                public File validateInternally(File selectedFile) {
                    // Validation is delegated to ContentInstaller, passing whether the installer
                    // runs unattended.
                    return ContentInstaller.validateInstallationDir(selectedFile, false, false, false, getContext().isUnattended(), false);
                }
            });
            // Every change of the selected path re-runs validateAndSetDir.
            directoryselector.addPropertyChangeListener("selectedPath", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    validateAndSetDir();
                }
            });
        }
    }

    /**
     * Returns true only when the selector accepts its selection and InstallerUtil finds it
     * writable; otherwise the context keeps its previous directory, the background turns red and
     * Next is disabled.
     */
    private boolean validateAndSetDir() {
        if (directoryselector.checkSelectedFile()) {
            File file = directoryselector.getSelectedFile();
            if (InstallerUtil.checkWritable(file)) {
                ((InstallerContext) getContext()).setInstallationDirectory(file);
                directoryselector.setBackground(Color.WHITE);
                getContext().getWizardContext().setNextButtonEnabled(true);
                return true;
            }

        }
        directoryselector.setBackground(Color.RED);
        getContext().getWizardContext().setNextButtonEnabled(false);
        return false;
    }
}
