// Stand-in for the platform class of this name: the search text of a mobile list changed; a
// plug-in may cancel the list's own search.
package kd.bos.form.control.events;

import java.util.EventObject;

public class MobileSearchTextChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;
    private boolean cancel;

    public MobileSearchTextChangeEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
