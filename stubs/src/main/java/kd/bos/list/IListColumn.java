// Stand-in for the platform interface of this name: a column of a list.
package kd.bos.list;

public interface IListColumn {
    String getKey();

    String getListFieldKey();
}
