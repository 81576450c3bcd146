/*
 * Lets the user pick role templates to add to an organization, leaving out templates whose number
 * is already used by a role in that organization. When the form is created and whenever text is
 * entered in the search box, searchTpl builds a filtered list sorted by number, and
 * fillEntryEntity rewrites the entry grid from it. The organization and structure type come from
 * the form's custom parameters, which the opener must supply. Clicking OK sends the ids of the
 * selected rows back to the parent view and closes the form.
 */
package kd.hr.haos.formplugin.web.otherstruct.othrole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 *
 * 从角色模板中选择角色，当前组织下已存在相同编号的角色模板不再列出
 *
 *
 */
public final class AddFromOthRoleTplEditPlugin extends HRDataBaseEdit implements OthStructConstants, SearchEnterListener {
    private static final Log log = LogFactory.getLog(AddFromOthRoleTplEditPlugin.class);
    public static final String SEARCHAP = "searchap";
    public static final String BTNOK = "btnok";

    @Override
    public void afterCreateNewData(EventObject e){
        // The first list uses no search text, so the name and number filter in searchTpl passes
        // every template that is not already used.
        List<DynamicObject> roleTpls = searchTpl("");
        fillEntryEntity(roleTpls);
    }

    @Override
    public void registerListener(EventObject e){
        Button okButton = this.getView().getControl(BTNOK);
        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
        okButton.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        // Only the OK button is handled here; other clicks do nothing in this method.
        if (StringUtils.equals(source.getKey(), BTNOK)) {
            //获取选中的行entryentity的id，传回页面
            EntryGrid entry = this.getView().getControl("entryentity");
            int[] selectRows = entry.getSelectRows();
            // Each selected row index is mapped to that row's "id" value, which fillEntryEntity
            // filled from the template's id.
            List<Long> roleTplIds = new ArrayList<>(selectRows.length);
            for(int index : selectRows){
                Long roleTplId = (Long)getModel().getValue("id", index);
                roleTplIds.add(roleTplId);
            }
            // The data is returned before the view closes so that the parent's close callback can
            // read it.
            this.getView().returnDataToParent(roleTplIds);
            this.getView().close();
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent){
        Search search = (Search) searchEnterEvent.getSource();
        String key = search.getKey();
        // The same rebuild as at creation runs, but with the entered text as the filter.
        if (key.equals(SEARCHAP)) {
            String text = searchEnterEvent.getText();
            List<DynamicObject> roleTpls = searchTpl(text);
            fillEntryEntity(roleTpls);
        }
    }
    /**
     * 填充单据体里面的数据
     * @param roleTpls 角色模板
     */
    private void fillEntryEntity(List<DynamicObject> roleTpls) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // Old rows are cleared first, so each search replaces the grid rather than adding to it.
        model.deleteEntryData("entryentity");
        // The batch row creation is enclosed between beginInit and endInit; endInit must come
        // after batchCreateNewEntryRow.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("id", new Object[0]);
        vs.addField("name", new Object[0]);
        vs.addField("number", new Object[0]);
        vs.addField("structtype", new Object[0]);
        for (DynamicObject roleTpl : roleTpls) {
            // Values must follow the addField order (id, name, number, structtype), because each
            // row array is matched to the columns by position.
            vs.addRow(new Object[]{
                    roleTpl.getLong("id"),
                    roleTpl.getString("name"),
                    roleTpl.getString("number"),
                    roleTpl.getLong("structtype")
            });
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 角色模板搜索，排除当前组织下已经添加的编号，按编号排序
     */
    private List<DynamicObject> searchTpl(String text) {
        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        // 需要参数：组织id、架构类型id
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // A missing parameter becomes 0; otherwise the value's string form is parsed as a long.
        long structTypeId = formShowParameter.getCustomParam("structtypeId") == null ? 0 : Long.parseLong(formShowParameter.getCustomParam("structtypeId").toString());
        long orgId = formShowParameter.getCustomParam("orgId") == null ? 0 : Long.parseLong(formShowParameter.getCustomParam("orgId").toString());
        log.info("组织id：{},架构类型：{}", orgId, structTypeId);
        DynamicObjectCollection roleCol = otherRoleEmpService.queryRoleByAdminOrg("number", Collections.singletonList(orgId));
        // The set holds the numbers of roles already in the organization and is used to drop
        // templates with a matching number.
        Set<String> haveNumber = roleCol.stream().map(t->t.getString("number")).collect(Collectors.toSet());
        DynamicObjectCollection roleTplCol = otherRoleEmpService.queryRoleTplByStructType("name,id,number,structtype",structTypeId);
        // Templates are kept when the number is unused and the search text occurs in either the
        // number or the name, case-sensitively.
        return roleTplCol.stream()
                .filter(t -> !haveNumber.contains(t.getString("number")))
                .filter(t -> t.getString("number").contains(text) || t.getString("name").contains(text))
                .sorted((o1, o2) -> {
                    String num1 = o1.getString("number");
                    String num2 = o2.getString("number");
                    // Null numbers sort last; for example "R02", null, "R01" sorts to "R01",
                    // "R02", null.
                    if (num1 == null && num2 == null) {
                        return 0;
                    } else if (num1 == null) {
                        return 1;
                    } else if (num2 == null) {
                        return -1;
                    }
                    return num1.compareTo(num2);
                })
                .collect(Collectors.toList());
    }

}
