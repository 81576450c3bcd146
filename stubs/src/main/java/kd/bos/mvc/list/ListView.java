// Stand-in for the platform class of this name: an open list of an entity (the bill form id). It
// runs the list events in the platform's order: filterContainerInit and beforeCreateListColumns
// when it opens; for each page setFilter, beforeCreateListDataProvider, the provider's getData,
// beforePackageData and packageData per cell. It keeps the selected and focused rows, fires row
// and hyperlink clicks, runs list operations on the selected rows, and, when a tree plug-in is
// registered, keeps the tree beside the list whose current node narrows
// it. Its list plug-ins that listen to item clicks hear those of its toolbar.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Filters;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Runs an opened list through its plug-in events and writes each page's counts and packaged cells
 * to the Journal. afterOpen must run first: until it sets the columns, loadPage only stores the
 * page index. Each page load merges the start filters (the show parameter's, the filter panel's
 * defaults and the search text) with what setFilter leaves and the tree's node filters, hands them
 * to a plug-in's provider or a new ListDataProvider, and keeps the returned rows as pageData.
 * Selection, focus and hyperlink clicks find rows by primary key in pageData, so they throw for a
 * row not on the page shown. A new page drops selected rows it no longer holds, and list
 * operations act on the selected rows through the store.
 */
public class ListView extends FormView implements IListView {
    /** Rows on a page when the list form's metadata gives no "pageRow". */
    private static final int PAGE_ROW = 20;
    /** The list's toolbar, whose item clicks its list plug-ins hear. */
    private static final String TOOLBAR_KEY = "toolbarap";
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private TreeListView treeListView;
    private List<IListColumn> columns;
    private List<FilterColumn> filterColumns = new ArrayList<>();
    private DynamicObjectCollection pageData = new DynamicObjectCollection();
    private int pageIndex;
    private int dataCount;
    private int focusRow = -1;
    private String focusField;
    private String searchText;

    /** The model holds the list form's own fields when its metadata lists some, else the bill's. */
    @Override
    protected String entityId() {
        JSONObject f = Meta.file(getFormId());
        return f != null && f.containsKey("fields") ? getFormId() : getBillFormId();
    }

    @Override
    public String getBillFormId() {
        String billFormId = ((ListShowParameter) showParameter).getBillFormId();
        return billFormId != null ? billFormId : Meta.entityOf(getFormId());
    }

    @Override
    protected Control createControl(String key) {
        if (!Meta.controls(getFormId()).containsKey(key)) {
            if ("billlistap".equals(key)) {
                return new BillList();
            }
            if (TreeListView.TREE_KEY.equals(key) && getTreeListView() != null) {
                return new kd.bos.form.control.TreeView();
            }
        }
        return super.createControl(key);
    }

    private BillList billList() {
        return getControl("billlistap");
    }

    /** Runs a list event on the list plug-ins. */
    public void fireList(Consumer<AbstractListPlugin> event) {
        firePlugins(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    public ITreeListView getTreeListView() {
        if (treeListView == null && plugins.stream().anyMatch(p -> p instanceof AbstractTreeListPlugin)) {
            treeListView = new TreeListView(this);
        }
        return treeListView;
    }

    /** The list plug-ins hear the item clicks of its toolbar; the tree beside it hears its node clicks. */
    @Override
    public void listen() {
        Control toolbar = getControl(TOOLBAR_KEY);
        if (toolbar instanceof Toolbar) {
            plugins.stream().filter(p -> p instanceof AbstractListPlugin && p instanceof ItemClickListener
                    && !((Toolbar) toolbar).getItemClickListeners().contains(p))
                    .forEach(p -> ((Toolbar) toolbar).addItemClickListener((ItemClickListener) p));
        }
        if (getTreeListView() != null) {
            treeListView.listen();
        }
    }

    /** The tree (when there is one) is built, the columns and filter panel made, then page 1 shown. */
    @Override
    public void afterOpen() {
        listen();
        if (getTreeListView() != null) {
            treeListView.build();
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(billList(), designedColumns());
        fireList(p -> p.beforeCreateListColumns(args));
        columns = args.getListColumns();
        List<FilterColumn> designed = designedFilterColumns();
        if (!"true".equals(String.valueOf((Object) showParameter.getCustomParam("isSkipFilterContainerInit")))) {
            FilterContainerInitArgs init = new FilterContainerInitArgs(this, designed);
            fireList(p -> p.filterContainerInit(init));
        }
        filterColumns = designed;
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty() || c instanceof CommonFilterColumn && ((CommonFilterColumn) c).getType() != null) {
                Journal.add("[" + getFormId() + "] filter " + c);
            }
        }
        loadPage(0);
    }

    /** The columns of the list form's metadata ("columns", field paths; "operation" for the row links). */
    private List<IListColumn> designedColumns() {
        List<IListColumn> list = new ArrayList<>();
        JSONObject f = Meta.file(getFormId());
        JSONArray keys = f == null ? null : f.getJSONArray("columns");
        if (keys != null) {
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.getString(i);
                list.add("operation".equals(key) ? new ListOperationColumn() : new ListColumn(key));
            }
            return list;
        }
        for (IDataEntityProperty p : Meta.entityType(getBillFormId()).getProperties()) {
            if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                list.add(new ListColumn(p.getName()));
            }
        }
        return list;
    }

    /** The common filters of the list form's metadata ("filters": field path to default values). */
    private List<FilterColumn> designedFilterColumns() {
        List<FilterColumn> list = new ArrayList<>();
        JSONObject f = Meta.file(getFormId());
        JSONObject filters = f == null ? null : f.getJSONObject("filters");
        if (filters != null) {
            for (Map.Entry<String, Object> e : filters.entrySet()) {
                FilterColumn c = referenceOf(e.getKey()) != null ? new CommonBaseDataFilterColumn(e.getKey())
                        : new CommonFilterColumn(e.getKey());
                if (e.getValue() instanceof JSONArray) {
                    c.setDefaultValues(((JSONArray) e.getValue()).toArray());
                } else {
                    c.setDefaultValue(e.getValue());
                }
                list.add(c);
            }
        }
        return list;
    }

    /** For a path such as parentorg.name whose head is a reference, that reference's path. */
    private String referenceOf(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        try {
            IDataEntityProperty p = FilterField.create(Meta.entityType(getBillFormId()), path.substring(0, dot)).getFieldProp();
            return p instanceof BasedataProp ? path.substring(0, dot) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The filters the list starts from: its show parameter's, the filter panel's and the search's. */
    private List<QFilter> startFilters() {
        List<QFilter> filters = new ArrayList<>(((ListShowParameter) showParameter).getListFilterParameter().all());
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                String ref = referenceOf(c.getFieldName());
                filters.add(new QFilter(ref != null ? ref + ".id" : c.getFieldName(), "in", c.getDefaultValues()));
            }
        }
        if (searchText != null && !searchText.isEmpty()) {
            QFilter search = null;
            for (String field : new String[]{"name", "number"}) {
                if (Meta.entityType(getBillFormId()).getProperty(field) != null) {
                    QFilter like = new QFilter(field, "like", "%" + searchText + "%");
                    search = search == null ? like : search.or(like);
                }
            }
            filters.add(search);
        }
        return filters;
    }

    private List<ListField> listFields() {
        List<ListField> fields = new ArrayList<>();
        for (IListColumn c : columns) {
            if (c.getListFieldKey() != null) {
                fields.add(new ListField(c.getListFieldKey()));
            }
        }
        return fields;
    }

    /** Shows a page (0 is the first): the list events run and the rows and cells are shown. */
    public void loadPage(int index) {
        pageIndex = Math.max(0, index);
        if (columns == null) {
            return; // not shown yet: the list shows its first page once it has opened
        }
        ListShowParameter p = (ListShowParameter) showParameter;
        SetFilterEvent filterEvent = new SetFilterEvent(this, startFilters(), billList().getDataPermQFilters(),
                p.getListFilterParameter().getOrderBy());
        fireList(pl -> pl.setFilter(filterEvent));
        List<QFilter> filters = filterEvent.getMergeQFilters();
        if (treeListView != null) {
            filters.addAll(treeListView.getNodeFilters());
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList());
        fireList(pl -> pl.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        provider.setContext(getBillFormId(), filters, filterEvent.getOrderBy(), listFields());
        int size = getPageRow();
        DynamicObjectCollection rows = provider.getData(pageIndex * size, size);
        pageData = rows == null ? new DynamicObjectCollection() : rows;
        selectedRows.removeIf(r -> pageData.stream().noneMatch(row -> Filters.same(row.getPkValue(), r.getPrimaryKeyValue())));
        focusRow = -1;
        QueryResult result = provider.getQueryResult();
        dataCount = result != null && result.getCollection() != null ? result.getDataCount() : pageData.size();
        JSONObject f = Meta.file(getFormId());
        if (f != null && f.containsKey("maxCount") && dataCount > f.getIntValue("maxCount")) {
            QueryExceedMaxCountEvent exceed = new QueryExceedMaxCountEvent(billList(), dataCount);
            billList().getQueryExceedMaxCountListeners().forEach(l -> l.queryExceedMaxCount(exceed));
            if (exceed.isCancel()) {
                dataCount = exceed.getDataCount();
            }
        }
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, pageData);
        fireList(pl -> pl.beforePackageData(before));
        List<Map<String, Object>> cells = packageCells();
        billList().fireAfterBindData();
        Journal.add("[" + getFormId() + "] page " + (pageIndex + 1) + ": " + pageData.size() + " of " + dataCount + " rows");
        for (Map<String, Object> row : cells) {
            Journal.add("[" + getFormId() + "] row " + Host.describe(row));
        }
    }

    /** The cells of the page as the user sees them: per row, column key to text (after packageData). */
    private List<Map<String, Object>> packageCells() {
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<IListColumn, AbstractColumnDesc> descs = new LinkedHashMap<>();
        for (IListColumn c : columns) {
            if (!(c instanceof ListOperationColumn) && c.getListFieldKey() != null) {
                descs.put(c, columnDesc(c));
            }
        }
        for (int i = 0; i < pageData.size(); i++) {
            DynamicObject row = pageData.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("id", row.getPkValue());
            for (AbstractColumnDesc desc : descs.values()) {
                PackageDataEvent e = new PackageDataEvent(desc, row, i, cellText(value(row, desc.getFieldKey())));
                fireList(pl -> pl.packageData(e));
                shown.put(desc.getKey(), e.getFormatValue() instanceof String || e.getFormatValue() == null
                        ? e.getFormatValue() : cellText(e.getFormatValue()));
            }
            cells.add(shown);
        }
        return cells;
    }

    private AbstractColumnDesc columnDesc(IListColumn c) {
        try {
            IDataEntityProperty p = FilterField.create(Meta.entityType(getBillFormId()), c.getListFieldKey()).getFieldProp();
            return Integer.class.equals(p.getPropertyType()) ? new IntegerColumnDesc(c.getKey(), c.getListFieldKey())
                    : new ColumnDesc(c.getKey(), c.getListFieldKey());
        } catch (IllegalArgumentException e) {
            return new DynamicTextColumnDesc(c.getKey(), c.getListFieldKey());
        }
    }

    private static Object value(DynamicObject row, String path) {
        try {
            return row.containsProperty(path) || path.contains(".") ? row.get(path) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String cellText(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<String> texts = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                texts.add(cellText(r.containsProperty("fbasedataid") ? r.get("fbasedataid") : r));
            }
            return String.join(",", texts);
        }
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            return obj.containsProperty("name") ? obj.getString("name") : String.valueOf(obj.getPkValue());
        }
        return v == null ? "" : Host.describe(v);
    }

    public int getPageRow() {
        JSONObject f = Meta.file(getFormId());
        return f != null && f.containsKey("pageRow") ? f.getIntValue("pageRow") : PAGE_ROW;
    }

    private int rowIndexOf(Object id) {
        for (int i = 0; i < pageData.size(); i++) {
            if (Filters.same(pageData.get(i).getPkValue(), id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("row " + id + " is not on the page of list " + getFormId());
    }

    private ListSelectedRow selectedRow(int index) {
        DynamicObject row = pageData.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setRowKey(index);
        if (row.containsProperty("name")) {
            selected.setName(row.getString("name"));
        }
        if (row.containsProperty("number")) {
            selected.setNumber(row.getString("number"));
        }
        return selected;
    }

    /** The user selects these rows; each must be on the page shown. */
    public void select(List<Object> ids) {
        select(ids, null);
    }

    /** The user clicks these rows (in the given field, if any), which selects them. */
    public void select(List<Object> ids, String field) {
        selectedRows.clear();
        for (Object id : ids) {
            focusRow = rowIndexOf(id);
            focusField = field;
            ListSelectedRow row = selectedRow(focusRow);
            selectedRows.add(row);
            ListRowClickEvent evt = new ListRowClickEvent(billList(), focusRow, row);
            fireList(p -> p.listRowClick(evt));
        }
        Journal.add("[" + getFormId() + "] selected " + ids);
    }

    /** The user clicks the hyperlink in this field of this row; unless a plug-in cancels, the record opens. */
    public void clickHyperLink(Object id, String field) {
        focusRow = rowIndexOf(id);
        focusField = field;
        ListSelectedRow row = selectedRow(focusRow);
        HyperLinkClickArgs args = new HyperLinkClickArgs(
                new BillListHyperLinkClickEvent(billList(), field, row, pageData.get(focusRow)));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(OperationStatus.VIEW, row.getPrimaryKeyValue());
        }
    }

    /** The user types in the search box of a (mobile) list; unless a plug-in cancels, the list is searched. */
    public void search(String text) {
        MobileSearchTextChangeEvent evt = new MobileSearchTextChangeEvent(this, text);
        fireList(p -> p.mobileSearchTextChange(evt));
        if (!evt.isCancel()) {
            searchText = text;
            loadPage(0);
        }
    }

    /**
     * The user opens the lookup of a base-data filter of the filter panel: the plug-ins may add
     * filters and parameters; the rows picked there become the filter's values.
     */
    public void showFilterF7(String fieldName) {
        FilterColumn column = filterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no filter " + fieldName + " on " + getFormId()));
        String ref = referenceOf(fieldName);
        if (ref == null) {
            throw new IllegalArgumentException("filter " + fieldName + " is no base-data filter");
        }
        String entity = ((BasedataProp) FilterField.create(Meta.entityType(getBillFormId()), ref).getFieldProp()).getBaseEntityId();
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(billList(), fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(evt));
        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId(entity);
        lookup.setFormId(FormMetadataCache.getListFormConfig(entity).getF7ListFormId());
        lookup.setLookUp(true);
        lookup.getOpenStyle().setShowType(ShowType.Modal);
        lookup.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        evt.getCustomParams().forEach(lookup::setCustomParam);
        lookup.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                if (e.getReturnData() instanceof ListSelectedRowCollection) {
                    column.setDefaultValues(((ListSelectedRowCollection) e.getReturnData()).getPrimaryKeyValues());
                    Journal.add("[" + getFormId() + "] filter " + column);
                    loadPage(0);
                }
            }
        }, fieldName));
        showForm(lookup);
    }

    private void showBill(OperationStatus status, Object pkId) {
        BillShowParameter bill = Host.billParameter(getBillFormId());
        bill.setPkId(pkId);
        bill.setStatus(status);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(bill);
    }

    public Object getFocusRowPkId() {
        return focusRow >= 0 && focusRow < pageData.size() ? pageData.get(focusRow).getPkValue() : null;
    }

    public String getFocusField() {
        return focusField;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection(selectedRows);
    }

    /** List operations act on the selected rows (donothing too, with none); new, modify and view open the bill form. */
    @Override
    protected OperationResult runOperation(String operateKey, String type, OperateOption option) {
        OperationResult result = new OperationResult();
        List<Object> ids = new ArrayList<>();
        selectedRows.forEach(r -> ids.add(r.getPrimaryKeyValue()));
        switch (type) {
            case "refresh":
                refresh();
                return result;
            case "new":
                showBill(OperationStatus.ADDNEW, null);
                return result;
            case "close":
                return super.runOperation(operateKey, type, option);
            case "delete":
            case "enable":
            case "disable":
            case "modify":
            case "view":
                break;
            case "donothing":
                return OperationServiceHelper.executeOperate(getFormId(), operateKey, getBillFormId(), stored(ids), option);
            default:
                return result;
        }
        if (ids.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("no row selected");
            return result;
        }
        if ("modify".equals(type) || "view".equals(type)) {
            showBill("modify".equals(type) ? OperationStatus.EDIT : OperationStatus.VIEW, ids.get(0));
            return result;
        }
        result = OperationServiceHelper.executeOperate(getFormId(), operateKey, getBillFormId(), stored(ids), option);
        refresh();
        return result;
    }

    private DynamicObject[] stored(List<Object> ids) {
        List<DynamicObject> objs = new ArrayList<>();
        ids.forEach(id -> objs.add(Store.current().find(getBillFormId(), id)));
        objs.removeIf(java.util.Objects::isNull);
        return objs.toArray(new DynamicObject[0]);
    }

    /** Updating the list control shows its page again. */
    @Override
    public void updateView(String key) {
        if ("billlistap".equals(key)) {
            loadPage(pageIndex);
        }
    }

    /** Shows the page again from the store; the selection is cleared and a tree list refreshes its node. */
    @Override
    public void refresh() {
        selectedRows.clear();
        focusRow = -1;
        if (treeListView != null) {
            treeListView.refreshCurrentNode();
        }
        loadPage(pageIndex);
    }

    /** Fires an event of the tree plug-ins. */
    void fireTree(Consumer<AbstractTreeListPlugin> event) {
        firePlugins(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                event.accept((AbstractTreeListPlugin) p);
            }
        });
    }

    EventObject event() {
        return new EventObject(this);
    }
}
