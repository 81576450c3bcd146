// Part of the stand-in host: what a user would see and what changed, line by line, in order.
// The runner prints the lines each act adds; tests read them.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Journal {
    private static final List<String> LINES = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    /** The lines added since the given count. */
    public static synchronized List<String> since(int from) {
        return new ArrayList<>(LINES.subList(Math.min(from, LINES.size()), LINES.size()));
    }

    public static synchronized int size() {
        return LINES.size();
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
