// Stand-in for the host platform (kd.bos): an operation of the form itself (refresh reloads the stored bill and
// binds it again; the others, such as entry operations, leave the work to the plug-ins).
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;

public class FormOperate extends AbstractOperate {

    @Override
    protected OperationResult execute() {
        if ("refresh".equals(getOperateKey())) {
            getView().refresh();
        }
        return new OperationResult(true, null);
    }
}
