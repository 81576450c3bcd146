// Stand-in for the platform interface of this name: hears list queries that found more rows than
// the list counts.
package kd.bos.list.events;

public interface QueryExceedMaxCountListener {
    void queryExceedMaxCount(QueryExceedMaxCountEvent evt);
}
