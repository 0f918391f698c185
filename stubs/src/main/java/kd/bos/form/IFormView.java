// Stand-in for the host platform (kd.bos): the view of an open form (its model, controls, state and messages).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    /** The control of that key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void showTipNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showErrorNotification(String message);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);

    /** Sends the current value of a field or the rows of an entry to the client (nothing to do without a UI). */
    void updateView(String key);
}
