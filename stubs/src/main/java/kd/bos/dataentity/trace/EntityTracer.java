// Stand-in for the platform class of this name: opens a trace span around a piece of work.
package kd.bos.dataentity.trace;

public final class EntityTracer {
    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name) {
        return new EntityTraceSpan(type, name);
    }
}
