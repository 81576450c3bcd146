// Stand-in for the platform class of this name: an operation run through the web API on records of
// a form's entity; the default runs the operation of its number on the store.
package kd.bos.form.operate.webapi;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Importer;

public abstract class AbstractOperateWebApi {
    private String operationNumber;

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public OperationResult execute(String formId, DynamicObject[] dataEntities, OperateOption option) {
        return Importer.operate(formId, operationNumber, dataEntities, option);
    }
}
