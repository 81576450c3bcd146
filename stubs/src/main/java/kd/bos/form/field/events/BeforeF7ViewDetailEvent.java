// Stand-in for the platform class of this name: raised before the record of a reference field opens
// for viewing; cancelling keeps the default view from opening.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BeforeF7ViewDetailEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int rowKey;
    private final Object pkId;
    private boolean cancel;

    public BeforeF7ViewDetailEvent(Object source, int rowKey, Object pkId) {
        super(source);
        this.rowKey = rowKey;
        this.pkId = pkId;
    }

    public int getRowKey() {
        return rowKey;
    }

    public Object getPkId() {
        return pkId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
