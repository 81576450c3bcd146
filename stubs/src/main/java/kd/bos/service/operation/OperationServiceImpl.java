// Stand-in for the platform class of this name: runs an entity operation on the store without a
// form. Its kind comes from the entity's metadata ("operations"): save and submit write the rows
// (a new HR history record becomes its own business object), delete removes them; any other kind
// fails, saying so.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.current().find(entityNumber, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return run(operationKey, entityNumber, rows);
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        return run(operationKey, entity, Arrays.asList(dataEntities));
    }

    private static OperationResult run(String operationKey, String entity, List<DynamicObject> rows) {
        OperationResult result = new OperationResult();
        String type = entity == null ? operationKey : Meta.operationType(entity, operationKey);
        switch (type) {
            case "save":
            case "submit":
                for (DynamicObject row : rows) {
                    if (row.containsProperty("boid") && row.getLong("boid") == 0L) {
                        if (row.getLong("id") == 0L) {
                            row.set("id", Store.current().newId());
                        }
                        row.set("boid", row.getPkValue());
                    }
                }
                result.setSuccessPkIds(Store.current().save(rows.toArray(new DynamicObject[0])));
                break;
            case "delete":
                for (DynamicObject row : rows) {
                    result.getSuccessPkIds().add(row.getPkValue());
                }
                Store.current().delete(entity, result.getSuccessPkIds());
                break;
            default:
                result.setSuccess(false);
                result.setMessage("operation " + operationKey + " of " + entity + " is not a save or delete");
                break;
        }
        result.setBillDataCount(rows.size());
        Journal.add("operation " + operationKey + " on " + entity + ": " + result);
        return result;
    }
}
