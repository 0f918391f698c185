// Stand-in for the host platform (kd.bos): a form plug-in, called by the form on its events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * Declares far fewer events than the platform's interface, which also has ones such as initialize
 * and preOpenForm.
 */
public interface IFormPlugin extends IDataModelChangeListener, ItemClickListener {

    void setView(IFormView view);

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterCopyData(EventObject e);

    void afterImportData(ImportDataEventArgs e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void beforeFieldPostBack(BeforeFieldPostBackEvent e);

    void beforeDoOperation(BeforeDoOperationEventArgs args);

    void afterDoOperation(AfterDoOperationEventArgs args);

    void closedCallBack(ClosedCallBackEvent event);
}
