// Stand-in for the platform's HR class of this name: the base of HR list plug-ins; it keeps the
// list behaviour of its base.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
