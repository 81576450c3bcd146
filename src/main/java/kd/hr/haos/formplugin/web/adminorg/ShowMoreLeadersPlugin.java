/*
 * Fills a read-only leader grid from the leader records that the opening form passes as a JSON
 * custom parameter. beforeBindData parses the records, drops those whose datastatus is "2" and
 * merges the rest by employee. It then masks fields the privacy center marks for the LIST scene
 * and writes the rows into the grid in reverse order. When any field is masked, the click control
 * stays visible. Clicking it re-parses and re-merges the same parameter, without masking, and
 * writes the permitted raw values into the focused row. Grid row i therefore always maps to merged
 * index size-1-i, so both paths must merge the same way.
 */
package kd.hr.haos.formplugin.web.adminorg;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgQueryServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 点击更多显示负责人列表
 */
public final class ShowMoreLeadersPlugin extends HRDataBaseEdit {

    private static final String LEADER_LIST = "leaderlist";
    private static final String MORE_AP = "moreap";
    private static final String CLICK_VIEW = "click_view";
    private static final String HEAD_SCULPTURE = "headsculpture";
    private static final String PERSON_NAME = "personname";
    private static final String PERSON_NUMBER = "personnumber";
    private static final String POS_TYPE = "postype";
    private static final String POS_NAME = "posname";
    /**
     * Holds the incoming record key for the position name. It is written to the POS_NAME grid
     * column, and merged positions are joined into it.
     */
    private static final String POSTION = "position";
    private static final String DEPARTMENT = "department";
    /**
     * The dotted name is read as a literal key of the parsed record map and fills the department
     * column.
     */
    private static final String ADMIN_ORG_NAME = "adminorg.name";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取传入的自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter holds JSON array text. When it is absent or empty the grid keeps no rows
        // and the click control is left as the form defines it.
        String moreap = (String) formShowParameter.getCustomParam(MORE_AP);
        if (HRStringUtils.isNotEmpty(moreap)) {
            List<Map> lists = JSON.parseArray(moreap, Map.class);
            List<Object> personList = this.mergePersonList(lists);

            //设置脱敏显示
            boolean checkDesensitize = this.checkDesensitize(personList);
            //不允许查看，单元格不允许点击查看详情
            if (!checkDesensitize) {
                // The control is hidden only when no field is masked, because the grid then
                // already shows the full values.
                this.getView().setVisible(false, CLICK_VIEW);
            }

            //设置到负责人表格中
            this.setPersonToLeaderList(personList);
        }

    }

    private void setPersonToLeaderList(List personList) {
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        // Column order here must match the value order in each addRow: avatar, name, number, org
        // name, position, position type.
        vs.addField(HEAD_SCULPTURE, new Object[0]);
        vs.addField(PERSON_NAME, new Object[0]);
        vs.addField(PERSON_NUMBER, new Object[0]);
        vs.addField(DEPARTMENT, new Object[0]);
        vs.addField(POS_NAME, new Object[0]);
        vs.addField(POS_TYPE, new Object[0]);
        // Rows are added from the last merged entry to the first, so grid row 0 holds list index
        // size-1. With 3 people, grid row 0 is index 2 and row 2 is index 0.
        for (int i = personList.size() - 1; i >= 0; i--) {
            Map<String, Object> map = (Map<String, Object>) personList.get(i);
            vs.addRow(new Object[]{map.get(HEAD_SCULPTURE), map.get("name"), map.get("number"), map.get(ADMIN_ORG_NAME), map.get(POSTION), map.get(POS_TYPE)});
        }
        // The batch row creation runs between beginInit and endInit. updateView then refreshes
        // only the grid.
        model.batchCreateNewEntryRow(LEADER_LIST, vs);
        model.endInit();
        this.getView().updateView(LEADER_LIST);
    }

    /**
     * Keys records by String.valueOf(employee), so every record without an employee becomes the
     * key "null" and is merged under it. The first record for a key is kept and mutated in place.
     * For each later record, a differing postype blanks the kept postype, and a blank stays blank
     * after that. Positions are joined with "、", so "A" then "B" gives "A、B". The result order is
     * HashMap value order.
     */
    private List<Object> mergePersonList(List<Map> personList) {

        Map<String, Object> perListMap = new HashMap<>();
        for (Map<String, Object> map : personList) {
            String personId = String.valueOf(map.get("employee"));
            // Records with datastatus "2" (case-insensitive) never reach the grid or the click
            // lookup.
            if (HRStringUtils.equalsIgnoreCase(String.valueOf(map.get("datastatus")), "2")) {
                continue;
            }
            if (perListMap.containsKey(personId)) {
                Map<String, Object> mergeMap = (Map<String, Object>) perListMap.get(personId);
                String postype = (String) mergeMap.get(POS_TYPE);
                String postype1 = (String) map.get(POS_TYPE);
                if (!HRStringUtils.equals(postype1, postype)) {
                    mergeMap.put(POS_TYPE, "");
                }
                String position = (String) mergeMap.get(POSTION);
                String position1 = (String) map.get(POSTION);
                if (HRStringUtils.isNotEmpty(position)) {
                    position = position + "、" + position1;
                } else {
                    position = position1;
                }
                mergeMap.put(POSTION, position);
            } else {
                perListMap.put(personId, map);
            }
        }
        return perListMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Checks four fields for the LIST scene in the current language. It overwrites the values in
     * the given maps with masked values in place, so the list handed to setPersonToLeaderList
     * already carries them. It returns true if any one field is masked, even when the list is
     * empty.
     */
    private boolean checkDesensitize(List personList) {
        boolean desensitizeStatus = false;
        boolean namePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_employee", "name", Lang.get().toString(), "LIST", null);
        boolean personnumberPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_employee", "number", Lang.get().toString(), "LIST", null);
        boolean postypePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_empposorgrel", "postype", Lang.get().toString(), "LIST", null);
        boolean positionPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_empposorgrel", "position", Lang.get().toString(), "LIST", null);
        if (namePrivacy || personnumberPrivacy || postypePrivacy || positionPrivacy) {
            desensitizeStatus = true;
        }
        for (int i = 0; i < personList.size(); i++) {
            Map<String, Object> map = (Map<String, Object>) personList.get(i);
            if (namePrivacy) {
                String personName = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_employee", "name", Lang.get().toString(), "LIST", null, map.get("name"));
                map.put("name", personName);
            }
            if (personnumberPrivacy) {
                String personNumber = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_employee", "number", Lang.get().toString(), "LIST", null, map.get("number"));
                map.put("number", personNumber);
            }
            if (postypePrivacy) {
                String posType = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_empposorgrel", "postype", Lang.get().toString(), "LIST", null, map.get(POS_TYPE));
                map.put(POS_TYPE, posType);
            }
            if (positionPrivacy) {
                String posName = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_empposorgrel", "position", Lang.get().toString(), "LIST", null, map.get(POSTION));
                map.put(POSTION, posName);
            }
        }
        return desensitizeStatus;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the view control are routed to click().
        this.addClickListeners(new String[]{CLICK_VIEW});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid leaderGrid = (EntryGrid) this.getView().getControl(LEADER_LIST);
        // The grid's focused row is used as the row to reveal; with no focused row (-1) nothing is
        // revealed.
        int row = leaderGrid.getEntryState().getFocusRow();
        if (row < 0) {
            return;
        }

        this.clickRowView(row);
    }

    private void clickRowView(int clickRowIndex) {
        //获取传入的自定义参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String moreap = (String) formShowParameter.getCustomParam(MORE_AP);
        if (HRStringUtils.isNotEmpty(moreap)) {
            List<Map> lists = JSON.parseArray(moreap, Map.class);
            List<Object> personList = this.mergePersonList(lists);
            // Each field is revealed only if its own click-view check passes. Fields that fail
            // keep the masked value already in the row.
            boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_person", "name");
            boolean personnumberClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_person", "number");
            boolean postypeClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_depemp", "postype");
            boolean positionClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_depemp", "position");
            // Reverses the mapping used when rows were added. With 3 merged people, a click on row
            // 0 reads index 2.
            Map<String, Object> map = (Map<String, Object>) personList.get(personList.size() - 1 - clickRowIndex);
            if (nameClickView) {
                getView().getModel().setValue(PERSON_NAME, map.get("name"), clickRowIndex);
            }
            if (personnumberClickView) {
                getView().getModel().setValue(PERSON_NUMBER, map.get("number"), clickRowIndex);
            }
            if (postypeClickView) {
                getView().getModel().setValue(POS_TYPE, map.get(POS_TYPE), clickRowIndex);
            }
            if (positionClickView) {
                getView().getModel().setValue(POS_NAME, map.get(POSTION), clickRowIndex);
            }
        }
    }

}
