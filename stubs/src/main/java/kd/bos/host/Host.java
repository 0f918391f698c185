// Stand-in for the host platform (kd.bos): the Host does the platform's part for the plug-ins and services:
// it reads commands, one a line ('#' starts a comment), from a file or standard input, opens bill forms with
// their plug-ins, passes user actions to them as events, runs operations and services on the in-memory store,
// and prints what each command changed. A command that throws prints "error: <message>" and the script goes on.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

public class Host {

    /** Bill status of a new bill (saved). */
    private static final String STATUS_SAVE = "A";
    /** How a lookup opened from the field's button is told from one opened by typing ("getLookUpList"). */
    private static final String F7_BY_BUTTON = "click";
    private static final String F7_BY_TYPING = "getLookUpList";

    private final PrintStream echo;
    private final StringBuilder output = new StringBuilder();
    private Path scriptDir;

    private FormView view;
    private List<String> pluginClasses = new ArrayList<>();
    private Object lastResult;

    /** What the open form and the store held when the command began. */
    private Map<String, Printer.Line> modelBefore;
    private Map<String, String> stateBefore;
    private int noticesBefore;
    private Map<String, Map<String, Printer.Line>> storeBefore;

    /** A Host that keeps what it prints (run returns it). */
    public Host() {
        this(null);
    }

    /** A Host that also prints to echo (System.out for the command line). */
    public Host(PrintStream echo) {
        this.echo = echo;
    }

    /** Runs the script file named by the argument, or the commands on standard input. */
    public static void main(String[] args) throws IOException {
        Host host = new Host(System.out);
        if (args.length > 0) {
            host.runScript(Paths.get(args[0]));
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                host.runLine(line, true);
            }
        }
    }

    /** Runs the commands of a script; data files it loads are found beside it. Returns what it printed. */
    public String runScript(Path script) throws IOException {
        scriptDir = script.toAbsolutePath().getParent();
        int start = output.length();
        for (String line : Files.readAllLines(script, StandardCharsets.UTF_8)) {
            runLine(line, true);
        }
        return output.substring(start);
    }

    /** Runs one command (or several, one a line) and returns what it printed. */
    public String run(String commands) {
        int start = output.length();
        for (String line : commands.split("\r?\n")) {
            runLine(line, false);
        }
        return output.substring(start);
    }

    /** The view of the open form (null before the first open). */
    public FormView getView() {
        return view;
    }

    /** The data model of the open form. */
    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** What the last call command returned. */
    public Object getLastResult() {
        return lastResult;
    }

    private void runLine(String line, boolean echoCommand) {
        String command = line.trim();
        if (command.isEmpty() || command.startsWith("#")) {
            return;
        }
        if (echoCommand) {
            println("> " + command);
        }
        List<String> args = tokens(command);
        String name = args.get(0);
        boolean tracked = !"load".equals(name) && !"show".equals(name) && !"print".equals(name);
        if (tracked) {
            remember();
        }
        String error = null;
        try {
            execute(name, args, command);
        } catch (Throwable t) {
            error = message(t);
        }
        if (tracked) {
            printChanges();
        }
        if (error != null) {
            println("error: " + error);
        }
    }

    private static String message(Throwable t) {
        while (t instanceof InvocationTargetException && t.getCause() != null) {
            t = t.getCause();
        }
        if (t instanceof KDException) {
            return t.getMessage();
        }
        return t.toString();
    }

    private void execute(String name, List<String> args, String command) throws Exception {
        switch (name) {
            case "load":
                load(arg(args, 1));
                break;
            case "open":
                open(args);
                break;
            case "set":
                set(arg(args, 1), arg(args, 2), args.size() > 3 ? Integer.parseInt(args.get(3)) : -1);
                break;
            case "click":
                click(arg(args, 1));
                break;
            case "tab":
                tab(arg(args, 1));
                break;
            case "row":
                row(arg(args, 1), Integer.parseInt(arg(args, 2)));
                break;
            case "link":
                link(arg(args, 1), Integer.parseInt(arg(args, 2)));
                break;
            case "f7":
                boolean typed = "typed".equals(args.get(args.size() - 1));
                f7(arg(args, 1), args.size() > (typed ? 3 : 2) ? Integer.parseInt(args.get(2)) : -1, typed);
                break;
            case "op":
                op(arg(args, 1));
                break;
            case "closed":
                closed(args, command);
                break;
            case "copy":
                copy();
                break;
            case "import":
                importData();
                break;
            case "show":
                show();
                break;
            case "opservice":
                opservice(args);
                break;
            case "call":
                call(args);
                break;
            case "print":
                print(arg(args, 1), args.size() > 2 ? args.get(2) : null);
                break;
            default:
                throw new KDException("unknown command " + name);
        }
    }

    // ---------------------------------------------------------------- commands

    private void load(String file) throws IOException {
        Path path = Paths.get(file);
        if (!Files.exists(path) && scriptDir != null && Files.exists(scriptDir.resolve(file))) {
            path = scriptDir.resolve(file);
        }
        String json = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        for (Map.Entry<String, Integer> count : StoreLoader.load(json).entrySet()) {
            println("loaded " + count.getKey() + ": " + count.getValue());
        }
    }

    /** open entity new|id [key=value]... pluginClass...; on a new bill, a key naming a header field fills it (as a push does). */
    private void open(List<String> args) throws Exception {
        String entity = arg(args, 1);
        String which = arg(args, 2);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        boolean isNew = "new".equals(which);
        DynamicObject data;
        if (isNew) {
            data = new DynamicObject(type);
            if (data.containsProperty("billstatus")) {
                data.set("billstatus", STATUS_SAVE);
            }
        } else {
            data = DataStore.load(entity, Long.valueOf(which));
            if (data == null) {
                throw new KDException(entity + " " + which + " is not stored");
            }
        }
        BillShowParameter parameter = newParameter(entity, isNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (!isNew) {
            parameter.setPkId(data.getPkValue());
        }
        List<String> classes = new ArrayList<>();
        for (String arg : args.subList(3, args.size())) {
            int eq = arg.indexOf('=');
            IDataEntityProperty field = eq > 0 && isNew ? type.getProperty(arg.substring(0, eq)) : null;
            if (field != null && !(field instanceof EntryProp)) {
                data.set(field.getName(), parse(arg.substring(eq + 1)));
            } else if (eq > 0) {
                parameter.setCustomParam(arg.substring(0, eq), parse(arg.substring(eq + 1)));
            } else {
                classes.add(arg);
            }
        }
        showForm(parameter, type, data, classes);
        println("opened " + entity + " " + which + " (" + parameter.getStatus() + ")");
        EventObject e = new EventObject(view);
        for (IFormPlugin plugin : plugins()) {
            plugin.registerListener(e);
        }
        if (isNew) {
            for (IFormPlugin plugin : plugins()) {
                plugin.afterCreateNewData(e);
            }
        }
        view.bindData();
    }

    private static BillShowParameter newParameter(String entity, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        parameter.setAppId(entity.contains("_") ? entity.substring(0, entity.indexOf('_')) : entity);
        parameter.setStatus(status);
        return parameter;
    }

    /** A new form of the bill with new plug-ins; what it holds before the plug-ins run is what changes are told from. */
    private void showForm(BillShowParameter parameter, MainEntityType type, DynamicObject data, List<String> classes)
            throws Exception {
        FormView form = new FormView(parameter, new DataModel(type, data));
        for (String className : classes) {
            Class<?> pluginClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            form.addPlugin((IFormPlugin) pluginClass.getDeclaredConstructor().newInstance());
        }
        view = form;
        pluginClasses = classes;
        modelBefore = Printer.flatten(data);
        stateBefore = state();
        noticesBefore = 0;
    }

    /**
     * A user edit: beforeFieldPostBack, then the value goes to the model (an entry field to that row or the current
     * one; the row after the last is added first, as the entry's add-row button does).
     */
    private void set(String field, String text, int row) {
        IDataModel model = model();
        IDataEntityProperty prop = property(field);
        Object value = "null".equals(text) ? null : text;
        boolean header = prop.getParent() == model.getDataEntityType();
        if (!header) {
            String entryKey = prop.getParent().getName();
            if (row >= 0) {
                if (row == model.getEntryRowCount(entryKey)) {
                    model.createNewEntryRow(entryKey);
                }
                model.setEntryCurrentRowIndex(entryKey, row);
            } else {
                row = model.getEntryCurrentRowIndex(entryKey);
            }
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view.getControl(field), value);
        for (IFormPlugin plugin : plugins()) {
            plugin.beforeFieldPostBack(e);
        }
        if (e.isCancel()) {
            println("cancelled");
            return;
        }
        if (header) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
    }

    /** A button (its click listeners) or a toolbar item (beforeItemClick, then itemClick). */
    private void click(String key) {
        Control control = form().getControl(key);
        if (control instanceof TextEdit && !((TextEdit) control).getButtonClickListeners().isEmpty()) {
            EventObject e = new EventObject(control);
            for (ClickListener listener : new ArrayList<>(((TextEdit) control).getButtonClickListeners())) {
                listener.click(e);
            }
            return;
        }
        List<ItemClickListener> listeners = new ArrayList<>();
        for (IFormPlugin plugin : plugins()) {
            if (plugin instanceof AbstractBillPlugIn) {
                listeners.add(plugin);
            }
        }
        for (Control toolbar : view.getControls().values()) {
            if (toolbar instanceof Toolbar) {
                for (ItemClickListener listener : ((Toolbar) toolbar).getItemClickListeners()) {
                    if (!listeners.contains(listener)) {
                        listeners.add(listener);
                    }
                }
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(view, key);
        for (ItemClickListener listener : listeners) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            println("cancelled");
            return;
        }
        ItemClickEvent e = new ItemClickEvent(view, key);
        for (ItemClickListener listener : listeners) {
            listener.itemClick(e);
        }
    }

    private void tab(String tabKey) {
        for (Control control : new ArrayList<>(form().getControls().values())) {
            if (control instanceof Tab) {
                TabSelectEvent e = new TabSelectEvent(control, tabKey);
                for (TabSelectListener listener : new ArrayList<>(((Tab) control).getTabSelectListeners())) {
                    listener.tabSelected(e);
                }
            }
        }
    }

    private void row(String entryKey, int row) {
        EntryGrid grid = grid(entryKey);
        model().setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            listener.entryRowClick(e);
        }
    }

    private void link(String field, int row) {
        IDataEntityProperty prop = property(field);
        if (prop.getParent() == model().getDataEntityType()) {
            throw new KDException(field + " is not an entry field");
        }
        String entryKey = prop.getParent().getName();
        EntryGrid grid = grid(entryKey);
        model().setEntryCurrentRowIndex(entryKey, row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperClickListeners())) {
            listener.hyperLinkClick(e);
        }
    }

    /**
     * The lookup of a reference field (opened by its button, or by text typed into it when the last word is "typed"):
     * beforeF7Select, then the list of the stored records that pass its filters.
     */
    private void f7(String field, int row, boolean typed) {
        IDataEntityProperty prop = property(field);
        if (!(prop instanceof DynamicProperty) || ((DynamicProperty) prop).getRefEntity() == null) {
            throw new KDException(field + " is not a reference field");
        }
        if (row >= 0 && prop.getParent() != model().getDataEntityType()) {
            model().setEntryCurrentRowIndex(prop.getParent().getName(), row);
        }
        String refEntity = ((DynamicProperty) prop).getRefEntity();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(refEntity,
                DynamicProperty.MULREF.equals(((DynamicProperty) prop).getFieldType()));
        BasedataEdit edit = form().getControl(field);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, parameter, typed ? F7_BY_TYPING : F7_BY_BUTTON);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            println("f7 " + field + ": cancelled");
            return;
        }
        List<DynamicObject> rows = DataStore.query(refEntity, parameter.getListFilterParameter().toArray());
        println("f7 " + field + ": " + rows.size() + " rows of " + refEntity);
        for (DynamicObject record : rows) {
            println("  " + Printer.formatReference(record));
        }
        view.showForm(parameter);
    }

    private void op(String operateKey) {
        AbstractOperate operate = form().createOperate(operateKey);
        OperationResult result = operate.invokeOperation();
        println("op " + operateKey + ": " + outcome(result));
        for (Map.Entry<String, String> variable : operate.getOption().getVariables().entrySet()) {
            println("option " + variable.getKey() + " = " + variable.getValue());
        }
    }

    private static String outcome(OperationResult result) {
        if (result.isSuccess()) {
            return "success";
        }
        return AbstractOperate.CANCELLED.equals(result.getMessage()) ? AbstractOperate.CANCELLED : "failed: " + result.getMessage();
    }

    /** closed actionId rows [entity:]id... | map key=value... | text rest-of-line */
    private void closed(List<String> args, String command) {
        String actionId = arg(args, 1);
        String kind = arg(args, 2);
        FormShowParameter shown = null;
        List<Object> notices = form().getNotices();
        for (int i = notices.size() - 1; i >= 0 && shown == null; i--) {
            if (notices.get(i) instanceof FormShowParameter) {
                FormShowParameter parameter = (FormShowParameter) notices.get(i);
                if (parameter.getCloseCallBack() != null && actionId.equals(parameter.getCloseCallBack().getActionId())) {
                    shown = parameter;
                }
            }
        }
        Object returnData;
        if ("rows".equals(kind)) {
            returnData = selectedRows(args.subList(3, args.size()), shown);
        } else if ("map".equals(kind)) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String pair : args.subList(3, args.size())) {
                int eq = pair.indexOf('=');
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            returnData = map;
        } else if ("text".equals(kind)) {
            int at = command.indexOf(" text ");
            returnData = at < 0 ? "" : command.substring(at + 6).trim();
        } else {
            throw new KDException("closed " + actionId + ": rows, map or text expected");
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(shown == null ? view : shown, actionId, returnData);
        CloseCallBack callBack = shown == null ? null : shown.getCloseCallBack();
        if (callBack != null && plugins().contains(callBack.getPlugin())) {
            callBack.getPlugin().closedCallBack(e);
        } else {
            for (IFormPlugin plugin : plugins()) {
                plugin.closedCallBack(e);
            }
        }
    }

    /**
     * The picked rows: "entity:id", or an id of the list's entity (else of the one entity storing that id); number
     * and bill number from the store.
     */
    private static ListSelectedRowCollection selectedRows(List<String> ids, FormShowParameter shown) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        String listEntity = shown == null || shown.getFormId() == null || !EntityMetadataCache.exists(shown.getFormId())
                ? null : shown.getFormId();
        for (String id : ids) {
            int colon = id.indexOf(':');
            Long pk = Long.valueOf(id.substring(colon + 1));
            String entity = colon > 0 ? id.substring(0, colon) : listEntity != null ? listEntity : storingEntity(pk);
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = entity == null ? null : DataStore.load(entity, pk);
            if (record != null) {
                row.setNumber(record.containsProperty("number") ? record.getString("number") : null);
                row.setBillNo(record.containsProperty("billno") ? record.getString("billno") : null);
            }
            rows.add(row);
        }
        return rows;
    }

    private static String storingEntity(Long pk) {
        String found = null;
        for (String entity : storedEntities()) {
            if (DataStore.exists(entity, pk)) {
                if (found != null) {
                    return null;
                }
                found = entity;
            }
        }
        return found;
    }

    /** A new bill copied from the open one (new ids, saved status) in a new form: afterCopyData, then binding. */
    private void copy() throws Exception {
        DynamicObject source = model().getDataEntity();
        DynamicObject data = DataStore.copy(source);
        data.setPkValue(0L);
        renewRowIds(data);
        if (data.containsProperty("billstatus")) {
            data.set("billstatus", STATUS_SAVE);
        }
        String entity = model().getDataEntityType().getName();
        showForm(newParameter(entity, OperationStatus.ADDNEW), model().getDataEntityType(), data, pluginClasses);
        println("copied " + entity + " (ADDNEW)");
        EventObject e = new EventObject(view);
        for (IFormPlugin plugin : plugins()) {
            plugin.registerListener(e);
        }
        for (IFormPlugin plugin : plugins()) {
            plugin.afterCopyData(e);
        }
        view.bindData();
    }

    /** New ids for the entry rows of a copy (a tree row's parent id follows its parent). */
    private static void renewRowIds(DynamicObject obj) {
        for (IDataEntityProperty prop : obj.getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                Map<Object, Long> newIds = new LinkedHashMap<>();
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : rows) {
                    long id = DataStore.nextId();
                    newIds.put(row.getPkValue(), id);
                    row.set("id", id);
                    renewRowIds(row);
                }
                if (((EntryProp) prop).isTree()) {
                    for (DynamicObject row : rows) {
                        Long pid = newIds.get(row.get("pid"));
                        row.set("pid", pid == null ? 0L : pid);
                    }
                }
            }
        }
    }

    private void importData() {
        ImportDataEventArgs e = new ImportDataEventArgs(model());
        for (IFormPlugin plugin : plugins()) {
            plugin.afterImportData(e);
        }
    }

    /** The open form: its values, hidden, disabled and mandatory controls, what is set on controls, tips and forms shown. */
    private void show() {
        FormView form = form();
        IDataModel model = form.getModel();
        println("form " + model.getDataEntityType().getName() + " " + model.getDataEntity().getPkValue()
                + " (" + form.getFormShowParameter().getStatus() + ")" + (model.getDataChanged() ? " changed" : ""));
        for (String line : Printer.lines(Printer.flatten(model.getDataEntity()))) {
            println(line);
        }
        List<String> hidden = new ArrayList<>();
        List<String> disabled = new ArrayList<>();
        List<String> mandatory = new ArrayList<>();
        for (Map.Entry<String, String> line : state().entrySet()) {
            String key = line.getKey();
            String value = line.getValue();
            if (key.endsWith(" visible")) {
                if ("false".equals(value)) {
                    hidden.add(key.substring(0, key.length() - 8));
                }
            } else if (key.endsWith(" enabled")) {
                if ("false".equals(value)) {
                    disabled.add(key.substring(0, key.length() - 8));
                }
            } else if (key.endsWith(" mandatory")) {
                if ("true".equals(value)) {
                    mandatory.add(key.substring(0, key.length() - 10));
                }
            } else if (!"status".equals(key)) {
                println(key + " = " + value);
            }
        }
        if (!hidden.isEmpty()) {
            println("hidden: " + String.join(", ", hidden));
        }
        if (!disabled.isEmpty()) {
            println("disabled: " + String.join(", ", disabled));
        }
        if (!mandatory.isEmpty()) {
            println("mandatory: " + String.join(", ", mandatory));
        }
        for (Object notice : form.getNotices()) {
            println(notice(notice));
        }
    }

    /** opservice serviceClass entity id...: process on the stored bills, then they are stored again. */
    private void opservice(List<String> args) throws Exception {
        Class<?> serviceClass = Class.forName(arg(args, 1), true, Thread.currentThread().getContextClassLoader());
        String entity = arg(args, 2);
        List<DynamicObject> bills = new ArrayList<>();
        for (String id : args.subList(3, args.size())) {
            DynamicObject bill = DataStore.load(entity, Long.valueOf(id));
            if (bill == null) {
                throw new KDException(entity + " " + id + " is not stored");
            }
            bills.add(bill);
        }
        Object service = serviceClass.getDeclaredConstructor().newInstance();
        Method process = serviceClass.getMethod("process", DynamicObject[].class);
        process.invoke(service, (Object) bills.toArray(new DynamicObject[0]));
        for (DynamicObject bill : bills) {
            DataStore.save(bill);
        }
        println("opservice " + serviceClass.getSimpleName() + ": " + bills.size() + " " + entity);
    }

    /** call class method arg...: a public method with that many parameters; entity:id is the stored record. */
    private void call(List<String> args) throws Exception {
        Class<?> targetClass = Class.forName(arg(args, 1), true, Thread.currentThread().getContextClassLoader());
        String methodName = arg(args, 2);
        List<Object> values = new ArrayList<>();
        for (String arg : args.subList(3, args.size())) {
            values.add(callArgument(arg));
        }
        for (Method method : targetClass.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != values.size()) {
                continue;
            }
            Object[] params = convert(method.getParameterTypes(), values);
            if (params == null) {
                continue;
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : targetClass.getDeclaredConstructor().newInstance();
            lastResult = method.invoke(target, params);
            if (method.getReturnType() != void.class) {
                printResult("result", lastResult);
            }
            return;
        }
        throw new KDException("no public method " + methodName + " of " + targetClass.getName() + " takes " + values);
    }

    private static Object callArgument(String arg) {
        int colon = arg.indexOf(':');
        if (colon > 0 && arg.substring(colon + 1).matches("-?\\d+") && EntityMetadataCache.exists(arg.substring(0, colon))) {
            DynamicObject record = DataStore.load(arg.substring(0, colon), Long.valueOf(arg.substring(colon + 1)));
            if (record == null) {
                throw new KDException(arg + " is not stored");
            }
            return record;
        }
        if (arg.matches("-?\\d+")) {
            return Long.valueOf(arg);
        }
        return arg;
    }

    /** The arguments as the parameter types take them, or null when they do not fit. */
    private static Object[] convert(Class<?>[] types, List<Object> values) {
        Object[] params = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = values.get(i);
            Class<?> type = types[i];
            if (type.isInstance(value)) {
                params[i] = value;
            } else if (value instanceof Long && (type == long.class || type == Long.class)) {
                params[i] = value;
            } else if (value instanceof Long && (type == int.class || type == Integer.class)) {
                params[i] = ((Long) value).intValue();
            } else if (value instanceof Long && type == BigDecimal.class) {
                params[i] = BigDecimal.valueOf((Long) value);
            } else if (value instanceof Long && type == String.class) {
                params[i] = String.valueOf(value);
            } else if (value instanceof String && (type == boolean.class || type == Boolean.class)
                    && ("true".equals(value) || "false".equals(value))) {
                params[i] = Boolean.valueOf((String) value);
            } else if (value instanceof String && type == Date.class) {
                params[i] = DynamicObject.toDate(value);
            } else if (value instanceof String && type == BigDecimal.class && ((String) value).matches("-?\\d*\\.\\d+")) {
                params[i] = new BigDecimal((String) value);
            } else {
                return null;
            }
        }
        return params;
    }

    private void printResult(String prefix, Object result) {
        if (result instanceof DynamicObject) {
            println(prefix + " = " + ((DynamicObject) result).getDataEntityType().getName() + " "
                    + ((DynamicObject) result).getPkValue());
            for (String line : Printer.lines(Printer.flatten((DynamicObject) result))) {
                println(prefix + "." + line);
            }
        } else if (result instanceof Map) {
            if (((Map<?, ?>) result).isEmpty()) {
                println(prefix + " = {}");
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
                printResult(prefix + "." + entry.getKey(), entry.getValue());
            }
        } else if (result != null && !(result instanceof DynamicObjectCollection)
                && (result instanceof List || result.getClass().isArray())) {
            List<Object> items = Printer.items(result);
            if (items.isEmpty()) {
                println(prefix + " = []");
            }
            for (int i = 0; i < items.size(); i++) {
                printResult(prefix + "[" + i + "]", items.get(i));
            }
        } else {
            println(prefix + " = " + Printer.format(result));
        }
    }

    /** print entity [id]: stored records. */
    private void print(String entity, String id) {
        List<DynamicObject> records = new ArrayList<>();
        if (id == null) {
            records.addAll(DataStore.loadAll(entity));
        } else if (DataStore.load(entity, Long.valueOf(id)) != null) {
            records.add(DataStore.load(entity, Long.valueOf(id)));
        }
        if (records.isEmpty()) {
            println("no " + entity + (id == null ? "" : " " + id));
        }
        for (DynamicObject record : records) {
            println(entity + " " + record.getPkValue());
            for (String line : recordLines(Printer.flatten(record))) {
                println("  " + line);
            }
        }
    }

    // ---------------------------------------------------------------- what a command changed

    private void remember() {
        if (view != null) {
            modelBefore = Printer.flatten(view.getModel().getDataEntity());
            stateBefore = state();
            noticesBefore = view.getNotices().size();
        }
        storeBefore = store();
    }

    private void printChanges() {
        if (view != null) {
            for (String line : Printer.diff(modelBefore, Printer.flatten(view.getModel().getDataEntity()))) {
                println(line);
            }
            for (String line : Printer.diffState(stateBefore, state())) {
                println(line);
            }
        }
        Map<String, Map<String, Printer.Line>> storeAfter = store();
        for (Map.Entry<String, Map<String, Printer.Line>> record : storeAfter.entrySet()) {
            Map<String, Printer.Line> before = storeBefore.get(record.getKey());
            if (before == null) {
                println("new " + record.getKey());
                for (String line : recordLines(record.getValue())) {
                    println("  " + line);
                }
            } else {
                List<String> changed = Printer.diff(before, record.getValue());
                if (!changed.isEmpty()) {
                    println("changed " + record.getKey());
                    for (String line : changed) {
                        println("  " + line);
                    }
                }
            }
        }
        for (String record : storeBefore.keySet()) {
            if (!storeAfter.containsKey(record)) {
                println("deleted " + record);
            }
        }
        if (view != null) {
            List<Object> notices = view.getNotices();
            for (Object notice : notices.subList(Math.min(noticesBefore, notices.size()), notices.size())) {
                println(notice(notice));
            }
        }
    }

    /** The lines of a stored record, without its id (printed with the entity). */
    private static List<String> recordLines(Map<String, Printer.Line> record) {
        Map<String, Printer.Line> lines = new LinkedHashMap<>(record);
        lines.remove("id");
        return Printer.lines(lines);
    }

    private Map<String, String> state() {
        Map<String, String> state = new LinkedHashMap<>();
        view.describe(state);
        return state;
    }

    /** Every stored record ("entity id") as lines. */
    private static Map<String, Map<String, Printer.Line>> store() {
        Map<String, Map<String, Printer.Line>> records = new TreeMap<>();
        for (String entity : storedEntities()) {
            for (DynamicObject record : DataStore.loadAll(entity)) {
                records.put(entity + " " + record.getPkValue(), Printer.flatten(record));
            }
        }
        return records;
    }

    /** The entities that store records (a union entity, such as all trade bills, stores none itself). */
    private static List<String> storedEntities() {
        List<String> entities = new ArrayList<>();
        for (String entity : DataStore.entities()) {
            if (!EntityMetadataCache.exists(entity) || EntityMetadataCache.getDataEntityType(entity).getUnionEntities().isEmpty()) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /** A tip or message as printed, or a form shown: its id, status, bill, callback, filters, rows and parameters. */
    private static String notice(Object notice) {
        if (!(notice instanceof FormShowParameter)) {
            return String.valueOf(notice);
        }
        FormShowParameter parameter = (FormShowParameter) notice;
        StringBuilder text = new StringBuilder("form: ").append(parameter.getFormId());
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            text.append(" list").append(list.isMultiSelect() ? " multi" : "");
            if (list.getListFilterParameter().toArray().length > 0) {
                text.append(" filter ").append(Printer.format(list.getListFilterParameter().toArray()));
            }
            if (list.getSelectedRows() != null) {
                text.append(" selected ").append(Printer.format(list.getSelectedRows()));
            }
        } else {
            text.append(' ').append(parameter.getStatus());
        }
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            text.append(" pk ").append(((BillShowParameter) parameter).getPkId());
        }
        if (parameter.getOpenStyle().getShowType() != null) {
            text.append(' ').append(parameter.getOpenStyle().getShowType());
        }
        if (parameter.getCloseCallBack() != null) {
            text.append(" callback ").append(parameter.getCloseCallBack().getActionId());
        }
        if (!parameter.getCustomParams().isEmpty()) {
            text.append(" params ").append(Printer.format(parameter.getCustomParams()));
        }
        return text.toString();
    }

    // ---------------------------------------------------------------- helpers

    private void println(String line) {
        output.append(line).append('\n');
        if (echo != null) {
            echo.println(line);
        }
    }

    private FormView form() {
        if (view == null) {
            throw new KDException("no form is open");
        }
        return view;
    }

    private IDataModel model() {
        return form().getModel();
    }

    private List<IFormPlugin> plugins() {
        return new ArrayList<>(form().getPlugins());
    }

    private IDataEntityProperty property(String field) {
        IDataEntityProperty prop = model().getProperty(field);
        if (prop == null) {
            throw new KDException("field " + field + " does not exist in " + model().getDataEntityType().getName());
        }
        return prop;
    }

    private EntryGrid grid(String entryKey) {
        Control control = form().getControl(entryKey);
        if (!(control instanceof EntryGrid)) {
            throw new KDException(entryKey + " is not an entry");
        }
        return (EntryGrid) control;
    }

    private static String arg(List<String> args, int index) {
        if (index >= args.size()) {
            throw new KDException(args.get(0) + ": argument " + index + " missing");
        }
        return args.get(index);
    }

    /** A custom parameter's value: true/false, a whole number (Long) or text. */
    private static Object parse(String value) {
        if ("true".equals(value) || "false".equals(value)) {
            return Boolean.valueOf(value);
        }
        return value.matches("-?\\d+") ? Long.valueOf(value) : value;
    }

    /** The words of a command; "double quoted" words may hold spaces. */
    private static List<String> tokens(String command) {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = null;
        boolean quoted = false;
        for (char c : command.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (token == null) {
                    token = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (token != null) {
                    tokens.add(token.toString());
                    token = null;
                }
            } else {
                if (token == null) {
                    token = new StringBuilder();
                }
                token.append(c);
            }
        }
        if (token != null) {
            tokens.add(token.toString());
        }
        return tokens;
    }
}
