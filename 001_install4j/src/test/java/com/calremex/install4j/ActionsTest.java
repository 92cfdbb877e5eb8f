/*
 * Tests each custom install4j action by setting its bean properties and calling execute with the
 * mocked context from Install4jMocks. Each test then checks the boolean result and the variables
 * the action wrote. External files resolve through a stubbed getExternalFile. Executables are
 * small shell scripts written into a temporary folder, so the tests need a Unix shell, and the
 * scripts record how they were run so the test can compare.
 */
package com.calremex.install4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.install4j.api.beans.ExternalFile;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The custom actions, with their properties set and execute(context) called. */
public class ActionsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Install4jMocks i4j = new Install4jMocks();

    /**
     * Writes a #!/bin/sh script and marks it executable. The assertion stops the test at once if
     * the file system refuses the execute bit, because a script that cannot run would otherwise
     * make the action fail for an unrelated reason.
     */
    private File script(File dir, String name, String body) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
        assertTrue(file.setExecutable(true));
        return file;
    }

    /**
     * Wraps a file in an ExternalFile named after it. It stubs the context so that resolving
     * exactly that ExternalFile, with false as the second argument, returns the real file. Each
     * call adds its own stub, so earlier names keep resolving.
     */
    private ExternalFile external(File file) {
        ExternalFile ext = new ExternalFile(file.getName());
        when(i4j.context.getExternalFile(eq(ext), eq(false))).thenReturn(file);
        return ext;
    }

    @Test
    public void loadExternalFileStoresItsPath() throws Exception {
        File logo = tmp.newFile("vuze_logo.png");
        LoadExternalFileAction action = new LoadExternalFileAction();
        action.setExternalFile(external(logo));
        action.setVariableName("EXTF_vuze_logo.png");

        assertTrue(action.execute(i4j.context));
        assertEquals(logo, i4j.vars.get("EXTF_vuze_logo.png"));

        // The name now resolves to a file that does not exist, so execute must return false
        // instead of storing a path.
        action.setExternalFile(external(new File(tmp.getRoot(), "missing.png")));
        assertFalse(action.execute(i4j.context));
    }

    @Test
    public void silentExecutableRunsInItsFolderAndStoresTheExitValue() throws Exception {
        // The script exits with 99 unless it was started in its own folder; otherwise it exits
        // with the sum of its two arguments. The parameters "3 4" therefore give exit value 7,
        // stored under RC.
        File checker = script(tmp.getRoot(), "checker.sh", "[ \"$(pwd)\" = \"$(dirname \"$0\")\" ] || exit 99\nexit $(($1 + $2))");
        SilentExecutableAction action = new SilentExecutableAction();
        action.setExecutableFile(external(checker));
        action.setParameters("3 4");
        action.setExitValueKey("RC");

        assertTrue(action.execute(i4j.context));
        assertEquals(7, i4j.vars.get("RC"));

        File echo = script(tmp.getRoot(), "echo.sh", "printf '[%s]' \"$@\" > args.txt");
        action.setExecutableFile(external(echo));
        // Leading and doubled spaces are dropped and the quoted path keeps its inner space, so the
        // script receives exactly three arguments.
        action.setParameters(" -dir  \"/opt/Vuze 5\" -q");
        assertTrue(action.execute(i4j.context));
        assertEquals("[-dir][/opt/Vuze 5][-q]", new String(Files.readAllBytes(new File(tmp.getRoot(), "args.txt").toPath())));
    }

    @Test
    public void runDll32IsCalledWithTheDllMethodAndParameterFile() throws Exception {
        File system32 = tmp.newFolder("system32");
        File out = new File(tmp.getRoot(), "args.txt");
        // A script named RunDll32.exe sits in a temporary system32 folder that sys.system32Dir
        // points to, and it writes its arguments to args.txt.
        script(system32, "RunDll32.exe", "echo \"$@\" > " + out);
        i4j.vars.put("sys.system32Dir", system32.getPath());
        File dll = tmp.newFile("toolbar.dll");
        File params = tmp.newFile("toolbar.ini");
        when(i4j.context.getDestinationFile(params)).thenReturn(params);

        RunDLL32Action action = new RunDLL32Action();
        action.setDLLFile(external(dll));
        action.setDLLMethod("Install");
        action.setParameterFile(params);

        assertTrue(action.execute(i4j.context));
        // The output file may appear only after execute has returned, so the test polls for it for
        // up to 50 × 100 ms, which is 5 seconds.
        for (int i = 0; i < 50 && !out.exists(); i++) {
            Thread.sleep(100);
        }
        // The expected arguments are the quoted canonical DLL path, a comma, the method name, then
        // the quoted canonical parameter file path.
        assertEquals("\"" + dll.getCanonicalPath() + "\",Install \"" + params.getCanonicalPath() + "\"\n",
                new String(Files.readAllBytes(out.toPath())));

        // With sys.system32Dir pointing at a folder that holds no RunDll32.exe, execute returns
        // false.
        i4j.vars.put("sys.system32Dir", tmp.getRoot().getPath());
        assertFalse("no RunDll32.exe there", action.execute(i4j.context));
    }

    @Test
    public void fileAssociationIsWindowsOnly() throws Exception {
        FileAssociationAction action = new FileAssociationAction();
        action.setExtension("torrent");
        // Only the true result is checked here, with just the extension set.
        assertTrue(action.execute(i4j.context));
    }
}
