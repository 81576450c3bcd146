// Part of the stand-in host: runs imports, import templates and exports as the platform's frameworks
// do. An HR import fires its plug-ins' events in this order over the rows given: afterLoadStartPage,
// beforeCreateHeaderColumn, afterParseBillData (each row), beforeInitValidator, beforeValidate; per
// reference column beforeQueryRefBd, afterQueryRefBd, afterF7Matched (each row); beforeLoadEntity;
// the validators (the plug-ins' BEFORE ones first, then the framework's slots in order, each
// followed by a plug-in's AFTER one added to it); afterConvertDynamicObjects;
// per group beforeCallOperation and the operation on the store; afterImportComplete. The older batch
// import runs setContext, the bill form plug-ins' initImportData, beforeSave, afterImportData (each
// row) and the save web API. A template writes the header columns and the reference sheets (entry
// columns too); an export fires beforeShowConfirmMessage, afterQueryData and beforeWriteData, then
// writes the rows.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.AfterQueryDataEventArgs;
import kd.hr.expt.common.plugin.BeforeShowConfirmMessageEventArgs;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.AfterConvertDynamicObjectsEventArgs;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterImportCompleteArgs;
import kd.hr.impt.common.plugin.AfterLoadStartPageEventArgs;
import kd.hr.impt.common.plugin.AfterParseBillDataEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeCreateHeaderColumnEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeLoadEntityEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeValidateEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public final class Importer {
    private Importer() {
    }

    /** What an act gives back: a line per row (also in the journal), the records saved, the rows written. */
    public static final class Result {
        public final List<String> rows = new ArrayList<>();
        public final List<DynamicObject> saved = new ArrayList<>();
        public final List<List<Object>> written = new ArrayList<>();

        void row(String line) {
            rows.add(line);
            Journal.add(line);
        }
    }

    /**
     * Plays an "import", "template" or "export" act: {plugin: class or [classes], entity: entity or
     * bill form id, start: start page form id opened under the acting form with params, type: new,
     * update or overridenew, keys: "number", op: save group, extParams, args, rows: [{field: value,
     * reference: number or {number|name|id: ..}}], fields and ids for an export}.
     */
    public static Result run(FormView view, JSONObject act) {
        FormView page = view;
        if (act.getString("start") != null) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(act.getString("start"));
            p.getOpenStyle().setShowType(ShowType.Modal);
            Runner.setParams(p, act.getJSONObject("params"));
            page = Host.open(p, view);
        }
        Object names = act.get("plugin");
        List<Object> plugins = new ArrayList<>();
        for (Object name : names instanceof JSONArray ? (JSONArray) names : names == null ? Collections.emptyList() : Collections.singletonList(names)) {
            plugins.add(create(String.valueOf(name)));
        }
        Result result = new Result();
        if ("export".equals(act.getString("act"))) {
            export(page, act, cast(plugins), result);
        } else if (!plugins.isEmpty() && plugins.get(0) instanceof BatchImportPlugin) {
            batchImport(page, act, (BatchImportPlugin) plugins.get(0), result);
        } else {
            new HrImport(page, act, cast(plugins), result).run("template".equals(act.getString("act")));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> cast(List<Object> plugins) {
        return (List<T>) (List<?>) plugins;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** Calls a plug-in's event that the framework calls from its own package, when the plug-in has it. */
    private static void call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                    return;
                }
            }
        }
    }

    private static String pageId(FormView page) {
        return page == null ? null : page.getPageId();
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }

    /**
     * The framework's own filters on an entity's records, from the fields it has: not deleted, the
     * current version, and for references also enabled and in effect today.
     */
    static List<QFilter> defaultFilters(String entity, boolean reference) {
        MainEntityType type = Meta.entityType(entity);
        List<QFilter> filters = new ArrayList<>();
        Date now = RequestContext.get().getNow();
        if (reference && type.getProperty("enable") != null) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        if (type.getProperty("isdeleted") != null) {
            filters.add(new QFilter("isdeleted", "=", "0"));
        }
        if (type.getProperty("iscurrentversion") != null) {
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        if (reference && type.getProperty("bsed") != null) {
            filters.add(new QFilter("bsed", "<=", now));
        }
        if (reference && type.getProperty("bsled") != null) {
            filters.add(new QFilter("bsled", ">=", now));
        }
        return filters;
    }

    /** A reference value as the file gives it: an object, or a plain value that is a number. */
    private static JSONObject refJson(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        JSONObject ref = new JSONObject(new LinkedHashMap<>());
        ref.put("number", value);
        return ref;
    }

    /** The records whose property named by $imptattr or importprop (else id, number or name) is the value. */
    private static List<DynamicObject> match(DynamicObject[] candidates, JSONObject ref) {
        String prop = ref.getString("$imptattr") != null ? ref.getString("$imptattr") : ref.getString("importprop");
        for (String k : new String[]{"id", "number", "name"}) {
            if (prop == null && ref.containsKey(k)) {
                prop = k;
            }
        }
        QFilter same = new QFilter(prop == null ? "number" : prop, "=", ref.get(prop == null ? "number" : prop));
        return Arrays.stream(candidates).filter(c -> Filters.test(c, same)).collect(Collectors.toList());
    }

    private static String unmatched(IDataEntityProperty p, List<DynamicObject> matched, Object ref) {
        return caption(p) + ": " + (matched.isEmpty() ? "no record matches " : "several records match ") + ref;
    }

    /** A file value made fit for the field: a combo caption gives its value, yes/no text a boolean. */
    private static Object value(IDataEntityProperty p, Object raw) {
        if (raw instanceof String && p instanceof ComboProp) {
            for (Map.Entry<String, String> item : ((ComboProp) p).getItems().entrySet()) {
                if (item.getValue().equals(raw)) {
                    return item.getKey();
                }
            }
        }
        if (raw instanceof String && p.getPropertyType() == Boolean.class) {
            return "是".equals(raw) || Values.toBoolean(raw);
        }
        return raw;
    }

    private static boolean settable(IDataEntityProperty p) {
        return p != null && !"id".equals(p.getName()) && !(p instanceof EntryProp) && !(p instanceof MulBasedataProp);
    }

    /** The key fields (comma separated) that find a row's stored record. */
    private static List<String> keys(String... lists) {
        List<String> keys = new ArrayList<>();
        for (String list : lists) {
            for (String k : list == null ? new String[0] : list.split(",")) {
                if (!k.trim().isEmpty() && !keys.contains(k.trim())) {
                    keys.add(k.trim());
                }
            }
        }
        return keys;
    }

    /** The stored record whose key fields hold the row's values (a reference by its matched record). */
    private static DynamicObject stored(List<DynamicObject> stored, MainEntityType type, List<String> keys,
                                        JSONObject row, Function<String, Object> ref) {
        for (DynamicObject old : keys.isEmpty() ? Collections.<DynamicObject>emptyList() : stored) {
            if (keys.stream().allMatch(k -> Filters.same(old.get(k), keyValue(type, row, k, ref)))) {
                return old;
            }
        }
        return null;
    }

    private static Object keyValue(MainEntityType type, JSONObject row, String key, Function<String, Object> ref) {
        DynamicProperty p = type.getProperty(key);
        if (p instanceof BasedataProp) {
            return ref.apply(key);
        }
        return p == null ? row.get(key) : p.convert(value(p, row.get(key)));
    }

    /** Sets the row's fields (those allowed, or all when null) on the record. */
    private static void fill(DynamicObject obj, JSONObject row, Function<String, Object> ref) {
        for (String field : row.keySet()) {
            IDataEntityProperty p = obj.getDataEntityType().getProperty(field);
            if (settable(p)) {
                obj.set(p, p instanceof BasedataProp ? ref.apply(field) : value(p, row.get(field)));
            }
        }
    }

    private static String keyText(List<String> keys, MainEntityType type, JSONObject row, Function<String, Object> ref) {
        return keys.stream().map(k -> k + "=" + Values.text(keyValue(type, row, k, ref))).collect(Collectors.joining(", "));
    }

    /** Runs an operation of a form's entity on the records by its key; its kind comes from the form's metadata. */
    public static OperationResult operate(String formId, String op, DynamicObject[] objs, OperateOption option) {
        String kind = Meta.operationType(formId, op);
        Journal.add("operation " + op + (kind.equals(op) ? "" : " (" + kind + ")") + " on " + formId + ", " + objs.length
                + " rows" + (option == null || option.getVariables().isEmpty() ? "" : " " + option.getVariables()));
        return OperationServiceHelper.executeOperate(formId, op, Meta.entityOf(formId), objs, option);
    }

    /** One run of the HR import framework (or of its template). */
    private static final class HrImport {
        private final JSONObject act;
        private final List<HRImportPlugin> plugins;
        private final Result result;
        private final ImptPluginContext ctx;
        private final Map<ImportBillData, Map<String, List<DynamicObject>>> matched = new IdentityHashMap<>();
        private final Map<ImportBillData, DynamicObject> stored = new IdentityHashMap<>();
        private final Map<String, Integer> seen = new HashMap<>();
        private String formId;
        private String entity;
        private MainEntityType type;
        private ExportHeaderWriterFormat header;
        private List<String> keys;

        HrImport(FormView page, JSONObject act, List<HRImportPlugin> plugins, Result result) {
            this.act = act;
            this.plugins = plugins;
            this.result = result;
            String importType = act.getString("type") == null ? "new" : act.getString("type");
            this.ctx = new ImptPluginContext(pageId(page), importType, act.getString("extParams"));
        }

        private void fire(Consumer<HRImportPlugin> event) {
            plugins.forEach(event);
        }

        void run(boolean template) {
            AfterLoadStartPageEventArgs start = new AfterLoadStartPageEventArgs(ctx, act.getString("entity"));
            fire(p -> p.afterLoadStartPage(start));
            formId = start.getFormId();
            entity = Meta.entityOf(formId);
            type = Meta.entityType(entity);
            ctx.getAllEntityId().add(entity);
            header = new ExportHeaderWriterFormat(entity);
            List<String> required = Meta.listedFields(entity, "required");
            for (IDataEntityProperty p : type.getProperties()) {
                if (settable(p)) {
                    Map<String, Object> column = new LinkedHashMap<>();
                    column.put("caption", caption(p));
                    column.put("MustInput", required.contains(p.getName()));
                    header.getProperties().put(p.getName(), column);
                }
            }
            fire(p -> p.beforeCreateHeaderColumn(new BeforeCreateHeaderColumnEventArgs(ctx, new ArrayList<>(Collections.singletonList(header)))));
            if (template) {
                result.row("template " + entity + ": " + header.getProperties().entrySet().stream()
                        .map(e -> e.getKey() + (Boolean.TRUE.equals(e.getValue().get("MustInput")) ? "*" : ""))
                        .collect(Collectors.joining(", ")));
                List<IDataEntityProperty> props = new ArrayList<>(type.getProperties());
                type.getProperties().stream().filter(EntryProp.class::isInstance)
                        .forEach(e -> props.addAll(((EntryProp) e).getDynamicCollectionItemPropertyType().getProperties()));
                for (IDataEntityProperty p : props) {
                    if (p instanceof BasedataProp) {
                        result.row("template sheet " + p.getName() + ": " + Arrays.stream(query((BasedataProp) p, false))
                                .map(d -> Values.text(d.containsProperty("number") ? d.get("number") : d.getPkValue()))
                                .collect(Collectors.joining(", ")));
                    }
                }
                return;
            }
            importRows();
        }

        /** The records a reference column may match: the framework's filters, then the plug-ins'. */
        private DynamicObject[] query(BasedataProp p, boolean invoke) {
            String base = p.getBaseEntityId();
            BeforeQueryRefBdEventArgs before = new BeforeQueryRefBdEventArgs(ctx, p.getName(),
                    defaultFilters(base, true).toArray(new QFilter[0]), invoke);
            fire(pl -> pl.beforeQueryRefBd(before));
            List<DynamicObject> found = Store.current().load(base, before.getFilters(), null, -1);
            AfterQueryRefBdEventArgs after = new AfterQueryRefBdEventArgs(ctx, base, found.toArray(new DynamicObject[0]), invoke);
            fire(pl -> pl.afterQueryRefBd(after));
            return after.getDatas() == null ? new DynamicObject[0] : after.getDatas();
        }

        private JSONObject main(ImportBillData bill) {
            return bill.getData().getJSONObject(bill.getMainEntityId());
        }

        private JSONObject refOf(ImportBillData bill, String field) {
            Object v = main(bill).get(field);
            return Values.isEmpty(v) ? null : refJson(v);
        }

        /** A reference field's record: the one the row matched, or none. */
        private Object ref(ImportBillData bill, String field) {
            List<DynamicObject> m = matched.getOrDefault(bill, Collections.emptyMap()).get(field);
            return m != null && m.size() == 1 ? m.get(0) : null;
        }

        private void importRows() {
            JSONArray rows = act.getJSONArray("rows");
            List<ImportBillData> bills = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = new JSONObject(new LinkedHashMap<>(rows.getJSONObject(i)));
                for (String field : row.keySet()) {
                    if (type.getProperty(field) instanceof BasedataProp && !Values.isEmpty(row.get(field))) {
                        row.put(field, refJson(row.get(field)));
                    }
                }
                JSONObject data = new JSONObject(new LinkedHashMap<>());
                data.put(entity, row);
                ImportBillData bill = new ImportBillData(entity, data, entity, i + 1, i + 1);
                if ("new".equals(ctx.getImporttype()) || "update".equals(ctx.getImporttype())) {
                    bill.setOpType(ctx.getImporttype());
                }
                bills.add(bill);
                fire(p -> p.afterParseBillData(new AfterParseBillDataEventArgs(ctx, bill)));
            }
            Map<ValidatorEnum, AbstractValidateHandler> validators = new EnumMap<>(ValidatorEnum.class);
            validators.put(ValidatorEnum.FILL_IN_LEGAL_VALIDATOR, handler(this::checkFilledIn));
            validators.put(ValidatorEnum.EXISTS_VALIDATOR, handler(this::checkExists));
            Map<ValidatorEnum, AbstractValidateHandler> added = new EnumMap<>(ValidatorEnum.class);
            fire(p -> p.beforeInitValidator(new BeforeInitValidatorEventArgs(ctx, added)));
            BeforeValidateEventArgs beforeValidate = new BeforeValidateEventArgs(ctx, bills);
            fire(p -> p.beforeValidate(beforeValidate));
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof BasedataProp && bills.stream().anyMatch(b -> refOf(b, p.getName()) != null)) {
                    DynamicObject[] candidates = query((BasedataProp) p, true);
                    for (ImportBillData bill : bills) {
                        JSONObject ref = refOf(bill, p.getName());
                        if (ref != null) {
                            AfterF7MatchedEventArgs args = new AfterF7MatchedEventArgs(ctx, p.getName(), main(bill), match(candidates, ref));
                            fire(pl -> pl.afterF7Matched(args));
                            matched.computeIfAbsent(bill, k -> new HashMap<>()).put(p.getName(),
                                    args.getBaseDataDys() == null ? new ArrayList<>() : args.getBaseDataDys());
                        }
                    }
                }
            }
            BeforeLoadEntityEventArgs load = new BeforeLoadEntityEventArgs(ctx, defaultFilters(entity, false));
            fire(p -> p.beforeLoadEntity(load));
            keys = keys(act.getString("keys") != null ? act.getString("keys") : type.getProperty("number") != null ? "number" : null,
                    beforeValidate.getEntityExtUniqueValMap() == null ? null : beforeValidate.getEntityExtUniqueValMap().get(entity));
            List<QFilter> common = load.getCommonFilters();
            List<DynamicObject> all = Store.current().load(entity, common == null ? null : common.toArray(new QFilter[0]), null, -1);
            for (ImportBillData bill : bills) {
                DynamicObject old = stored(all, type, keys, main(bill), f -> ref(bill, f));
                String importType = ctx.getImporttype();
                String op = "new".equals(importType) || "update".equals(importType) ? importType : old == null ? "new" : "update";
                bill.setOpType(op);
                if (old != null) {
                    stored.put(bill, old);
                }
                bill.setPkId("new".equals(op) ? Store.current().newId() : old == null ? null : old.getPkValue());
            }
            ImportLog log = new ImportLog();
            List<ImportBillData> valid = new ArrayList<>(bills);
            List<AbstractValidateHandler> handlers = added.values().stream()
                    .filter(h -> h.setValidatorRole() == ValidatorOrderEnum.BEFORE).collect(Collectors.toList());
            validators.forEach((slot, own) -> {
                handlers.add(own);
                if (added.containsKey(slot) && added.get(slot).setValidatorRole() != ValidatorOrderEnum.BEFORE) {
                    handlers.add(added.get(slot));
                }
            });
            for (AbstractValidateHandler handler : handlers) {
                handler.validate(new ArrayList<>(valid), log);
                valid.removeIf(b -> !log.getRowErrors(b.getStartIndex()).isEmpty());
            }
            Map<String, DynamicObject[]> groups = new LinkedHashMap<>();
            List<DynamicObject> objs = new ArrayList<>();
            for (ImportBillData bill : valid) {
                DynamicObject old = stored.get(bill);
                if ("update".equals(bill.getOpType()) && old == null) {
                    log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), "no stored record to update");
                    continue;
                }
                DynamicObject obj = "update".equals(bill.getOpType()) ? old : new DynamicObject(type, bill.getPkId());
                try {
                    fill(obj, main(bill), f -> ref(bill, f));
                    objs.add(obj);
                } catch (RuntimeException e) {
                    log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), e.getMessage());
                }
            }
            valid.removeIf(b -> !log.getRowErrors(b.getStartIndex()).isEmpty());
            Map<String, String> outcome = new HashMap<>();
            if (!objs.isEmpty()) {
                groups.put(act.getString("op") == null ? "save" : act.getString("op"), objs.toArray(new DynamicObject[0]));
                AfterConvertDynamicObjectsEventArgs converted = new AfterConvertDynamicObjectsEventArgs(ctx, groups, valid);
                fire(p -> p.afterConvertDynamicObjects(converted));
                Map<Object, ImportBillData> byPk = new HashMap<>();
                valid.forEach(b -> byPk.put(b.getPkId(), b));
                for (Map.Entry<String, DynamicObject[]> group : converted.getDynamicObjects().entrySet()) {
                    save(group.getKey(), group.getValue(), byPk, outcome);
                }
            }
            fire(p -> p.afterImportComplete(new AfterImportCompleteArgs(ctx)));
            for (ImportBillData bill : bills) {
                List<String> errors = log.getRowErrors(bill.getStartIndex());
                result.row("import " + entity + " row " + bill.getStartIndex() + ": " + (errors.isEmpty()
                        ? outcome.getOrDefault(String.valueOf(bill.getPkId()), "not imported") : "error: " + String.join("; ", errors)));
            }
        }

        /** beforeCallOperation for one group, then the operation the plug-ins chose for the entity. */
        private void save(String group, DynamicObject[] dys, Map<Object, ImportBillData> byPk, Map<String, String> outcome) {
            List<ImportBillData> groupBills = Arrays.stream(dys).map(d -> byPk.get(d.getPkValue())).collect(Collectors.toList());
            Map<String, String> ops = new LinkedHashMap<>();
            ops.put(entity, group);
            Map<String, OperateOption> options = new LinkedHashMap<>();
            options.put(entity, OperateOption.create());
            BeforeCallOperationEventArgs args = new BeforeCallOperationEventArgs(ctx, group, dys, groupBills, ops, options);
            fire(p -> p.beforeCallOperation(args));
            OperationResult r = operate(formId, args.getSubmitOPs().get(entity), args.getDynamicObjects(), args.getOperateOptions().get(entity));
            for (DynamicObject d : args.getDynamicObjects()) {
                ImportBillData bill = byPk.get(d.getPkValue());
                outcome.put(String.valueOf(d.getPkValue()), r.isSuccess()
                        ? (bill == null ? "saved" : bill.getOpType()) + " " + entity + "#" + d.getPkValue() : "error: " + r.getMessage());
                if (r.isSuccess()) {
                    result.saved.add(d);
                }
            }
        }

        private AbstractValidateHandler handler(BiConsumer<ImportBillData, List<String>> check) {
            return new AbstractValidateHandler() {
                @Override
                public ValidatorOrderEnum setValidatorRole() {
                    return ValidatorOrderEnum.AFTER;
                }

                @Override
                public void validate(List<ImportBillData> bills, ImportLog log) {
                    for (ImportBillData bill : bills) {
                        List<String> errors = new ArrayList<>();
                        check.accept(bill, errors);
                        errors.forEach(e -> log.writeRowLog(bill.getSheetName(), bill.getStartIndex(), bill.getEndIndex(), e));
                    }
                }
            };
        }

        /** Required columns are filled; each reference given matched exactly one record. */
        private void checkFilledIn(ImportBillData bill, List<String> errors) {
            header.getProperties().forEach((field, column) -> {
                if (Boolean.TRUE.equals(column.get("MustInput")) && Values.isEmpty(main(bill).get(field))) {
                    errors.add(column.get("caption") + ": must be filled in");
                }
            });
            matched.getOrDefault(bill, Collections.emptyMap()).forEach((field, m) -> {
                if (m.size() != 1) {
                    errors.add(unmatched(type.getProperty(field), m, refOf(bill, field)));
                }
            });
        }

        /** A new row's record is not stored yet, an update's is; no two rows have the same key. */
        private void checkExists(ImportBillData bill, List<String> errors) {
            String key = keyText(keys, type, main(bill), f -> ref(bill, f));
            if ("new".equals(bill.getOpType()) && stored.containsKey(bill)) {
                errors.add("a record with " + key + " already exists");
            } else if ("update".equals(bill.getOpType()) && !stored.containsKey(bill)) {
                errors.add("no record with " + key + " exists");
            }
            Integer first = keys.isEmpty() ? null : seen.putIfAbsent(key, bill.getStartIndex());
            if (first != null) {
                errors.add("same " + key + " as row " + first);
            }
        }
    }

    /** The older batch import: its plug-in, the bill form's plug-ins, and the save web API. */
    private static void batchImport(FormView page, JSONObject act, BatchImportPlugin plugin, Result result) {
        String formId = act.getString("entity");
        String entity = Meta.entityOf(formId);
        MainEntityType type = Meta.entityType(entity);
        JSONArray startArgs = act.getJSONArray("args");
        BatchImportPlugin pl = plugin.setContext(RequestContext.get(), new ImportContext(page, formId),
                startArgs == null ? new ArrayList<>() : startArgs.toJavaList(String.class));
        String importType = act.getString("type") != null ? act.getString("type") : pl.getDefaultImportType();
        List<String> keys = keys(act.getString("keys") != null ? act.getString("keys") : pl.getDefaultKeyFields());
        keys.removeIf(k -> type.getProperty(k) == null);
        Set<String> overridable = pl.getOverrideFieldsConfig().stream().map(ComboItem::getValue).collect(Collectors.toSet());
        FormView billView = new FormView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        billView.init(parameter, page);
        for (String className : Meta.plugins(formId)) {
            billView.addPlugin((AbstractFormPlugin) create(className));
        }
        JSONArray rows = act.getJSONArray("rows");
        List<Map<String, Object>> source = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> values = new LinkedHashMap<>();
            rows.getJSONObject(i).forEach((field, raw) -> {
                DynamicProperty p = type.getProperty(field);
                values.put(field, settable(p) && !(p instanceof BasedataProp) ? p.convert(value(p, raw)) : raw);
            });
            source.add(values);
        }
        InitImportDataEventArgs init = new InitImportDataEventArgs(source);
        billView.firePlugins(p -> call(p, "initImportData", init));
        ImportLogger logger = new ImportLogger();
        List<kd.bos.form.plugin.impt.ImportBillData> bills = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (init.getCancelMessages().containsKey(i)) {
                logger.log(i + 1, init.getCancelMessages().get(i));
            } else {
                bills.add(new kd.bos.form.plugin.impt.ImportBillData(i + 1, JSON.parseObject(rows.getString(i), Feature.OrderedField)));
            }
        }
        call(pl, "beforeSave", bills, logger);
        List<DynamicObject> all = keys.isEmpty() ? new ArrayList<>()
                : Store.current().load(entity, defaultFilters(entity, false).toArray(new QFilter[0]), null, -1);
        List<DynamicObject> objs = new ArrayList<>();
        Map<Integer, DynamicObject> objOf = new HashMap<>();
        for (kd.bos.form.plugin.impt.ImportBillData bill : bills) {
            if (!logger.getRowErrors(bill.getStartIndex()).isEmpty()) {
                continue;
            }
            try {
                JSONObject row = bill.getData();
                Map<String, Object> refs = new HashMap<>();
                for (String field : row.keySet()) {
                    IDataEntityProperty p = type.getProperty(field);
                    if (p instanceof BasedataProp && !Values.isEmpty(row.get(field))) {
                        String base = ((BasedataProp) p).getBaseEntityId();
                        List<DynamicObject> m = match(Store.current().load(base, defaultFilters(base, true).toArray(new QFilter[0]),
                                null, -1).toArray(new DynamicObject[0]), refJson(row.get(field)));
                        if (m.size() != 1) {
                            throw new IllegalArgumentException(unmatched(p, m, row.get(field)));
                        }
                        refs.put(field, m.get(0));
                    }
                }
                DynamicObject old = stored(all, type, keys, row, refs::get);
                if ("new".equals(importType) && old != null || "update".equals(importType) && old == null) {
                    throw new IllegalArgumentException((old == null ? "no record with " : "a record with ")
                            + keyText(keys, type, row, refs::get) + (old == null ? " exists" : " already exists"));
                }
                DynamicObject obj = new DynamicObject(type);
                fill(obj, row, refs::get);
                ((AbstractFormDataModel) billView.getModel()).setDataEntity(obj);
                ImportDataEventArgs imported = new ImportDataEventArgs(source.get(bill.getStartIndex() - 1));
                billView.firePlugins(p -> call(p, "afterImportData", imported));
                if (old != null) {
                    // an overwrite writes only the override fields given onto the stored record
                    for (String field : row.keySet()) {
                        if (overridable.contains(field) && settable(type.getProperty(field))) {
                            old.set(field, obj.get(field));
                        }
                    }
                    obj = old;
                }
                objs.add(obj);
                objOf.put(bill.getStartIndex(), obj);
            } catch (RuntimeException e) {
                logger.log(bill.getStartIndex(), e.getMessage());
            }
        }
        OperationResult saved = objs.isEmpty() ? null
                : pl.getSaveWebApi().execute(formId, objs.toArray(new DynamicObject[0]), OperateOption.create());
        if (saved != null && saved.isSuccess()) {
            result.saved.addAll(objs);
        }
        for (int i = 1; i <= rows.size(); i++) {
            List<String> errors = logger.getRowErrors(i);
            DynamicObject obj = objOf.get(i);
            result.row("import " + entity + " row " + i + ": " + (!errors.isEmpty() ? "error: " + String.join("; ", errors)
                    : obj == null ? "not imported" : saved.isSuccess() ? "saved " + entity + "#" + obj.getPkValue()
                    : "error: " + saved.getMessage()));
        }
    }

    /** An export: the entity's records (all, or those of the ids given), their fields as columns. */
    private static void export(FormView page, JSONObject act, List<HRExportPlugin> plugins, Result result) {
        String entity = Meta.entityOf(act.getString("entity"));
        MainEntityType type = Meta.entityType(entity);
        BeforeShowConfirmMessageEventArgs confirm = new BeforeShowConfirmMessageEventArgs(pageId(page), act.getString("extParams"));
        plugins.forEach(p -> p.beforeShowConfirmMessage(confirm));
        JSONArray ids = act.getJSONArray("ids");
        List<DynamicObject> data = Store.current().load(entity, ids == null ? null : new QFilter[]{new QFilter("id", "in", ids)},
                act.getString("orderBy"), -1);
        if (data.isEmpty()) {
            result.row("export " + entity + ": no rows");
            return;
        }
        AfterQueryDataEventArgs queried = new AfterQueryDataEventArgs(confirm.getExtParams(), data);
        plugins.forEach(p -> p.afterQueryData(queried));
        List<String> fields = new ArrayList<>();
        if (act.getJSONArray("fields") != null) {
            fields.addAll(act.getJSONArray("fields").toJavaList(String.class));
        } else {
            type.getProperties().stream().filter(Importer::settable).forEach(p -> fields.add(p.getName()));
        }
        List<KeyValue> captions = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            IDataEntityProperty p = type.getProperty(fields.get(i));
            captions.add(new KeyValue(fields.get(i), p == null ? fields.get(i) : caption(p), i));
        }
        List<List<Object>> rows = new ArrayList<>();
        Map<Integer, Map<String, Object>> pkIds = new LinkedHashMap<>();
        for (int i = 0; i < data.size(); i++) {
            DynamicObject obj = data.get(i);
            List<Object> row = new ArrayList<>();
            row.add(i + 1);
            for (String field : fields) {
                Object v = obj.containsProperty(field) ? obj.get(field) : null;
                if (v instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) v;
                    v = ref.containsProperty("number") ? ref.get("number") : ref.getPkValue();
                }
                row.add(v instanceof kd.bos.dataentity.entity.LocaleString || v instanceof Date ? Values.text(v) : v);
            }
            rows.add(row);
            Map<String, Object> pk = new HashMap<>();
            pk.put("default", Values.toLong(obj.getPkValue()));
            pkIds.put(i + 1, pk);
        }
        BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(captions, rows, pkIds);
        plugins.forEach(p -> p.beforeWriteData(write));
        for (List<Object> row : write.getListDataRows()) {
            result.written.add(row);
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < fields.size(); i++) {
                cells.add(fields.get(i) + "=" + Values.text(row.get(i + 1)));
            }
            result.row("export " + entity + " row " + row.get(0) + ": " + String.join(", ", cells));
        }
    }
}
