// Stand-in for the platform class of this name: a panel that holds other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        putState("collapse", collapse);
    }
}
