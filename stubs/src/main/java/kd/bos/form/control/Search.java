// Stand-in for the platform class of this name: a search box; Enter hands its text to the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        enterListeners.clear();
    }

    /** The user types this text and presses Enter. */
    public void search(String text) {
        putState("text", text);
        SearchEnterEvent evt = new SearchEnterEvent(this, text);
        for (SearchEnterListener l : new ArrayList<>(enterListeners)) {
            l.search(evt);
        }
    }
}
