/*
 * Runs SolvaNix as a separate JVM inside a temporary directory and checks that it merges the
 * directory's scripts into deploy.js in plain String name order. Per the assertions, UrlParser.js,
 * a stale deploy.js, files under .git and non-.js files must not appear. It also checks the exit
 * code, the printed real paths and the file's header and ending.
 */
package solvanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SolvaNixTest {
    @TempDir
    Path dir;

    void write(String name, String text) throws Exception {
        // Creating parent directories lets names such as sub/c.js and .git/hook.js be written.
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    void mergesScriptsInNameOrderIntoDeployJs() throws Exception {
        // Name order in plain String order; written in reverse so the file system's order is unlikely to match.
        String[] merged = {"B.js", "a.js", "d.js", "f.js", "h.js", "sub/c.js", "x.js", "y.js"};
        for (int i = merged.length - 1; i >= 0; i--)
            write(merged[i], "// " + merged[i] + " 1\n// " + merged[i] + " 2\n");
        write("UrlParser.js", "skipped parser\n");
        write("deploy.js", "skipped stale\n");
        write(".git/hook.js", "skipped git\n");
        write("notes.txt", "skipped text\n");

        // Locates the compiled SolvaNix classes so the child JVM can use them as its classpath.
        String classes = new File(SolvaNix.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "solvanix.SolvaNix")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String printed = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), printed);

        String out = Files.readString(dir.resolve("deploy.js")), nl = System.lineSeparator(), paths = "";
        assertTrue(out.startsWith("// ==UserScript==\n"), out);
        // Each expected line must appear after the previous match, starting past this header.
        // "B.js" precedes "a.js" because 'B' (66) sorts before 'a' (97).
        int from = out.indexOf("function beforeConnect(){");
        // Real path resolves symlinks in the temporary directory, matching the paths SolvaNix
        // prints.
        Path real = dir.toRealPath();
        for (String name : merged) {
            paths += real.resolve(name) + nl;
            for (String line : new String[] {"// " + name + " 1" + nl, "// " + name + " 2" + nl}) {
                int next = out.indexOf(line, from);
                assertTrue(next > from, line + " out of order in\n" + out);
                from = next;
            }
        }
        assertEquals(paths, printed);
        assertFalse(out.contains("skipped"), out);
        assertTrue(out.endsWith(nl + "beforeConnect();\nafterConnect();"), out);
    }
}
