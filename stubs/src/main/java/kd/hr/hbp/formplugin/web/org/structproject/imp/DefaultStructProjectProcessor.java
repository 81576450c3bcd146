// Stand-in for the platform class of this name: the structure project of an org tree list: the one
// chosen in the list's "structproject" field, else the first of the projects it may choose (those
// passing the classification filter), read from the store.
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;

public class DefaultStructProjectProcessor implements StructProjectCapable {
    private IFormView boundView;

    /** The template hands over the list view the processor works for. */
    public void bindView(IFormView view) {
        this.boundView = view;
    }

    private String projectEntity() {
        IDataEntityProperty p = boundView == null ? null : boundView.getModel().getDataEntityType().getProperty("structproject");
        return p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : "haos_structproject";
    }

    @Override
    public DynamicObject getStructProject() {
        DynamicObject chosen = null;
        if (boundView != null && boundView.getModel().getDataEntityType().getProperty("structproject") != null) {
            chosen = boundView.getModel().getDataEntity().getDynamicObject("structproject");
        }
        if (chosen != null) {
            return chosen;
        }
        long id = getDefaultFirstStructProjectId();
        return id == 0L || !Meta.exists(projectEntity()) ? null : Store.current().find(projectEntity(), id);
    }

    @Override
    public Set<Long> getStructProjectIdSet() {
        Set<Long> ids = new LinkedHashSet<>();
        if (Meta.exists(projectEntity())) {
            for (DynamicObject p : Store.current().load(projectEntity(), new QFilter[]{getOtClassifyStructProjectFilter()}, "id", -1)) {
                ids.add(p.getLong("id"));
            }
        }
        return ids;
    }

    /** No classification limit by default. */
    @Override
    public QFilter getOtClassifyStructProjectFilter() {
        return null;
    }

    public long getDefaultFirstStructProjectId() {
        return getStructProjectIdSet().stream().findFirst().orElse(0L);
    }

    @Override
    public long getStructProjectRootOrgId() {
        DynamicObject project = getStructProject();
        return project == null || !project.containsProperty("rootorg") ? 0L : project.getLong("rootorg.id");
    }
}
