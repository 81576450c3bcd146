/*
 * Shows the main people of an admin org in a history list, with privacy masking and per-row
 * reveal. The first provider build fetches the people once and stores two sorted lists as custom
 * params: "mainPersonModel", which is masked, and "mainPersonModelPlain", which is not. Because
 * both use the same comparator, index i refers to the same person in each list. Clicking the
 * "click_view" cell appends that row index to the page cache key "clickRowStr" and refreshes
 * "billlistap". On the next provider build, clickRowView copies the permitted plain fields into
 * the masked models for those rows.
 */
package kd.hr.haos.formplugin.web.adminorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.AdminOrgQueryServiceHelper;
import kd.hr.haos.business.util.HisMainPeopleHelper;
import kd.hr.haos.common.model.MainPersonModel;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.template.HRBasedataList;

public final class AdminOrgHisMainPeopleListPlugin extends HRBasedataList {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // putModelList returns at once when "mainPersonModel" is already set, so the person query
        // and masking run only the first time for this form.
        this.putModelList();
        String belongCompName = (String) this.getView().getFormShowParameter().getCustomParam("belong_comp_name");
        String belongDeptName = (String) this.getView().getFormShowParameter().getCustomParam("belong_dept_name");
        String clickRowStr = this.getView().getPageCache().get("clickRowStr");

        List<MainPersonModel> modelList = (List<MainPersonModel>)this.getView().getFormShowParameter().getCustomParam("mainPersonModel");
        // Both branches build the same provider. The only difference is that clickRowView first
        // writes plain values into the models read from "mainPersonModel" for every row clicked so
        // far.
        if (HRStringUtils.isNotEmpty(clickRowStr)) {
            this.clickRowView(clickRowStr);
            args.setListDataProvider(new HisMainPeopleListProvider(modelList, belongCompName, belongDeptName));
        } else {
            args.setListDataProvider(new HisMainPeopleListProvider(modelList, belongCompName, belongDeptName));
        }
    }

    /**
     * Fills "mainPersonModel", and "mainPersonModelPlain" if absent, from the org id in
     * "currentObjectPKId". It drops people whose effdt is after the search date, and an empty or
     * null result becomes an empty list.
     */
    private void putModelList() {
        if (this.getView().getFormShowParameter().getCustomParam("mainPersonModel") != null) {
            return;
        } else {
            String orgId = (String) this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
            List<Map<String, Object>> personResult = AdminOrgQueryServiceHelper.getPersonInfo(orgId);
            if (CollectionUtils.isEmpty(personResult)) {
                personResult = new ArrayList<>();
            } else {
                Iterator<Map<String, Object>> iterator = personResult.iterator();
                Date searchDate = OrgDateTimeUtil.getSearchDate(this.getView().getFormShowParameter());
                while (iterator.hasNext()) {
                    Map<String, Object> peresonMap = iterator.next();
                    String startDateStr = (String)peresonMap.get("effdt");
                    // effdt is read as a string of epoch milliseconds; a null or non-numeric value
                    // makes Long.parseLong throw.
                    Date startDate = new Date(Long.parseLong(startDateStr));
                    // Only effdt strictly after the search date is removed; e.g. searchDate 1000
                    // and effdt 1500 is removed, while effdt 1000 is kept.
                    if (searchDate.before(startDate)) {
                        iterator.remove();
                    }
                }
            }

            // The plain list is converted from a JSON round-trip copy of personResult, so it comes
            // from maps separate from those converted for the masked list.
            if (this.getView().getFormShowParameter().getCustomParam("mainPersonModelPlain") == null) {
                String personResultStr = SerializationUtils.toJsonString(personResult);
                List<Map<String, Object>> personResultPlain = (List<Map<String, Object>>) SerializationUtils.fromJsonString(personResultStr, List.class);
                // Must use the same comparator as the masked list below, because clickRowView
                // pairs the two lists by position.
                List<MainPersonModel> modelListPlain = personResultPlain.stream().map(HisMainPeopleHelper::convert).sorted(MainPersonModel.getComparator()).collect(Collectors.toList());
                this.getView().getFormShowParameter().setCustomParam("mainPersonModelPlain", modelListPlain);
            }

            List<MainPersonModel> modelList = personResult.stream().map(HisMainPeopleHelper::convert).sorted(MainPersonModel.getComparator()).collect(Collectors.toList());
            // Masks the fields of modelList in place before it is stored.
            this.checkDesensitize(modelList, true);

            this.getView().getFormShowParameter().setCustomParam("mainPersonModel", modelList);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        BillList billList = (BillList)evt.getSource();
        // The focus field tells which cell was clicked; only a click on the "click_view" column
        // records a reveal.
        String focusField = billList.getEntryState().getFocusField();
        if (HRStringUtils.equals(focusField, "click_view")) {
            int row = evt.getRow();
            String clickRowStr = this.getView().getPageCache().get("clickRowStr");
            // Builds a comma-separated list of clicked row indexes; e.g. clicking row 2 and then
            // row 0 gives "2,0". Repeated clicks add duplicates, which clickRowView collapses into
            // a set.
            clickRowStr = HRStringUtils.isEmpty(clickRowStr) ? String.valueOf(row) : (clickRowStr + "," + row);
            this.getView().getPageCache().put("clickRowStr", clickRowStr);
            // Refreshes the list control so the recorded rows can be redrawn with revealed values.
            this.getView().updateView("billlistap");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListView listView = (ListView)this.getView();
        // Passing null with initStatus false only reports whether any field is masked and changes
        // no values; with nothing masked, the reveal column has no purpose.
        boolean checkDesensitize = this.checkDesensitize(null, false);
        if (!checkDesensitize) {
            listView.setVisible(false, new String[] {"click_view"});
        }

        // The column is also hidden when none of the seven fields passes checkClickView, since a
        // click could not reveal anything.
        boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_employee", "name");
        boolean personnumberClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_employee", "number");
        boolean postypeClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empposorgrel", "postype");
        boolean positionClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empposorgrel", "position");
        boolean standpositionClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empposorgrel", "job");
        boolean laborrelstatusClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empentrel", "laborrelstatus");
        boolean laborreltypeClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empentrel", "laborreltype");

        if (!nameClickView && !personnumberClickView && !postypeClickView
            && !positionClickView && !standpositionClickView && !laborrelstatusClickView
            && !laborreltypeClickView) {
            listView.setVisible(false, new String[] {"click_view"});
        }
    }

    /**
     * Asks the privacy service whether each of eight person fields is masked in LIST context for
     * the current language and returns true if any is. With initStatus true it also overwrites
     * each masked field of every model with the service's masked value; isprimary affects only the
     * returned flag.
     */
    private boolean checkDesensitize(List<MainPersonModel> modelList, boolean initStatus) {
        boolean desensitizeStatus = false;
        boolean namePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_employee",
                "name", Lang.get().toString(), "LIST", null);
        boolean personnumberPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_employee",
                "empnumber", Lang.get().toString(), "LIST", null);
        boolean postypePrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_empposorgrel",
                "postype", Lang.get().toString(), "LIST", null);
        boolean positionPrivacy = PrivacyCenterServiceHelper.isDesensitizeField("hrpi_empposorgrel",
                "position", Lang.get().toString(), "LIST", null);
        boolean standpositionPrivacy = PrivacyCenterServiceHelper.isDesensitizeField(
                "hrpi_empposorgrel", "job", Lang.get().toString(), "LIST", null);
        boolean laborrelstatusPrivacy = PrivacyCenterServiceHelper.isDesensitizeField(
                "hrpi_empentrel", "laborrelstatus", Lang.get().toString(), "LIST", null);
        boolean laborreltypePrivacy = PrivacyCenterServiceHelper.isDesensitizeField(
                "hrpi_empentrel", "laborreltype", Lang.get().toString(), "LIST", null);
        boolean isprimaryPrivacy = PrivacyCenterServiceHelper.isDesensitizeField(
                "hrpi_empposorgrel", "isprimary", Lang.get().toString(), "LIST", null);

        if (desensitizeStatus ||namePrivacy || personnumberPrivacy || postypePrivacy
                || positionPrivacy || standpositionPrivacy || laborrelstatusPrivacy
                || laborreltypePrivacy || isprimaryPrivacy) {
            desensitizeStatus = true;
        }
        if (initStatus) {
           // An empty or null list skips the masking loop but still returns the computed status.
           if(CollectionUtils.isEmpty(modelList)){
               return desensitizeStatus;
           }
            for (MainPersonModel mainPersonModel : modelList) {
                if (namePrivacy) {
                    String personName = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_employee",
                            "name", Lang.get().toString(), "LIST", null,
                            mainPersonModel.getPersonName());
                    mainPersonModel.setPersonName(personName);
                }
                if (personnumberPrivacy) {
                    String personNumber = (String) PrivacyCenterServiceHelper.getDesensitizeValue("hrpi_employee",
                            "empnumber", Lang.get().toString(), "LIST", null,
                            mainPersonModel.getPersonNumber());
                    mainPersonModel.setPersonNumber(personNumber);
                }
                if (postypePrivacy) {
                    String posType = (String)PrivacyCenterServiceHelper.getDesensitizeValue(
                            "hrpi_empposorgrel", "postype", Lang.get().toString(), "LIST", null,
                            mainPersonModel.getPosType());
                    mainPersonModel.setPosType(posType);
                }

                if (positionPrivacy) {
                    String posName = (String)PrivacyCenterServiceHelper.getDesensitizeValue(
                            "hrpi_empposorgrel", "position", Lang.get().toString(), "LIST", null,
                            mainPersonModel.getPosName());
                    mainPersonModel.setPosName(posName);
                }

                if (standpositionPrivacy) {
                    String stdPosName = (String)PrivacyCenterServiceHelper.getDesensitizeValue(
                            "hrpi_empposorgrel", "job", Lang.get().toString(), "LIST", null,
                            mainPersonModel.getStdPosName());
                    mainPersonModel.setStdPosName(stdPosName);
                }

                if (laborrelstatusPrivacy) {
                String laborRelStatus = (String)PrivacyCenterServiceHelper.getDesensitizeValue(
                        "hrpi_empentrel", "laborrelstatus", Lang.get().toString(), "LIST", null,
                        mainPersonModel.getLaborRelStatus());
                mainPersonModel.setLaborRelStatus(laborRelStatus);
                }

                if (laborreltypePrivacy) {
                    String laborRelType = (String)PrivacyCenterServiceHelper.getDesensitizeValue(
                            "hrpi_empentrel", "laborreltype", Lang.get().toString(), "LIST", null,
                            mainPersonModel.getLaborRelType());
                    mainPersonModel.setLaborRelType(laborRelType);
                }
            }
        }
        return desensitizeStatus;
    }

    /**
     * Restores unmasked values for the clicked row indexes by copying from the plain list at the
     * same position. A field is copied only when checkClickView allows it, so fields without that
     * right stay masked.
     */
    private void clickRowView(String clickRowStr) {
        String[] rowArr = clickRowStr.split(",");
        // A set gives fast membership checks and collapses duplicate indexes from repeated clicks.
        Set<String> rowSet = Arrays.stream(rowArr).collect(Collectors.toSet());
        List<MainPersonModel> mainPersonModelListPlain =
                (List)this.getView().getFormShowParameter().getCustomParam("mainPersonModelPlain");
        List<MainPersonModel> mainPersonModelList =
                (List)this.getView().getFormShowParameter().getCustomParam("mainPersonModel");
        boolean nameClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_employee", "name");
        boolean personnumberClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_employee", "number");
        boolean postypeClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empposorgrel", "postype");
        boolean positionClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empposorgrel", "position");
        boolean standpositionClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empposorgrel", "job");
        boolean laborrelstatusClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empentrel", "laborrelstatus");
        boolean laborreltypeClickView = AdminOrgQueryServiceHelper.checkClickView("hrpi_empentrel", "laborreltype");

        // Index i reads both lists, which assumes they have the same length and order, as produced
        // in putModelList.
        for (int i = 0; i < mainPersonModelList.size() ; i++) {
            MainPersonModel mainPersonModel = mainPersonModelList.get(i);
            if (rowSet.contains(String.valueOf(i))) {
                // The plain model is fetched only for clicked rows; unclicked rows keep their
                // masked values.
                MainPersonModel mainPersonModelPlain = mainPersonModelListPlain.get(i);
                if (nameClickView) {
                    mainPersonModel.setPersonName(mainPersonModelPlain.getPersonName());
                }
                if (personnumberClickView) {
                    mainPersonModel.setPersonNumber(mainPersonModelPlain.getPersonNumber());
                }
                if (postypeClickView) {
                    mainPersonModel.setPosType(mainPersonModelPlain.getPosType());
                }
                if (positionClickView) {
                    mainPersonModel.setPosName(mainPersonModelPlain.getPosName());
                }
                if (standpositionClickView) {
                    mainPersonModel.setStdPosName(mainPersonModelPlain.getStdPosName());
                }
                if (laborrelstatusClickView) {
                    mainPersonModel.setLaborRelStatus(mainPersonModelPlain.getLaborRelStatus());
                }
                if (laborreltypeClickView) {
                    mainPersonModel.setLaborRelType(mainPersonModelPlain.getLaborRelType());
                }
            }
        }
    }

}
