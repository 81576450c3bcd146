// Stand-in for the platform's HR class of this name: the base of HR mobile list plug-ins; it keeps
// the list behaviour of its base (the search box reaches mobileSearchTextChange).
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseMobList extends AbstractListPlugin {
}
