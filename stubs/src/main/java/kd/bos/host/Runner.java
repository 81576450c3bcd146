// Part of the stand-in host: the start. It plays a scenario file: loads its rows into the store, sets
// the user, opens the form by id (under an optional parent form) and plays the user's acts, printing
// after the opening and after each act what a user would see and what changed.
package kd.bos.host;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Runner {
    private final PrintStream out;
    private final Map<String, Map<String, String>> shown = new HashMap<>();
    private int printed;

    public Runner(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ./run scenario.json");
            System.exit(2);
        }
        JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
                Feature.OrderedField);
        new Runner(System.out).play(scenario);
    }

    /** Starts afresh: an empty store with the scenario's rows, no open forms, its user and its "now" if any. */
    public static void load(JSONObject scenario) {
        Host.reset();
        Store.reset().load(scenario.getJSONObject("data"));
        RequestContext context = new RequestContext();
        JSONObject user = scenario.getJSONObject("user");
        if (user != null) {
            context.setCurrUserId(user.getLongValue("id"));
            if (user.containsKey("org")) {
                context.setOrgId(user.getLongValue("org"));
            }
        }
        if (scenario.containsKey("now")) {
            context.setNow(Values.toDate(scenario.get("now")));
        }
        RequestContext.set(context);
    }

    /** A business error reaches the user as the platform's error box; anything else is a fault. */
    private static void failed(RuntimeException e) {
        Journal.add((e instanceof kd.bos.exception.KDBizException ? "error box: " : "exception: ") + e.getMessage());
    }

    public void play(JSONObject scenario) {
        load(scenario);
        try {
            open(scenario.getJSONObject("open"));
        } catch (RuntimeException e) {
            failed(e);
        }
        print("open " + scenario.getJSONObject("open").getString("form"));
        JSONArray acts = scenario.getJSONArray("acts");
        for (int i = 0; acts != null && i < acts.size(); i++) {
            JSONObject act = acts.getJSONObject(i);
            try {
                act(act);
            } catch (RuntimeException e) {
                failed(e);
            }
            print("act " + (i + 1) + " " + act.toJSONString());
        }
    }

    /** Opens the scenario's form, under its parent form (a list when its metadata says so) when one is named. */
    public static FormView open(JSONObject open) {
        FormView parent = null;
        if (open.getString("parent") != null) {
            String parentId = open.getString("parent");
            FormShowParameter p = new FormShowParameter();
            if ("list".equals(Meta.kind(parentId))) {
                p = new ListShowParameter();
                ((ListShowParameter) p).setBillFormId(Meta.entityOf(parentId));
            }
            p.setFormId(parentId);
            parent = Host.open(p, null);
        }
        FormShowParameter p;
        if (open.getString("billFormId") != null || "list".equals(Meta.kind(open.getString("form")))) {
            ListShowParameter lp = new ListShowParameter();
            lp.setBillFormId(open.getString("billFormId") != null ? open.getString("billFormId")
                    : Meta.entityOf(open.getString("form")));
            lp.setLookUp(open.getBooleanValue("lookUp"));
            lp.setMultiSelect(open.getBooleanValue("multiSelect"));
            if (open.getJSONArray("selected") != null) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                open.getJSONArray("selected").forEach(id -> rows.add(new ListSelectedRow(id)));
                lp.setListSelectedRowCollection(rows);
            }
            p = lp;
        } else {
            BillShowParameter bp = Host.billParameter(open.getString("form"));
            Object pk = open.get("pkId");
            bp.setPkId(pk instanceof Integer ? Long.valueOf((Integer) pk) : pk);
            p = bp;
        }
        p.setFormId(open.getString("form"));
        if (open.getString("status") != null) {
            p.setStatus(OperationStatus.valueOf(open.getString("status")));
        }
        p.getOpenStyle().setShowType(parent == null ? ShowType.MainNewTabPage : ShowType.Modal);
        p.setHasRight(open.getBooleanValue("hasRight"));
        setParams(p, open.getJSONObject("params"));
        return Host.open(p, parent);
    }

    /** Sets custom params from JSON, whole numbers as longs (ids), as an opener passes them. */
    static void setParams(FormShowParameter p, JSONObject params) {
        if (params != null) {
            params.forEach((k, v) -> p.setCustomParam(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        }
    }

    /** Plays one act of the user on the form it names, or on the newest open form: a request of its own. */
    public static void act(JSONObject act) {
        FormView view = Host.find(act.getString("form"));
        Host.request();
        Host.serve(view);
        String kind = act.getString("act");
        switch (kind) {
            case "click": {
                Control c = view.getControl(act.getString("control"));
                if (c == null) {
                    throw new IllegalArgumentException("no control " + act.getString("control") + " on " + view.getFormId());
                }
                c.click();
                break;
            }
            case "item":
                itemClick(view, act.getString("control"), act.getString("item"), act.getString("operation"));
                break;
            case "set":
                view.getModel().setValue(act.getString("field"), act.get("value"), act.getIntValue("row"));
                break;
            case "operation":
                view.invokeOperation(act.getString("key"));
                break;
            case "answer":
                view.answerConfirm(MessageBoxResult.valueOf(act.getString("result")), act.getString("value"));
                break;
            case "select":
                ((ListView) view).select(act.getJSONArray("rows"), act.getString("field"));
                break;
            case "page":
                ((ListView) view).loadPage(act.getIntValue("page") - 1);
                break;
            case "hyperlink":
                ((ListView) view).clickHyperLink(act.get("row"), act.getString("field"));
                break;
            case "filterf7":
                ((ListView) view).showFilterF7(act.getString("field"));
                break;
            case "search":
                if (act.getString("control") != null) {
                    ((Search) view.getControl(act.getString("control"))).search(act.getString("text"));
                } else {
                    ((ListView) view).search(act.getString("text"));
                }
                break;
            case "node":
                tree(view, act).clickNode(act.getString("node"), act.getBooleanValue("double"));
                break;
            case "check":
                tree(view, act).checkNodes(act.getJSONArray("nodes").toJavaList(String.class));
                break;
            case "drag":
                tree(view, act).dragNode(act.getString("node"), act.getString("to"));
                break;
            case "icon":
                tree(view, act).clickSuffixIcon(act.getString("node"), act.getString("icon"));
                break;
            case "pick":
                ((ListView) view).select(act.getJSONArray("rows"));
                view.returnDataToParent(((ListView) view).getSelectedRows());
                view.close();
                break;
            case "return":
                view.returnDataToParent(act.getBooleanValue("model") ? view.getModel().getDataEntity() : act.get("data"));
                view.close();
                break;
            case "close":
                view.closeByUser();
                break;
            case "import":
            case "template":
            case "export":
                Importer.run(view, act);
                break;
            case "rows":
                ((EntryGrid) view.getControl(act.getString("control")))
                        .selectRows(act.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(i -> i).toArray());
                break;
            case "f7":
                ((BasedataEdit) view.getControl(act.getString("control"))).showF7(act.getIntValue("row"));
                break;
            case "lookup":
                ((BasedataEdit) view.getControl(act.getString("control"))).lookUp(act.getString("text"), act.getIntValue("row"));
                break;
            case "detail":
                ((BasedataEdit) view.getControl(act.getString("control"))).viewDetail(act.getIntValue("row"));
                break;
            case "custom":
                view.customEvent(act.getString("control"), act.getString("event"), act.getString("args"));
                break;
            default:
                throw new IllegalArgumentException("unknown act " + kind);
        }
    }

    /** The tree control an act names ("control"), by default the tree of a tree list. */
    private static TreeView tree(FormView view, JSONObject act) {
        if (act.getString("control") == null && view instanceof ListView && ((ListView) view).getTreeListView() != null) {
            return ((ListView) view).getTreeListView().getTreeView();
        }
        return view.getControl(act.getString("control") == null ? "treeview" : act.getString("control"));
    }

    /** beforeItemClick, then itemClick, then the item's operation when it has one. */
    public static void itemClick(FormView view, String toolbarKey, String itemKey, String operationKey) {
        Control c = view.getControl(toolbarKey);
        List<ItemClickListener> listeners = c instanceof Toolbar ? ((Toolbar) c).getItemClickListeners() : new ArrayList<>();
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            Journal.add("[" + view.getFormId() + "] item " + itemKey + " cancelled");
            return;
        }
        ItemClickEvent evt = new ItemClickEvent(c, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(listeners)) {
            l.itemClick(evt);
        }
        if (operationKey != null && !operationKey.isEmpty()) {
            view.invokeOperation(operationKey);
        }
    }

    /** Prints the journal lines since the last print and the fields that changed on open forms. */
    public void print(String heading) {
        out.println("== " + heading);
        for (String line : Journal.since(printed)) {
            out.println("  " + line);
        }
        printed = Journal.size();
        for (FormView v : Host.views()) {
            Map<String, String> now = fields(v.getModel().getDataEntity());
            Map<String, String> before = shown.getOrDefault(v.getPageId(), new HashMap<>());
            now.forEach((k, val) -> {
                boolean blank = val.isEmpty() || "0".equals(val) || "false".equals(val);
                if (!val.equals(before.get(k)) && !(before.get(k) == null && blank)) {
                    out.println("  [" + v.getFormId() + "] " + k + " = " + val);
                }
            });
            shown.put(v.getPageId(), now);
        }
    }

    private static Map<String, String> fields(DynamicObject obj) {
        Map<String, String> out = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                for (int i = 0; i < rows.size(); i++) {
                    int row = i;
                    fields(rows.get(i)).forEach((k, val) -> out.put(p.getName() + "[" + row + "]." + k, val));
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                out.put(p.getName(), ref.getPkValue()
                        + (ref.containsProperty("name") ? " " + ref.getString("name") : ""));
            } else {
                out.put(p.getName(), v == null ? "" : Host.describe(v));
            }
        }
        return out;
    }
}
