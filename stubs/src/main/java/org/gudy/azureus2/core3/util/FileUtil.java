/* Stand-in for the Vuze client (the maker's, not used here): file helpers: bencoded maps written so that a crash
 * leaves the previous copy (.bak) to read, and the application directory. */
package org.gudy.azureus2.core3.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class FileUtil {
    /** The map in the file, else in its backup, else an empty map. */
    public static Map readResilientFile(File file) {
        for (File f : new File[] { file, new File(file.getPath() + ".bak") }) {
            try {
                if (f.exists()) {
                    return BDecoder.decode(Files.readAllBytes(f.toPath()));
                }
            } catch (IOException e) {
                Debug.out("can't read " + f + ": " + e);
            }
        }
        return new HashMap();
    }

    public static void writeResilientFile(File file, Map map) {
        try {
            File saving = new File(file.getPath() + ".saving");
            Files.write(saving.toPath(), BEncoder.encode(map));
            if (file.exists()) {
                Files.move(file.toPath(), new File(file.getPath() + ".bak").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(saving.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Debug.out(e);
        }
    }

    public static File getApplicationFile(String name) {
        return new File(SystemProperties.getApplicationPath(), name);
    }

    public static boolean canReallyWriteToAppDirectory() {
        try {
            Files.delete(Files.createTempFile(new File(SystemProperties.getApplicationPath()).toPath(), "write", ".tmp"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean writeStringAsFile(File file, String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] readInputStreamAsByteArray(InputStream is) throws IOException {
        return is.readAllBytes();
    }
}
