/*
 * Builds the mocked InstallerContext that the other tests share, backed by two plain maps.
 * Variable and compiler-variable calls read and write these maps, so a test can seed values before
 * a call and inspect them afterwards. The constructor first puts install4j into console mode and
 * records the current platform as the installer's media platform, then adds the stubs. script()
 * runs a compiled script class against this context.
 */
package com.calremex.install4j;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.install4j.api.beans.Bean;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.WizardContext;
import com.install4j.runtime.installer.MediaPlatformType;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** The context install4j hands in, as a mock over maps of variables and compiler variables. */
class Install4jMocks {
    /**
     * Installer variables: setVariable puts into this map and getVariable reads from it, giving
     * null for names never set.
     */
    final Map<String, Object> vars = new HashMap<>();
    /**
     * Compiler variables, which the context only reads; tests put values here directly.
     */
    final Map<String, String> compiler = new HashMap<>();
    final WizardContext wizard = mock(WizardContext.class);
    final InstallerContext context = mock(InstallerContext.class);

    Install4jMocks() {
        InstallerUtil.setConsole(true);
        // Must run before any script checks the media platform, because the internal state holds
        // no value until something sets it.
        installerMediaFor(MediaPlatformType.getCurrent());
        when(context.getVariable(anyString())).thenAnswer(i -> vars.get(i.getArgument(0)));
        doAnswer(i -> vars.put(i.getArgument(0), i.getArgument(1))).when(context).setVariable(anyString(), any());
        // Reads true only for a stored Boolean.TRUE; a missing name, the string "true", or any
        // other value reads as false.
        when(context.getBooleanVariable(anyString())).thenAnswer(i -> Boolean.TRUE.equals(vars.get(i.getArgument(0))));
        when(context.getCompilerVariable(anyString())).thenAnswer(i -> compiler.get(i.getArgument(0)));
        when(context.getWizardContext()).thenReturn(wizard);
    }

    /** The platform an installer's media was built for, which its compiler writes to i4jparams.conf. */
    private static void installerMediaFor(MediaPlatformType platform) {
        try {
            // Reaches InstallerUtil's private static state object, and then its mediaPlatformType
            // field, by reflection. If either field is absent, the constructor fails with
            // IllegalStateException.
            Field field = InstallerUtil.class.getDeclaredField("state");
            field.setAccessible(true);
            Object state = field.get(null);
            Field media = state.getClass().getDeclaredField("mediaPlatformType");
            media.setAccessible(true);
            media.set(state, platform);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a compiled script class as install4j does: by name, through Script.evaluate. */
    Object script(int number, Bean bean, Object... extra) throws Exception {
        // Loads the class I4jScript_Internal_ plus the number from the default package, creates it
        // with its no-argument constructor, and hands the extra arguments to evaluate unchanged.
        Script script = (Script) Class.forName("I4jScript_Internal_" + number).getDeclaredConstructor().newInstance();
        return script.evaluate(context, bean, extra);
    }
}
