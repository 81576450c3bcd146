// Stand-in for the platform class of this name: an operation that changes no data and only reaches
// the plug-ins, with the list rows it was run on.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
    public Donothing(String operateKey, String operateType, IFormView view, OperateOption option) {
        super(operateKey, operateType, view, option);
    }
}
