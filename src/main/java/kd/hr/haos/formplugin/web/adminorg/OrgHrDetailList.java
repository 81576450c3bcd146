/*
 * Trims the list columns before they are created, based on the structproject of the current model.
 * The struct_parent_org.name column stays only for a non-null project other than
 * AdminOrgConstants.ADMINORG_STRUCT. The isvirtualorg column stays only when the show parameter or
 * the project's stored settings mark the list as including virtual organizations.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.hr.haos.business.domain.structproject.service.impl.StructProjectRepository;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class OrgHrDetailList extends HRDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        boolean isVirtualOrg = false;
        // Without a structproject property, and likewise for a null project or the admin-org
        // structure, the parent-org column is removed.
        if (!this.getView().getModel().getDataEntity().containsProperty("structproject")) {
            this.setListColumnVisible(false, listColumns);
        } else {
            DynamicObject structProject = this.getView().getModel().getDataEntity().getDynamicObject("structproject");
            if (structProject != null) {
                if (AdminOrgConstants.ADMINORG_STRUCT.equals(structProject.getLong("id"))) {
                    this.setListColumnVisible(false, listColumns);
                } else {
                    this.setListColumnVisible(true, listColumns);
                    long structProjectId = structProject.getLong("id");
                    // Reads isincludevirtualorg from the database, not from the model's copy of
                    // the project.
                    DynamicObject structProjectFromDB = StructProjectRepository.getInstance()
                            .queryByPk("id, isincludevirtualorg", structProjectId);
                    IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                    FormShowParameter showParameter = this.getView().getFormShowParameter();
                    String isVirtualOrgStr = (String)showParameter.getCustomParam("isvirtualorg");
                    // An isvirtualorg custom param of "1" decides on its own; otherwise the parent
                    // page must be a list view and the stored project must include virtual orgs.
                    if ("1".equals(isVirtualOrgStr)) {
                        isVirtualOrg = true;
                    } else if (parentView instanceof IListView && structProjectFromDB.getBoolean("isincludevirtualorg")) {
                        isVirtualOrg = true;
                    }
                }
            } else {
                this.setListColumnVisible(false, listColumns);
            }
        }

        // Runs on every path; isVirtualOrg stays false unless one of the two conditions above
        // held, so the isvirtualorg column is dropped in all other cases.
        this.setIsVirtualOrgListColumnVisible(listColumns, isVirtualOrg);
    }

    /**
     * Removes the first struct_parent_org.name column when orgParent is false, with the same logic
     * as the public method in OrgDetailCommonListPlugin.
     */
    private void setListColumnVisible(boolean orgParent, List<IListColumn> listColumns) {
        for(int i = 0; i < listColumns.size(); ++i) {
            if (HRStringUtils.equals("struct_parent_org.name", listColumns.get(i).getListFieldKey()) && !orgParent) {
                listColumns.remove(i);
                break;
            }
        }

    }

    /**
     * Leaves the columns as they are when isVirtualOrg is true; otherwise removes the first
     * isvirtualorg column.
     */
    private void setIsVirtualOrgListColumnVisible(List<IListColumn> listColumns, boolean isVirtualOrg) {
        if (isVirtualOrg) {
            return;
        } else {
            for(int i = 0; i < listColumns.size(); ++i) {
                if (HRStringUtils.equals("isvirtualorg", listColumns.get(i).getListFieldKey())) {
                    listColumns.remove(i);
                    break;
                }
            }

        }
    }

}
