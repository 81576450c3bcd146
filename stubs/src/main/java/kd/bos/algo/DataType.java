// Stand-in for the platform class of this name: the kind of a DataSet column.
package kd.bos.algo;

public enum DataType {
    StringType, LongType
}
