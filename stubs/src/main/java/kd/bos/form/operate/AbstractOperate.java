// Stand-in for the host platform (kd.bos): an operation of a form, run on its plug-ins' say-so.
package kd.bos.form.operate;

import java.util.ArrayList;

import kd.bos.entity.operate.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.IFormPlugin;

public abstract class AbstractOperate {

    public static final String CANCELLED = "cancelled";

    private String operateKey;
    private FormView view;
    private final OperateOption option = new OperateOption();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    protected FormView getView() {
        return view;
    }

    public void setView(FormView view) {
        this.view = view;
    }

    /**
     * beforeDoOperation on every plug-in; unless one cancels, the operation itself and then afterDoOperation
     * with its result. A business error of the operation itself is a failed result.
     */
    public OperationResult invokeOperation() {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return new OperationResult(false, CANCELLED);
        }
        OperationResult result;
        try {
            result = execute();
        } catch (KDException e) {
            result = new OperationResult(false, e.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
        for (IFormPlugin plugin : new ArrayList<>(view.getPlugins())) {
            plugin.afterDoOperation(after);
        }
        return result;
    }

    /** The work of the operation on the form's data. */
    protected abstract OperationResult execute();
}
