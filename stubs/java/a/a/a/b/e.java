package a.a.a.b;

import java.util.List;

/**
 * Replacement for a root shell library's listener (shrunk name e): told how opening an
 * interactive shell went. code is 0 when the shell answered, -1 when it did not answer in time,
 * -3 when it ended before answering, -4 when it could not be started; exitCode is the status the
 * shell reported (-1 without one); output holds what it printed before answering.
 */
public interface e {
    void a(int code, int exitCode, List<String> output);
}
