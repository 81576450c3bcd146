// Stand-in for the platform class of this name: a toolbar whose item clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        itemClickListeners.clear();
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }
}
