/*
 * Shows an administrative-org search on mobile that starts on an empty panel and only shows the
 * list once the user types a search term. Search text goes into the page cache, and setFilter
 * reads it back on a later request. setFilter builds the query from these parts: an optional level
 * filter from the query_level parameter, an exact name-or-number match, and a version filter for
 * one point in time (query_date, or today). It also clears data-permission filters and excludes
 * virtual orgs. A page-cache flag makes sure the empty panel is forced only on the first bind.
 */
package kd.hr.haos.formplugin.web.adminorg.mob;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgFilterCreationHelper;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.util.OrgDateTimeUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseMobList;

/**
 * 行政组织查询入口
 */
public final class AdminOrgEmptyMobListPlugin extends HRDataBaseMobList {

    private static final String PANEL_LIST_CONTROL = "listflexpanelap";
    private static final String PANEL_EMPTY_CONTROL = "emptypanelap";
    /**
     * Page-cache key for the first-entry flag; before it is written the cache returns no value,
     * which isFirstIn reads as a first entry.
     */
    private static final String KEY_FIRST_IN = "is_first_in";

    public static final String KEY_USER_INPUT_STRING = "user_input_string";
    public static final String KEY_QUERY_DATE = "query_date";
    public static final String KEY_LEVEL = "query_level";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only the first bind forces the empty panel, so later rebinds keep whichever panel the
        // last search chose.
        if (isFirstIn()) {
            showEmptyFlexPanel();
            markAlreadyIn();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        setLevelFilter(e);
        setNameOrNumberFilter(e);
        setDateFilter(e);

        // Data-permission filters are replaced with an empty list, so the rows are not narrowed by
        // them in this list.
        e.setDataPermQFilters(Collections.emptyList());
        // Virtual orgs are dropped, with the flag compared against the string "0".
        e.getQFilters().add(new QFilter("isvirtualorg", "=", "0"));
    }

    @Override
    public void mobileSearchTextChange(MobileSearchTextChangeEvent args) {
        super.mobileSearchTextChange(args);
        String inputText = args.getText();
        // Empty text cancels the search and returns to the empty panel; the cached text is left as
        // it was.
        if (StringUtils.isNotEmpty(inputText)) {
            showListFlexPanel();
            cacheUserInputString(inputText);
        } else {
            showEmptyFlexPanel();
            args.setCancel(true);
        }
    }

    private void setNameOrNumberFilter(SetFilterEvent e) {
        String userInputString = this.getUserInputString();

        // With no cached text this helper filter is used as is; otherwise an exact match is built,
        // e.g. input "HR01" matches name "HR01" or number "HR01" but not "HR012".
        QFilter nameOrNumberFilter = QFilterHelper.create1NotEquals1Filter();
        if (StringUtils.isNotEmpty(userInputString)) {
            // 组织的名称 和 编号 都是 全匹配
            nameOrNumberFilter = new QFilter("name", "=", userInputString)
                .or("number", "=", userInputString);
        }

        // Inserted at index 0 so it comes before the level filter that setFilter has already
        // added.
        e.getQFilters().add(0, nameOrNumberFilter);
    }

    /**
     * 设置生效日期过滤
     *
     * @param e -
     */
    private void setDateFilter(SetFilterEvent e) {
        // One date drives both this version filter and the level filter, so both describe the org
        // tree at the same moment.
        Date customDate = getCustomDate();
        e.getQFilters().add(QFilterHelper.createValidHisVersionFilterByOnePoint(customDate));
    }

    /**
     * 设置行政组织层级过滤，未传层级参数时不过滤
     *
     * @param e -
     */
    private void setLevelFilter(SetFilterEvent e) {
        Object levelCustomParam = this.getView().getFormShowParameter().getCustomParam(KEY_LEVEL);
        if (levelCustomParam != null) {
            // The parameter may arrive as a number or a string, so it goes through toString; a
            // non-numeric value throws NumberFormatException here.
            int level = Integer.parseInt(levelCustomParam.toString());
            QFilter boFilter = AdminOrgFilterCreationHelper.convertLevelFilter(level, this.getCustomDate());
            e.getQFilters().add(boFilter);
        }
    }

    private void showListFlexPanel() {
        this.getView().setVisible(true, PANEL_LIST_CONTROL);
        this.getView().setVisible(false, PANEL_EMPTY_CONTROL);
    }

    private void showEmptyFlexPanel() {
        this.getView().setVisible(false, PANEL_LIST_CONTROL);
        this.getView().setVisible(true, PANEL_EMPTY_CONTROL);
    }

    private boolean isFirstIn() {
        String alreadyIn = this.getPageCache().get(KEY_FIRST_IN);
        // Anything other than "true", including a missing value, counts as the first entry.
        return !Boolean.parseBoolean(alreadyIn);
    }

    private void markAlreadyIn() {
        this.getPageCache().put(KEY_FIRST_IN, Boolean.TRUE.toString());
    }

    private Date getCustomDate() {
        String dateString = (String) this.getView().getFormShowParameter().getCustomParam(AdminOrgEmptyMobListPlugin.KEY_QUERY_DATE);
        // The raw parameter is passed even when no query_date was supplied, in which case
        // dateString is null.
        return OrgDateTimeUtil.str2DateIfNullToday(dateString, true);
    }

    private String getUserInputString() {
        return this.getPageCache().get(KEY_USER_INPUT_STRING);
    }

    private void cacheUserInputString(String userInputString) {
        this.getPageCache().put(KEY_USER_INPUT_STRING, userInputString);
    }
}
