package a.a.a.b;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Replacement for a root shell library's interactive shell (shrunk name c): one shell process
 * that runs each command written to it, in order.
 */
public class c {
    private OutputStream stdin;
    private final AtomicBoolean reported = new AtomicBoolean();

    c(String shell, boolean mergeErrors, int timeoutSeconds, final e listener, final Handler handler) {
        final Process process;
        try {
            ProcessBuilder builder = new ProcessBuilder(shell).redirectErrorStream(mergeErrors);
            if (!mergeErrors) builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            process = builder.start();
        } catch (IOException ex) {
            report(listener, handler, -4, -1, null);
            return;
        }
        stdin = process.getOutputStream();
        final String marker = "opened-" + UUID.randomUUID();
        // The shell answers the open check by printing the marker and its last exit status.
        a("echo " + marker + " $?");

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> output = new ArrayList<>();
                try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = lines.readLine()) != null) {
                        if (line.startsWith(marker)) {
                            report(listener, handler, 0, Integer.parseInt(line.substring(marker.length()).trim()), output);
                        } else if (!reported.get()) {
                            output.add(line);
                        }
                    }
                } catch (IOException ignored) {
                }
                report(listener, handler, -3, -1, output);
            }
        });
        reader.setDaemon(true);
        reader.start();

        if (timeoutSeconds > 0) {
            final Timer watchdog = new Timer(true);
            watchdog.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Its one task done, the watchdog's thread ends.
                    watchdog.cancel();
                    report(listener, handler, -1, -1, null);
                }
            }, timeoutSeconds * 1000L);
        }
    }

    /** Writes one command to the shell; it is dropped when the shell is gone. */
    public void a(String command) {
        if (stdin == null) return;
        try {
            stdin.write((command + "\n").getBytes("UTF-8"));
            stdin.flush();
        } catch (IOException ignored) {
        }
    }

    /** Closes the shell's input; the shell ends once it has run what it was given. */
    public void close() {
        if (stdin == null) return;
        try {
            stdin.close();
        } catch (IOException ignored) {
        }
        stdin = null;
    }

    /** Tells the listener once, with the first outcome. */
    private void report(final e listener, Handler handler, final int code, final int exitCode, final List<String> output) {
        if (!reported.compareAndSet(false, true)) return;
        Runnable tell = new Runnable() {
            @Override
            public void run() {
                listener.a(code, exitCode, output);
            }
        };
        if (handler != null) handler.post(tell);
        else tell.run();
    }
}
