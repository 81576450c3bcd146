// Stand-in for the platform's HR class of this name: the data provider of HR base-data lists; it
// reads pages as its base does.
package kd.hr.hbp.formplugin.web;

import kd.bos.mvc.list.ListDataProvider;

public class HRExactMatchBasedataListDataProvider extends ListDataProvider {
}
