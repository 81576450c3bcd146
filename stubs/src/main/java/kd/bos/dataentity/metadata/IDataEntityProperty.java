// Stand-in for the platform interface of this name: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();

    IDataEntityType getParent();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    /** The position of this property among its type's properties. */
    int getOrdinal();

    default String getAlias() {
        return getName();
    }
}
