// Stand-in for the platform class of this name: a list query found more rows than the list counts;
// a listener may give the number to show and cancel the default one.
package kd.bos.list.events;

import java.util.EventObject;

public class QueryExceedMaxCountEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private int dataCount;
    private boolean cancel;

    public QueryExceedMaxCountEvent(Object source, int dataCount) {
        super(source);
        this.dataCount = dataCount;
    }

    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
