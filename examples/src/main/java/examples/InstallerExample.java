/*
 * Makes the bean class named first on the command line and drives it through proxies of
 * install4j's context, progress, wizard, form-environment and console interfaces. Each proxy is
 * built by play and answers only the calls its lambda lists. Command-line pairs fill shared maps
 * of variables, compiler variables and bean properties, plus the installation directory, and the
 * proxies read and write these while the bean runs. run picks the calling path from the bean's
 * type and dumps the variables at the end.
 */
package examples;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.context.WizardContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.beans.actions.SystemInstallOrUninstallAction;
import com.install4j.runtime.installer.MediaPlatformType;
import com.install4j.runtime.installer.frontend.components.DirectorySelector;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.installer.helper.Script;

import com.calremex.install4j.CheckboxWithUrlTextComponent;
import com.calremex.install4j.InstallationDirectoryComponent;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Plays the part of an install4j installer, which only install4j's compiler builds:
 * it makes the bean named on the command line and calls it as the installer does.
 *
 *   InstallerExample CLASS [var:NAME=value] [compiler:NAME=value] [dir=INSTALLATION_DIR] [property=value]
 *
 * A script class is called through Script.evaluate(context, bean, extra...), an action
 * through execute(context), a form component through setContext, setFormEnvironment,
 * createCenterComponent, formWillActivate, handleConsole (answered on this terminal) and
 * checkCompleted. It runs in install4j's console mode, so messages print instead of
 * opening dialogs, and prints the result and every variable afterwards.
 */
public class InstallerExample {
    /**
     * Sorted by name, so the final dump lists variables alphabetically; it holds the values typed
     * from var: pairs and anything the bean stores through setVariable.
     */
    private final Map<String, Object> vars = new TreeMap<>();
    private final Map<String, String> compiler = new TreeMap<>();
    /**
     * Every NAME=value pair without a var: or compiler: prefix and not dir; setProperties writes
     * them to bean properties of the same name.
     */
    private final Map<String, String> properties = new HashMap<>();
    private File installationDir = new File(System.getProperty("user.dir"));
    private int percent;
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Selected at first; handed out as component 969's configuration object and printed at the end
     * if a form was used.
     */
    private final JCheckBox checkbox969 = new JCheckBox("component 969", true);
    private boolean formUsed;

    /**
     * progress and wizard are declared below and are still null while this field is set, but the
     * lambda reads them only when called, after construction. getDestinationFile resolves against
     * the current directory, so "lib/a.jar" with dir=/opt/app gives /opt/app/lib/a.jar.
     */
    private final InstallerContext context = play(InstallerContext.class, (name, a) -> {
        switch (name) {
            case "getVariable": return vars.get(a[0]);
            case "setVariable": vars.put((String) a[0], a[1]); return null;
            case "getBooleanVariable": return Boolean.TRUE.equals(vars.get(a[0])) || "true".equals(vars.get(a[0]));
            case "getCompilerVariable": return compiler.get(a[0]);
            case "getInstallationDirectory": return installationDir;
            case "setInstallationDirectory": installationDir = (File) a[0]; System.out.println("installation directory: " + a[0]); return null;
            case "getDestinationFile": return new File(installationDir, a[0].toString());
            case "getExternalFile": return new File(((File) a[0]).getPath());
            case "getProgressInterface": return this.progress;
            case "getWizardContext": return this.wizard;
            case "registerResponseFileVariable": System.out.println("response file variable: " + a[0]); return null;
            default: return NOT_PLAYED;
        }
    });

    private final ProgressInterface progress = play(ProgressInterface.class, (name, a) -> {
        if (name.equals("getPercentCompleted")) return percent;
        // The new percent is stored and then, like every other set call, printed.
        if (name.equals("setPercentCompleted")) percent = (Integer) a[0];
        return name.startsWith("set") ? printCall("progress", name, a) : NOT_PLAYED;
    });

    private final WizardContext wizard = play(WizardContext.class,
            (name, a) -> name.startsWith("set") ? printCall("wizard", name, a) : NOT_PLAYED);

    private final FormComponent component969 = play(FormComponent.class,
            (name, a) -> name.equals("getConfigurationObject") ? checkbox969 : NOT_PLAYED);

    /**
     * Only id "969" is known; replaceFormVariables returns its text unchanged, so variable
     * references stay as written.
     */
    private final FormEnvironment form = play(FormEnvironment.class, (name, a) ->
            name.equals("getFormComponentById") && "969".equals(a[0]) ? component969
            : name.equals("replaceFormVariables") ? a[0] : NOT_PLAYED);

    private final Console console = play(Console.class, (name, a) -> {
        if (name.startsWith("print")) {
            System.out.println(a.length == 0 ? "" : a[0]);
            return null;
        }
        // The second argument, if any, is the default shown in brackets, and a blank answer or end
        // of input takes it; askYesNo counts an answer starting with "y" or equal to "true" as
        // yes.
        if (name.equals("askYesNo") || name.equals("askString")) {
            String fallback = a.length > 1 ? String.valueOf(a[1]) : "";
            System.out.print(a[0] + " [" + fallback + "] ");
            String line = in.readLine();
            line = line == null || line.trim().isEmpty() ? fallback : line.trim();
            return name.equals("askString") ? line : (Object) (line.startsWith("y") || line.equals("true"));
        }
        return NOT_PLAYED;
    });

    public static void main(String[] args) throws Exception {
        new InstallerExample().run(args);
    }

    private void run(String[] args) throws Exception {
        // Console mode and the media platform are set before any bean is made, so the bean sees
        // them from its first call.
        InstallerUtil.setConsole(true);
        mediaBuiltFor(MediaPlatformType.getCurrent());
        // args[0] is the class; every later argument must contain '=', or substring throws. For
        // example, var:count=3 stores Integer 3, and compiler:x=y stores a compiler variable.
        for (String arg : Arrays.copyOfRange(args, 1, args.length)) {
            int eq = arg.indexOf('=');
            String key = arg.substring(0, eq), value = arg.substring(eq + 1);
            if (key.startsWith("var:")) {
                vars.put(key.substring(4), typed(value));
            } else if (key.startsWith("compiler:")) {
                compiler.put(key.substring(9), value);
            } else if (key.equals("dir")) {
                installationDir = new File(value);
            } else {
                properties.put(key, value);
            }
        }

        // The class needs an accessible no-argument constructor. Scripts get no command-line
        // properties, and a bean that is neither a Script nor a FormComponent must be a
        // SystemInstallOrUninstallAction, or the cast fails.
        Object bean = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (bean instanceof Script) {
            runScript((Script) bean);
        } else if (bean instanceof FormComponent) {
            setProperties(bean);
            startForm((FormComponent) bean);
            finishForm((FormComponent) bean);
        } else {
            setProperties(bean);
            System.out.println("execute: " + ((SystemInstallOrUninstallAction) bean).execute(context));
        }
        vars.forEach((name, value) -> System.out.println("variable " + name + " = " + shown(value)));
        if (formUsed) {
            System.out.println("component 969: " + shown(checkbox969));
        }
    }

    /** Hands the script what its eval takes: the screen, action or form component with its environment and checkbox. */
    private void runScript(Script script) throws Exception {
        // Takes the first declared method named eval and skips its first parameter, the context.
        // For eval(context, FormComponent, FormEnvironment, JCheckBox), one component is made and
        // started and passed as the bean, followed by the form and that component's checkbox. eval
        // needs at least one parameter after the context.
        Method eval = Arrays.stream(script.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals("eval")).findFirst().get();
        Class<?>[] types = eval.getParameterTypes();
        CheckboxWithUrlTextComponent component = null;
        Object[] beans = new Object[types.length - 1];
        for (int i = 1; i < types.length; i++) {
            if (types[i] == FormComponent.class || types[i] == JCheckBox.class) {
                if (component == null) {
                    component = new CheckboxWithUrlTextComponent();
                    setProperties(component);
                    startForm(component);
                }
                beans[i - 1] = types[i] == JCheckBox.class ? component.getConfigurationObject() : component;
            } else if (types[i] == FormEnvironment.class) {
                formUsed = true;
                beans[i - 1] = form;
            } else {
                beans[i - 1] = play(types[i], (name, a) -> NOT_PLAYED);
            }
        }
        Object result = script.evaluate(context, (com.install4j.api.beans.Bean) beans[0], Arrays.copyOfRange(beans, 1, beans.length));
        System.out.println("result: " + result);
        // The console step and checkCompleted run after evaluation, on the same component the
        // script saw.
        if (component != null) {
            finishForm(component);
        }
    }

    /**
     * The context and environment are set before the center component is built and the form is
     * activated.
     */
    private void startForm(FormComponent component) {
        formUsed = true;
        component.setContext(context);
        component.setFormEnvironment(form);
        component.createCenterComponent();
        component.formWillActivate();
    }

    private void finishForm(FormComponent component) throws Exception {
        DirectorySelector selector = null;
        // The configuration object must be a JTextField inside a DirectorySelector, whose internal
        // validator is replaced with one that returns its input as is.
        if (component instanceof InstallationDirectoryComponent) {
            // install4j's own check against the compiled installer's config has no installer to read here
            selector = (DirectorySelector) SwingUtilities.getAncestorOfClass(
                    DirectorySelector.class, (JTextField) component.getConfigurationObject());
            selector.setInternalValidator(selected -> selected);
        }
        component.handleConsole(console);
        // JComponent fires a boolean change only when the old and new values differ, hence false
        // and then true.
        if (selector != null) {
            // the answer reaches the selector as a directory picked in its browse dialog does
            selector.firePropertyChange(DirectorySelector.PROPERTY_SELECTED_PATH, false, true);
        }
        System.out.println("checkCompleted: " + component.checkCompleted() + ", visible: " + component.isVisible());
    }

    /** Sets the bean properties given on the command line, as install4j sets them from its project. */
    private void setProperties(Object bean) throws Exception {
        // A property is written only if it has a setter and a value was given. A String stays as
        // is, a boolean is true only for "true" in any case, and any other type needs a public
        // String constructor, so an int property throws NoSuchMethodException.
        for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
            String value = properties.get(property.getName());
            if (value != null && property.getWriteMethod() != null) {
                Class<?> type = property.getPropertyType();
                Object typed = type == String.class ? value
                        : type == boolean.class ? (Object) Boolean.valueOf(value)
                        : type.getConstructor(String.class).newInstance(value);   // File, ExternalFile
                property.getWriteMethod().invoke(bean, typed);
            }
        }
    }

    /** The platform the installer's media was built for, which install4j's compiler writes to i4jparams.conf. */
    private static void mediaBuiltFor(MediaPlatformType platform) throws Exception {
        // state is a static field, hence get(null); if it or mediaPlatformType is absent,
        // getDeclaredField throws NoSuchFieldException before any bean is made.
        Field field = InstallerUtil.class.getDeclaredField("state");
        field.setAccessible(true);
        Object state = field.get(null);
        Field media = state.getClass().getDeclaredField("mediaPlatformType");
        media.setAccessible(true);
        media.set(state, platform);
    }

    /**
     * An exact "true" or "false" becomes a Boolean and "42" an Integer, while "TRUE", "4.2" or
     * "abc" stay Strings.
     */
    private static Object typed(String value) {
        if (value.equals("true") || value.equals("false")) {
            return Boolean.valueOf(value);
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static String shown(Object value) {
        if (value instanceof JCheckBox) {
            JCheckBox box = (JCheckBox) value;
            return "checkbox selected=" + box.isSelected() + " enabled=" + box.isEnabled();
        }
        return String.valueOf(value);
    }

    private static Object printCall(String who, String name, Object[] a) {
        System.out.println(who + ": " + name + Arrays.toString(a));
        return null;
    }

    /**
     * A distinct marker, so a handler can still return null as a real answer.
     */
    private static final Object NOT_PLAYED = new Object();

    private interface Calls {
        /**
         * May throw checked exceptions such as the IOException of readLine; the proxy passes them
         * on, wrapped in UndeclaredThrowableException where the interface method does not declare
         * them.
         */
        Object call(String name, Object[] args) throws Exception;
    }

    /** An implementation of an install4j interface that answers the calls given and leaves the rest at their defaults. */
    @SuppressWarnings("unchecked")
    private static <T> T play(Class<T> type, Calls calls) {
        // Proxies get a null args array for no-argument methods, hence the empty array. Object's
        // methods give identity equality and hash, and the interface's simple name as toString.
        InvocationHandler handler = (proxy, method, args) -> {
            Object[] a = args == null ? new Object[0] : args;
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == a[0]
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object result = calls.call(method.getName(), a);
            if (result != NOT_PLAYED) {
                return result;
            }
            // Unplayed calls return false for boolean, zero of the type for other primitives (read
            // from a fresh one-element array), and null for void and references.
            Class<?> r = method.getReturnType();
            return r == boolean.class ? false : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
        };
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }
}
