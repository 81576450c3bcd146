/*
 * Shows, for one staffing plan passed in through the "staff" custom parameter, how its headcount
 * is used in each administrative organization. Opening the form loads a RemainStaffBO summary of
 * that plan, which titles the form, restricts the list query and feeds the data provider. Before
 * each page is packaged, organization full names are fetched in one batch, and an occupancy query
 * fills the count columns of every row. The full names are then filled into the
 * parent-organization column cell by cell. Refresh and export are blocked while the plan is not
 * enabled.
 */
package kd.hr.haos.formplugin.web.staff.list;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.org.service.fullname.OrgFullNameServiceWrapper;
import kd.hr.haos.business.domain.staff.models.OccupyStaffResult;
import kd.hr.haos.business.domain.staff.models.RemainStaffBO;
import kd.hr.haos.business.domain.staff.models.StaffCycle;
import kd.hr.haos.business.domain.staff.models.StaffCycleEnum;
import kd.hr.haos.business.domain.staff.occupy.IStaffOccupyService;
import kd.hr.haos.business.domain.staff.occupy.impl.StaffOccupyServiceImpl;
import kd.hr.haos.business.domain.staff.service.impl.StaffRepository;
import kd.hr.haos.business.util.TimeLogger;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 编制占用情况
 */
public final class RemainStaffRemainListPlugin extends HRDataBaseList {
    /**
     * Cached summary of the staffing plan. setCaption rebuilds it when the form opens, and
     * getStaffBO loads it lazily if it is still null, so every handler sees the same plan.
     */
    private RemainStaffBO staffBO;
    /**
     * Maps an organization id to its full name for the current page only. beforePackageData
     * replaces it on every page, and packageData reads it for each row, so packageData depends on
     * that earlier step.
     */
    private Map<Long, String> idVsLongName;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        setCaption(e.getFormShowParameter());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The list data comes from RemainStaffRemainDataProvider, built with the same staff
        // summary that setFilter and the count logic use.
        args.setListDataProvider(new RemainStaffRemainDataProvider(getStaffBO()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Keeps only rows of this plan, rows whose control strategy is not "4", and rows in the
        // effective history status.
        e.getQFilters().add(new QFilter("staff", "=", getStaffBO().getStaffId()));
        e.getQFilters().add(new QFilter("controlstrategy", "!=", "4"));
        e.getQFilters().add(new QFilter("datastatus", "in", new String[]{HisModelDataStatusEnum.EFFECTING.getStatus()}));
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        timeLogger.check("beforePackageData");
        // Collects the distinct admin organization ids on the page, so duplicates cost one lookup
        // each. Full names are resolved as of the plan's modify time.
        Set<Long> orgIdSet = event.getPageData().stream().map(dy -> dy.getLong("adminorg.id")).collect(Collectors
                .toSet());
        OrgFullNameServiceWrapper fullNameServiceWrapper = new OrgFullNameServiceWrapper();
        idVsLongName = fullNameServiceWrapper.getBatchOrgFullName(orgIdSet, getStaffBO().getModifyTime());
        timeLogger.check("getOrgLongNameByFid");
        // Counts are written into the page rows here, before packaging, so the columns show them
        // without any further lookup per row.
        setStaffCountValue(event.getPageData());
        timeLogger.check("queryUseStaffInfo");
    }

    private void setStaffCountValue(DynamicObjectCollection pageData) {
        // An empty page returns early and skips the occupancy query.
        if (pageData.size() == 0) {
            return;
        }
        IStaffOccupyService iStaffOccupyService = new StaffOccupyServiceImpl();
        // Occupancy is queried once per page for today's date with the time removed, for this plan
        // and its year. The result holds separate duty-organization and use-organization maps
        // keyed by organization boid.
        OccupyStaffResult occupyStaffResult = iStaffOccupyService.queryUseAndDutyStaffInfo(HRDateTimeUtils
                .truncateDate(new Date()), getStaffBO().getStaffId(), getStaffBO().getYear());
        Map<String, Object> defaultMap = new HashMap<>();
        defaultMap.put("staffNum", 0);
        defaultMap.put("remainStaffNum", 0);
        defaultMap.put("occupycount", 0     );

        for (DynamicObject pageDatum : pageData) {
            // Rows whose stafftype is neither "1" nor "2" keep the default map. Rows whose
            // organization boid is missing from the chosen map also fall back to it.
            Map<String, Object> countMap = defaultMap;
            String orgBo = pageDatum.getString("adminorg.boid");
            if (HRStringUtils.equals(pageDatum.getString("stafftype"), "1")) {
                // For example, a row with stafftype "1" and adminorg.boid 1001 takes its counts
                // from getDutyOrgMap().get("1001"). With stafftype "2" the counts come from the
                // use-organization map instead.
                countMap = occupyStaffResult.getDutyOrgMap().getOrDefault(orgBo, defaultMap);
            } else if (HRStringUtils.equals(pageDatum.getString("stafftype"), "2")) {
                countMap = occupyStaffResult.getUseOrgMap().getOrDefault(orgBo, defaultMap);
            }
            pageDatum.set("staffcount", countMap.get("staffNum"));
            pageDatum.set("remaincount", countMap.get("remainStaffNum"));
            // Occupied count is held plus in-transit held plus in-transit released, each
            // defaulting to 0. For example 3 + 1 + 2 gives 6.
            pageDatum.set("occupycount",
                          (int) countMap.getOrDefault("holdStaff", 0) +
                                  (int) countMap.getOrDefault("inTranHoldStaff", 0) +
                                  (int) countMap.getOrDefault("inTranReleaseStaff", 0));
            // The four in-transit columns default to 0 when the count map lacks the key.
            pageDatum.set("intranentrystaffcount", countMap.getOrDefault("entryInTransit", 0));
            pageDatum.set("intraninstaffcount", countMap.getOrDefault("transferInTransit", 0));
            pageDatum.set("intranoutstaffcount", countMap.getOrDefault("transferOutTransit", 0));
            pageDatum.set("intrandepartstaffcount", countMap.getOrDefault("departInTransit", 0));
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) event.getSource();
        if ("parentorglongname".equals(columnDesc.getFieldKey())) {
            // The row's adminorg.id is the same key that beforePackageData used to fill
            // idVsLongName. An organization with no resolved name shows an empty string.
            long orgId = event.getRowData().getLong("adminorg.id");
            event.setFormatValue(getParentOrgLongName(orgId));
        }
    }

    private RemainStaffBO getStaffBO() {
        if (staffBO == null) {
            // Reads the plan id from the view's show parameter only when no summary has been built
            // yet.
            long staffId = getStaffId(getView()
                    .getFormShowParameter());
            initStaffBO(staffId);
        }
        return staffBO;
    }

    private long getStaffId(FormShowParameter formShowParameter) {
        Object staffStr = formShowParameter.getCustomParam("staff");
        // The parameter may arrive as any object and is parsed through its string form. When it is
        // absent, 0 is returned.
        if (staffStr != null) {
            return Long.parseLong(String.valueOf(staffStr));
        }
        return 0;
    }

    private void initStaffBO(long staffId) {
        DynamicObject staffDy = StaffRepository.getInstance()
                .queryStaffById("id, modifytime, staffcycle.id, org.id, year, name", staffId);
        RemainStaffBO remainStaffBO = new RemainStaffBO();
        remainStaffBO.setStaffId(staffDy.getLong("id"));
        remainStaffBO.setModifyTime(staffDy.getDate("modifytime"));
        remainStaffBO.setStaffCycle(StaffCycle.createWithToday(
                StaffCycleEnum.getInstance(staffDy.getLong("staffcycle.id"))));
        remainStaffBO.setOrgId(staffDy.getLong("org.id"));
        remainStaffBO.setYear(staffDy.getDate("year"));
        remainStaffBO.setName(staffDy.getString("name"));
        this.staffBO = remainStaffBO;
    }

    private String getParentOrgLongName(long orgId) {
        return idVsLongName.getOrDefault(orgId, "");
    }

    private void setCaption(FormShowParameter formShowParameter) {
        long staffId = getStaffId(formShowParameter);
        // The summary is rebuilt from the given show parameter so that the caption, formatted with
        // the plan name, can be set before the form opens.
        initStaffBO(staffId);
        String multiLangStr = ResManager.loadKDString("%s-当前编制使用情况", "RemainStaffRemainListPlugin_1",
                                                      "hrmp-haos-formplugin", new Object[0]);
        formShowParameter.setCaption(String.format(multiLangStr, getStaffBO().getName()));
    }

    private TimeLogger timeLogger = TimeLogger.create();

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // The plan is reloaded on every operation so that the enable check uses its current state.
        DynamicObject staffDyn = StaffRepository.getInstance().loadDynamicObject(getStaffBO().getStaffId());
        if (!HRStringUtils.equals(staffDyn.getString("enable"), "1")) {
            // Any operation is cancelled when the plan is not enabled, but a tip is shown only for
            // refresh and exportlist. Other keys are cancelled silently.
            args.setCancel(true);
            // 非启用状态，提示用户
            String msg = "";
            if (HRStringUtils.equals("refresh", operateKey)) {
                msg = ResManager.loadKDString("未启用的编制信息不能查询使用情况。", "RemainStaffRemainListPlugin_0",
                                              "hrmp-haos-formplugin", new Object[0]);
            }
            if (HRStringUtils.equals("exportlist", operateKey)) {
                msg = ResManager.loadKDString("未启用的编制信息不能导出数据。", "RemainStaffRemainListPlugin_2",
                                              "hrmp-haos-formplugin", new Object[0]);
            }
            if (HRStringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);
            }
        } else {
            // 清空缓存
            if ("refresh".equals(operateKey)) {
                // Only a refresh on an enabled plan clears every page cache entry. Other
                // operations pass through untouched.
                getPageCache().getAll().clear();
            }
        }
    }
}
