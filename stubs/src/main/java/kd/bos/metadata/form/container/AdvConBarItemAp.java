// Stand-in for the platform class of this name: a designed button of an advanced panel's toolbar.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class AdvConBarItemAp extends ControlAp {
}
