// Stand-in for the platform enum of this name: whether users may sort a list field, and how.
package kd.bos.entity.filter;

public enum SortType {
    ASC, NotOrder
}
