// Stand-in for the platform class of this name: finds, for each base data id, a stored row of
// any entity whose reference field (on the header, in an entry or multi-select) points at it.
// Entities are those with a metadata file; the store keeps no drafts apart, so every stored row
// counts whether or not drafts are asked for.
package kd.bos.basedataref;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataCheckRefrence {
    /** The store keeps no drafts apart, so this changes nothing. */
    public void setDraftValidReference(boolean draftValidReference) {
    }

    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType baseType, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> found = new LinkedHashMap<>();
        for (String entity : entities()) {
            DynamicObjectType type;
            try {
                type = Meta.entityType(entity);
            } catch (RuntimeException e) {
                continue;
            }
            if (!entity.equals(type.getName())) {
                continue;
            }
            for (String path : refPaths(type, baseType.getName(), "")) {
                for (Object id : ids) {
                    if (found.containsKey(id)) {
                        continue;
                    }
                    List<DynamicObject> rows = Store.current().load(entity, new QFilter[]{new QFilter(path, "=", id)}, null, 1);
                    if (!rows.isEmpty()) {
                        found.put(id, new BaseDataCheckRefrenceResult(entity, rows.get(0).getPkValue()));
                    }
                }
            }
        }
        return found;
    }

    private static List<String> refPaths(DynamicObjectType type, String baseEntity, String prefix) {
        List<String> paths = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                paths.addAll(refPaths(((EntryProp) p).getDynamicCollectionItemPropertyType(), baseEntity, prefix + p.getName() + "."));
            } else if ((p instanceof BasedataProp && baseEntity.equals(((BasedataProp) p).getBaseEntityId()))
                    || (p instanceof MulBasedataProp && baseEntity.equals(((MulBasedataProp) p).getBaseEntityId()))) {
                paths.add(prefix + p.getName());
            }
        }
        return paths;
    }

    /** The ids of the metadata files on the class path. */
    private static TreeSet<String> entities() {
        TreeSet<String> ids = new TreeSet<>();
        try {
            java.util.Enumeration<URL> dirs = BaseDataCheckRefrence.class.getClassLoader().getResources("meta");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                File[] files = "file".equals(dir.getProtocol()) ? new File(dir.toURI()).listFiles() : null;
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".json")) {
                        ids.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (java.io.IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot list the metadata files", e);
        }
        return ids;
    }
}
