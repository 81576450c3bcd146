// Stand-in for the platform interface of this name: anything that has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
