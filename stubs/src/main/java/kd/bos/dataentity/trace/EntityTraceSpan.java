// Stand-in for the platform class of this name: a trace span; it measures the time until closed.
package kd.bos.dataentity.trace;

public class EntityTraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final long start = System.nanoTime();
    private long elapsedNanos = -1L;

    EntityTraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override
    public void close() {
        if (elapsedNanos < 0L) {
            elapsedNanos = System.nanoTime() - start;
        }
    }

    @Override
    public String toString() {
        return type + ":" + name + (elapsedNanos < 0L ? " open" : " " + elapsedNanos / 1_000_000L + "ms");
    }
}
