// Stand-in for the platform class of this name: the operation engine. It runs an operation, by its
// key, of a form or entity on data entities in the store. The operation's kind and permission item
// come from the form's, else the entity's, metadata ("operations": key -> "kind" or "kind|permission
// item"), and so do the operation plug-ins of the key ("opplugins"), which it creates for each run and
// calls around its write. Without the "ishasright" option the user needs that permission item. save
// and submit fail, before the plug-ins run, on a row that leaves one of the form's, else the
// entity's, "required" fields empty; they (and validate, which writes nothing) check the entity's
// "unique" fields against the batch and the stored rows; delete, enable and disable act on the rows
// given; donothing writes nothing itself. A plug-in's business error fails the operation,
// and any failure leaves the store as it was.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.host.Filters;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return executeOperate(entityNumber, operationKey, entityNumber, dataEntities, option);
    }

    /** Runs the operation of this key of a form (or of the entity itself) with the caller's option. */
    public static OperationResult executeOperate(String formId, String operationKey, String entityNumber,
                                                 DynamicObject[] dataEntities, OperateOption option) {
        MainEntityType type = Meta.entityType(entityNumber);
        String kind = Meta.operationType(formId, operationKey);
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        result.setBillDataCount(dataEntities.length);
        String permItem = Meta.operationPermItem(formId, operationKey);
        if (permItem != null && !"true".equals(opt.getVariableValue("ishasright"))
                && !PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                BizAppServiceHelp.getAppIdByFormNum(entityNumber), entityNumber, permItem)) {
            return fail(result, null, String.format("无“%1$s”的“%2$s”权限，请联系管理员。",
                    type.getDisplayName().getLocaleValue(), operationKey));
        }
        if (!KINDS.contains(kind)) {
            return fail(result, null, String.format("“%1$s”没有操作“%2$s”。", type.getDisplayName().getLocaleValue(), operationKey));
        }
        List<DynamicObject> rows = Arrays.asList(dataEntities);
        if ("save".equals(kind) || "submit".equals(kind)) {
            checkRequired(formId, type, rows, result);
            if (!result.isSuccess()) {
                return result;
            }
        }
        if ("save".equals(kind) || "submit".equals(kind) || "validate".equals(kind)) {
            checkUnique(type, rows, result);
            if (!result.isSuccess() || "validate".equals(kind)) {
                return result;
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String className : Meta.opPlugins(formId, operationKey)) {
            plugins.add(newPlugin(className, opt));
        }
        Object snapshot = Store.current().snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, dataEntities);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            write(kind, type, rows, result);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, dataEntities);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (KDBizException e) {
            Store.current().restore(snapshot);
            result.getSuccessPkIds().clear();
            return fail(result, null, e.getMessage());
        } catch (RuntimeException e) {
            Store.current().restore(snapshot);
            throw e;
        }
        return result;
    }

    private static final List<String> KINDS = Arrays.asList("save", "submit", "validate", "enable", "disable", "delete", "donothing");

    /** The write of the operation's kind; donothing writes nothing. */
    private static void write(String kind, MainEntityType type, List<DynamicObject> rows, OperationResult result) {
        DynamicObject[] dataEntities = rows.toArray(new DynamicObject[0]);
        switch (kind) {
            case "save":
            case "submit":
                rows.forEach(OperationServiceHelper::giveBoid);
                result.setSuccessPkIds(Store.current().save(dataEntities));
                break;
            case "enable":
            case "disable":
                rows.forEach(row -> row.set("enable", "enable".equals(kind) ? "1" : "0"));
                result.setSuccessPkIds(Store.current().save(dataEntities));
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                rows.forEach(row -> ids.add(row.getPkValue()));
                Store.current().delete(type.getName(), ids);
                result.setSuccessPkIds(ids);
                break;
            default:
                rows.forEach(row -> result.getSuccessPkIds().add(row.getPkValue()));
        }
    }

    private static AbstractOperationServicePlugIn newPlugin(String className, OperateOption option) {
        try {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(className)
                    .getDeclaredConstructor().newInstance();
            p.setOption(option);
            return p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create operation plug-in " + className, e);
        }
    }

    /** A new HR history record is its own business object. */
    private static void giveBoid(DynamicObject row) {
        if (row.containsProperty("boid") && row.getLong("boid") == 0L) {
            if (Values.toLong(row.getPkValue()) == 0L) {
                row.set("id", Store.current().newId());
            }
            row.set("boid", row.getPkValue());
        }
    }

    private static void checkRequired(String formId, MainEntityType type, List<DynamicObject> rows, OperationResult result) {
        for (String field : Meta.listedFields(formId, "required")) {
            for (DynamicObject row : rows) {
                if (Values.isEmpty(row.get(field))) {
                    fail(result, row.getPkValue(), String.format("请填写“%s”。", caption(type, field)));
                }
            }
        }
    }

    /**
     * Rows of the same business object (boid) may share a value; other rows may not. A listed
     * "field+other+..." is unique only among rows that share the other fields' values.
     */
    private static void checkUnique(MainEntityType type, List<DynamicObject> rows, OperationResult result) {
        for (String listed : Meta.listedFields(type.getName(), "unique")) {
            String[] fields = listed.split("\\+");
            String field = fields[0];
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                Object value = Values.plain(row.get(field));
                if (Values.isEmpty(value)) {
                    continue;
                }
                QFilter filter = new QFilter(field, "=", value);
                for (int k = 1; k < fields.length; k++) {
                    filter.and(new QFilter(fields[k], "=", Values.plain(row.get(fields[k]))));
                }
                boolean taken = false;
                for (int j = 0; j < i && !taken; j++) {
                    DynamicObject other = rows.get(j);
                    taken = Arrays.stream(fields).allMatch(f -> Filters.same(row.get(f), other.get(f))) && !sameObject(row, other);
                }
                for (DynamicObject stored : Store.current().load(type.getName(), new QFilter[]{filter}, null, -1)) {
                    taken = taken || !sameObject(row, stored);
                }
                if (taken) {
                    fail(result, row.getPkValue(), String.format("%1$s“%2$s”已存在。", caption(type, field), Values.text(value)));
                }
            }
        }
    }

    private static String caption(MainEntityType type, String field) {
        return type.getProperty(field).getDisplayName() == null ? field : type.getProperty(field).getDisplayName().getLocaleValue();
    }

    private static boolean sameObject(DynamicObject a, DynamicObject b) {
        if (a.containsProperty("boid") && a.getLong("boid") != 0L && a.getLong("boid") == b.getLong("boid")) {
            return true;
        }
        return Values.toLong(a.getPkValue()) != 0L && Filters.same(a.getPkValue(), b.getPkValue());
    }

    private static OperationResult fail(OperationResult result, Object pk, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.getAllErrorOrValidateInfo().add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public Object getPkValue() {
                return pk;
            }

            @Override
            public String toString() {
                return message;
            }
        });
        return result;
    }
}
