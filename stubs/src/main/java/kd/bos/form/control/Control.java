// Stand-in for the platform class of this name: a control of a form, found by key. Its visible
// state lives in the view, so every lookup of the same key sees the same state.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private String key;
    private IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A new request: the listeners the plug-ins of the last one registered are gone. */
    public void clearListeners() {
        clickListeners.clear();
    }

    /** The user clicks this control: beforeClick, then click, on each listener. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : new ArrayList<>(clickListeners)) {
                l.click(new EventObject(this));
            }
        }
    }

    /** Records a state of this control in its view, where the runner shows it. */
    protected void putState(String name, Object value) {
        ((kd.bos.mvc.form.FormView) view).putControlState(key, name, value);
    }

    protected Object getState(String name) {
        return ((kd.bos.mvc.form.FormView) view).getControlState(key, name);
    }

    /** Adds a tip to the control; the view keeps the tips it shows. */
    public void addTips(Tips tips) {
        @SuppressWarnings("unchecked")
        List<Object> shown = getState("tips") == null ? new ArrayList<>() : new ArrayList<>((List<Object>) getState("tips"));
        shown.add(tips.toMap());
        putState("tips", shown);
    }
}
