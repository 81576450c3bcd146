// Stand-in for the platform interface of this name: queries one entity's table.
package kd.hr.hbp.business.dao;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IHRBaseDao {
    /** Flat rows of the selected fields that pass the filters, in the given order. */
    DynamicObjectCollection queryColl(String selectFields, QFilter[] filters, String orderBy);
}
