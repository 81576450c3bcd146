// Part of the stand-in host: a reference to a stored row, read from the store when first used.
package kd.bos.host;

public final class Ref {
    final String entity;
    final Object id;

    public Ref(String entity, Object id) {
        this.entity = entity;
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    @Override
    public String toString() {
        return entity + "#" + id;
    }
}
