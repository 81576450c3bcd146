// Stand-in for the platform enum of this name: the kind of a metadata record.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
