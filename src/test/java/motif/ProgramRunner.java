package motif;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts a program of package motif in its own JVM, with the README's class path, on files
 * written to a temporary folder.
 */
public class ProgramRunner {
    public final File dir;
    public String err; // what the last run printed on stderr
    public int status; // the last run's exit status

    public ProgramRunner() throws IOException {
        // Each runner gets its own folder, so files of different tests never meet. The folder is
        // not removed.
        dir = Files.createTempDirectory("motif").toFile();
    }

    // writes the lines to a file of the folder and returns its path
    public String file(String name, String... lines) throws IOException {
        File f = new File(dir, name);
        // Lines are joined with \n and end with one; UTF-8.
        Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    public String path(String name) {
        return new File(dir, name).getPath();
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    // runs motif.program with args and returns what it printed on stdout
    public String run(String program, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp",
                "target/classes" + File.pathSeparator + "target/lib/*", "motif." + program));
        cmd.addAll(Arrays.asList(args));
        // Each run overwrites these two files, so test inputs must not use the names stdout.txt or
        // stderr.txt. Files also keep a full pipe from blocking the child.
        File out = new File(dir, "stdout.txt");
        File errFile = new File(dir, "stderr.txt");
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(errFile).start();
        // A program still running after 120 seconds is killed and the test fails.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError(program + " did not end");
        }
        // status and err change only after a run that ended.
        status = p.exitValue();
        err = read("stderr.txt");
        return read("stdout.txt");
    }
}
