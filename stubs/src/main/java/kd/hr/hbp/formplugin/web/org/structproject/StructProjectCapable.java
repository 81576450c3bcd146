// Stand-in for the platform interface of this name: which structure project an org tree list
// shows, among which it may choose, and the root org of that project.
package kd.hr.hbp.formplugin.web.org.structproject;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public interface StructProjectCapable {
    DynamicObject getStructProject();

    Set<Long> getStructProjectIdSet();

    QFilter getOtClassifyStructProjectFilter();

    long getStructProjectRootOrgId();
}
