// Stand-in for the host platform (kd.bos): an operation on the bill's data: save, submit, unsubmit, audit and
// unaudit store the bill with its new status, delete removes it; the others leave the work to the plug-ins.
package kd.bos.form.operate;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.DataStore;

public class EntityOperate extends FormOperate {

    /** Bill status values: saved, submitted, audited. */
    private static final String STATUS_SAVE = "A";
    private static final String STATUS_SUBMIT = "B";
    private static final String STATUS_AUDIT = "C";

    @Override
    protected OperationResult execute() {
        DynamicObject bill = getView().getModel().getDataEntity();
        switch (getOperateKey()) {
            case "save":
                if (bill.containsProperty("billstatus") && bill.getString("billstatus").isEmpty()) {
                    bill.set("billstatus", STATUS_SAVE);
                }
                store(bill);
                break;
            case "submit":
            case "unaudit":
                store(setStatus(bill, STATUS_SUBMIT));
                break;
            case "unsubmit":
                store(setStatus(bill, STATUS_SAVE));
                break;
            case "audit":
                store(setStatus(bill, STATUS_AUDIT));
                break;
            case "delete":
                DataStore.delete(bill.getDataEntityType().getName(), bill.getPkValue());
                break;
            default:
                break;
        }
        return new OperationResult(true, null);
    }

    private static DynamicObject setStatus(DynamicObject bill, String status) {
        if (bill.containsProperty("billstatus")) {
            bill.set("billstatus", status);
        }
        return bill;
    }

    /** Stores the bill (a new one gets its id); the form then edits the stored bill. */
    private void store(DynamicObject bill) {
        DataStore.save(bill);
        FormShowParameter parameter = getView().getFormShowParameter();
        if (parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(bill.getPkValue());
        }
    }
}
