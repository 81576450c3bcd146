// Stand-in for the platform class of this name: a designed entry grid.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp {
}
