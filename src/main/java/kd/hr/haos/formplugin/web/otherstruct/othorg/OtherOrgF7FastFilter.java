/*
 * Narrows base-data F7 lists to one structure type when the list was opened with a
 * "struct_project_classify_id" parameter; without it, no filter is added.
 */
package kd.hr.haos.formplugin.web.otherstruct.othorg;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 动态设置查询条件
 */
public final class OtherOrgF7FastFilter extends AbstractBasedataController {

    private static final Log LOGGER = LogFactory.getLog(OtherOrgF7FastFilter.class);

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        ListShowParameter listShowParameter = event.getListShowParameter();
        if (event.getSource() instanceof BasedataEdit) {
            BasedataEdit source = (BasedataEdit)event.getSource();
            Object customParam = listShowParameter.getCustomParam("struct_project_classify_id");
            if (ObjectUtils.isEmpty(customParam)) {
                return;
            }
            LOGGER.info("个性化控制器的架构类型:{}", customParam);
            // Organization pickers filter on their own "otclassify.id". Role pickers filter
            // through their organization's "adminorg.otclassify.id". The parameter is parsed as a
            // Long from its string form.
            switch (source.getKey()) {
                case "parentothorg":// 父级组织
                case "adminorg":// 行政组织
                case "enorgteam":// 所属组织(人员组织角色)
                    QFilter qFilter = new QFilter("otclassify.id", "=", Long.valueOf(customParam.toString()));
                    listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                    break;
                case "otherrole":// 其他角色
                case "encustomorole":// 角色(人员组织角色)
                    QFilter adminFilter = new QFilter("adminorg.otclassify.id", "=", Long.valueOf(customParam.toString()));
                    listShowParameter.getListFilterParameter().getQFilters().add(adminFilter);
                    break;
                default:
                    break;
            }
        }
    }

}
