// Stand-in for the platform class of this name: reads designed metadata. Forms are read from the
// metadata files (kd.bos.host.Meta), whose ids are their numbers.
package kd.bos.metadata.dao;

import kd.bos.host.Meta;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the metadata with this number, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Meta.exists(number) ? number : null;
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        if (id == null || !Meta.exists(id)) {
            throw new IllegalArgumentException("no metadata " + id);
        }
        return new FormMetadata(id);
    }
}
