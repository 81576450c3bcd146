// Stand-in for the platform class of this name: an operation run from a form.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, String operateType, IFormView view, OperateOption option) {
        super(operateKey, operateType, view, option);
    }
}
