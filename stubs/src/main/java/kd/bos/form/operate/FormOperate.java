// Stand-in for the host platform (kd.bos): an operation of the form itself (refresh reloads the stored bill and
// binds it again; deleteentry deletes the current row of the bill's first entry, the row picked with the Host's
// "row" command; the others leave the work to the plug-ins).
package kd.bos.form.operate;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public class FormOperate extends AbstractOperate {

    @Override
    protected OperationResult execute() {
        if ("refresh".equals(getOperateKey())) {
            getView().refresh();
        } else if ("deleteentry".equals(getOperateKey())) {
            IDataModel model = getView().getModel();
            String entryKey = model.getDataEntityType().getAllEntities().get(0).getName();
            if (model.getEntryCurrentRowIndex(entryKey) >= 0) {
                model.deleteEntryRow(entryKey, model.getEntryCurrentRowIndex(entryKey));
            }
        }
        return new OperationResult(true, null);
    }
}
