/*
 * Stands in for libsuperuser with one interactive shell, whose opening is checked by an echoed
 * marker, and a one-off runner that starts a new sh for each command.
 */
package eu.chainfire.libsuperuser;

import android.os.Handler;
import android.os.Looper;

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
 * Replacement for the root shell library (libsuperuser), with only the members FloatingService
 * calls: a builder of interactive shells, the interactive shell, its open listener, and a
 * one-off command runner.
 */
public class Shell {

    /**
     * Told how opening an interactive shell went. code is 0 when the shell answered, -1 when it
     * did not answer in time, -3 when it ended before answering, -4 when it could not be started;
     * exitCode is the status the shell reported (-1 without one); output holds what it printed
     * before answering.
     */
    public interface OnCommandResultListener {
        /**
         * In libsuperuser the first argument is the command code and the second the result code,
         * with -2 for a shell that died and -3 for one that failed to start; here the outcome
         * comes first, -3 means ended and -4 means never started.
         */
        void onCommandResult(int code, int exitCode, List<String> output);
    }

    /** Builds an interactive shell. */
    public static class Builder {
        private String shell = "sh";
        private boolean wantStderr;
        private int watchdogTimeout;

        /** Runs the shell through su. */
        public Builder useSU() {
            shell = "su";
            return this;
        }

        /** Whether the shell's error output is read with its output. */
        public Builder setWantSTDERR(boolean wantStderr) {
            this.wantStderr = wantStderr;
            return this;
        }

        /** How long the shell may take to answer when it opens; 0 waits for ever. */
        public Builder setWatchdogTimeout(int watchdogTimeout) {
            this.watchdogTimeout = watchdogTimeout;
            return this;
        }

        /** The replacement logs nothing, so there is nothing to cut down. */
        public Builder setMinimalLogging(boolean minimalLogging) {
            return this;
        }

        /**
         * Starts the shell; the listener is told how the opening went, on the calling thread's
         * looper when it has one.
         */
        public Interactive open(OnCommandResultListener listener) {
            Looper looper = Looper.myLooper();
            Handler handler = looper != null ? new Handler(looper) : null;
            return new Interactive(shell, wantStderr, watchdogTimeout, listener, handler);
        }
    }

    /** One shell process that runs each command written to it, in order. */
    public static class Interactive {
        private OutputStream stdin;
        private final AtomicBoolean reported = new AtomicBoolean();

        Interactive(String shell, boolean wantStderr, int timeoutSeconds, final OnCommandResultListener listener, final Handler handler) {
            final Process process;
            try {
                ProcessBuilder builder = new ProcessBuilder(shell).redirectErrorStream(wantStderr);
                if (!wantStderr) builder.redirectError(ProcessBuilder.Redirect.DISCARD);
                process = builder.start();
            } catch (IOException ex) {
                report(listener, handler, -4, -1, null);
                return;
            }
            stdin = process.getOutputStream();
            final String marker = "opened-" + UUID.randomUUID();
            // The shell answers the open check by printing the marker and its last exit status.
            addCommand("echo " + marker + " $?");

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

            // Only the opening is timed here, while the libsuperuser watchdog also ends the shell
            // when a later command takes too long.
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
        public void addCommand(String command) {
            // Writes straight to the shell, where libsuperuser queues commands and reports each
            // one's output.
            if (stdin == null) return;
            try {
                stdin.write((command + "\n").getBytes("UTF-8"));
                stdin.flush();
            } catch (IOException ignored) {
            }
        }

        /** Closes the shell's input; the shell ends once it has run what it was given. */
        public void close() {
            // Returns at once, while the libsuperuser close waits for queued commands to finish.
            if (stdin == null) return;
            try {
                stdin.close();
            } catch (IOException ignored) {
            }
            stdin = null;
        }

        /** Tells the listener once, with the first outcome. */
        private void report(final OnCommandResultListener listener, Handler handler, final int code, final int exitCode, final List<String> output) {
            if (!reported.compareAndSet(false, true)) return;
            Runnable tell = new Runnable() {
                @Override
                public void run() {
                    listener.onCommandResult(code, exitCode, output);
                }
            };
            if (handler != null) handler.post(tell);
            else tell.run();
        }
    }

    /** Runs single commands in a new plain shell. */
    public static class SH {
        private SH() {}

        /** Runs one command in a new shell and returns its output lines, or null when it fails. */
        public static List<String> run(String command) {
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
}
