// Stand-in for the platform class of this name: entity types, read from the metadata files.
package kd.bos.entity;

import kd.bos.host.Meta;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        return Meta.entityType(entityId);
    }
}
