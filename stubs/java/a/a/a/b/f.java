package a.a.a.b;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for a root shell library's one-off runner (shrunk name f).
 */
public class f {
    private f() {}

    /** Runs one command in a new shell and returns its output lines, or null when it fails. */
    public static List<String> a(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            List<String> output = new ArrayList<>();
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = lines.readLine()) != null) output.add(line);
            }
            return process.waitFor() == 0 ? output : null;
        } catch (IOException | InterruptedException ex) {
            return null;
        }
    }
}
