// Stand-in for the platform's HR class of this name: the base of HR base-data list plug-ins; it
// keeps the list behaviour of its base.
package kd.hr.hbp.formplugin.web.template;

import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRBasedataList extends HRDataBaseList {
}
