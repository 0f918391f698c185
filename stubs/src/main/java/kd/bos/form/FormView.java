// Stand-in for the host platform (kd.bos): the view of an open form: its plug-ins, model and controls, what is
// hidden, disabled or mandatory, and the messages and forms it has shown.
package kd.bos.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.DataStore;

public class FormView implements IFormView {

    /** Operations of the form itself; every other operation works on the bill's data. */
    private static final Set<String> FORM_OPERATIONS = new HashSet<>(Arrays.asList(
            "refresh", "close", "newentry", "deleteentry", "addtrade"));

    private final FormShowParameter formShowParameter;
    private final DataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    /** Tips and messages (text) and forms shown (FormShowParameter), in order. */
    private final List<Object> notices = new ArrayList<>();

    public FormView(FormShowParameter formShowParameter, DataModel model) {
        this.formShowParameter = formShowParameter;
        this.model = model;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        model.addDataModelChangeListener(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            Control control = createControl(key);
            if (control != null) {
                control.setKey(key);
                control.setView(this);
            }
            controls.put(key, control);
        }
        return (T) controls.get(key);
    }

    /**
     * The control of a key: a field's editor by the field's type, an entry's grid (a tree grid for a tree entry,
     * else a card entry, which is a grid too); other keys by the forms' naming of their containers: "tab..." a tab,
     * "tb..." or "...toolbar..." a toolbar, "...lab"/"...label" a label, "...section" a date range. Else none.
     */
    private Control createControl(String key) {
        IDataEntityProperty prop = model.getDataEntityType().findProperty(key);
        if (prop instanceof EntryProp) {
            return ((EntryProp) prop).isTree() ? new TreeEntryGrid() : new CardEntry();
        }
        if (prop instanceof DynamicProperty) {
            switch (((DynamicProperty) prop).getFieldType()) {
                case DynamicProperty.DATE:
                    return new DateEdit();
                case DynamicProperty.REF:
                case DynamicProperty.MULREF:
                    return new BasedataEdit();
                case DynamicProperty.TEXT:
                    return new ComboEdit();
                default:
                    return new FieldEdit();
            }
        }
        String name = key.toLowerCase();
        if (name.startsWith("tab")) {
            return new Tab();
        } else if (name.startsWith("tb") || name.contains("toolbar")) {
            return new Toolbar();
        } else if (name.endsWith("lab") || name.endsWith("label")) {
            return new Label();
        } else if (name.endsWith("section")) {
            return new DateRangeEdit();
        }
        return null;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        notices.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add("error notification: " + message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        notices.add(parameter);
    }

    public List<Object> getNotices() {
        return notices;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = createOperate(operateKey).invokeOperation();
        notices.add("operation " + operateKey + ": " + (result.isSuccess() ? "success"
                : AbstractOperate.CANCELLED.equals(result.getMessage()) ? AbstractOperate.CANCELLED : "failed: " + result.getMessage()));
        return result;
    }

    public AbstractOperate createOperate(String operateKey) {
        AbstractOperate operate = FORM_OPERATIONS.contains(operateKey) ? new FormOperate() : new EntityOperate();
        operate.setOperateKey(operateKey);
        operate.setView(this);
        return operate;
    }

    @Override
    public void updateView(String key) {
    }

    /** beforeBindData and afterBindData on every plug-in. */
    public void bindData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.beforeBindData(e);
        }
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            plugin.afterBindData(e);
        }
    }

    /** Reloads the stored bill and binds it again (a bill never stored stays as it is). */
    public void refresh() {
        String entity = model.getDataEntityType().getName();
        Object pk = model.getDataEntity().getPkValue();
        if (DataStore.exists(entity, pk)) {
            model.setDataEntity(DataStore.load(entity, pk));
            bindData();
        }
    }

    /**
     * Adds the state of the form as "key what" = value: the status, what is shown or hidden, enabled or disabled,
     * and what has been set on the controls.
     */
    public void describe(Map<String, String> state) {
        state.put("status", formShowParameter.getStatus().name());
        for (Map.Entry<String, Boolean> entry : visible.entrySet()) {
            state.put(entry.getKey() + " visible", String.valueOf(entry.getValue()));
        }
        for (Map.Entry<String, Boolean> entry : enable.entrySet()) {
            state.put(entry.getKey() + " enabled", String.valueOf(entry.getValue()));
        }
        for (Control control : controls.values()) {
            if (control != null) {
                control.describe(state);
            }
        }
    }
}
