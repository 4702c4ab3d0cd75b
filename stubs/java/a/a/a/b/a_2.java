package a.a.a.b;

import android.os.Handler;
import android.os.Looper;

/**
 * Replacement for a root shell library's builder of interactive shells (shrunk name a_2).
 */
public class a_2 {
    private String shell = "sh";
    private boolean mergeErrors;
    private int timeoutSeconds;
    private boolean reportOnLooper;

    /** Runs the shell through su. */
    public a_2 a() {
        shell = "su";
        return this;
    }

    /** Whether the shell's error output is read with its output. */
    public a_2 a(boolean mergeErrors) {
        this.mergeErrors = mergeErrors;
        return this;
    }

    /** How long the shell may take to answer when it opens; 0 waits for ever. */
    public a_2 a(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    /** Whether the listener is told on the calling thread's looper rather than the reader's. */
    public a_2 b(boolean reportOnLooper) {
        this.reportOnLooper = reportOnLooper;
        return this;
    }

    /** Starts the shell; the listener is told how the opening went. */
    public c a(e listener) {
        Looper looper = Looper.myLooper();
        Handler handler = reportOnLooper && looper != null ? new Handler(looper) : null;
        return new c(shell, mergeErrors, timeoutSeconds, listener, handler);
    }
}
