// Stand-in for the platform class of this name: runs an entity operation on stored rows or given
// data entities without a form, through OperationServiceHelper.
package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = Store.current().find(entityNumber, pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return run(operationKey, entityNumber, rows, option);
    }

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entity = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        return run(operationKey, entity, Arrays.asList(dataEntities), option);
    }

    private static OperationResult run(String operationKey, String entity, List<DynamicObject> rows, OperateOption option) {
        // no data entities name no entity: there is nothing to run
        OperationResult result = entity == null ? new OperationResult() : OperationServiceHelper.executeOperate(operationKey,
                entity, rows.toArray(new DynamicObject[0]), option);
        Journal.add("operation " + operationKey + " on " + entity + ": " + result);
        return result;
    }
}
