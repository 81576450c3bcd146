// Stand-in for the platform class of this name: an open form. It holds the show parameter, the
// model, the page cache, the plug-ins and the state of its controls; it runs operations, shows
// child forms, records messages and confirms, and closes with a callback to its opener (when the
// user closes it, asking first about unsaved changes unless beforeClosed turned the check off; a
// "returndata" operation closes it after its afterDoOperation; "refresh" binds the data again).
// Its plug-ins are those of the request it serves; a confirm or close callback that names a plug-in
// reaches the plug-in of that class serving now. OK to a confirm shown with OKCancel answers Yes.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Meta;
import kd.bos.host.Pages;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final String CLOSE_CHECK = "close_check_data_change";
    protected FormShowParameter showParameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormView parent;
    private AbstractFormDataModel model;
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private MessageBoxOptions pendingOptions;
    private int request;
    private Object returnData;
    private boolean closed;
    private String title;

    /** Sets the view up for a show parameter; the host then adds plug-ins and fires the events. */
    public void init(FormShowParameter parameter, FormView parent) {
        this.showParameter = parameter;
        this.parent = parent;
        MainEntityType type = Meta.entityType(entityId());
        this.model = new AbstractFormDataModel(type) {
            @Override
            protected void fireChanged(PropertyChangedArgs args) {
                firePlugins(p -> p.propertyChanged(args));
            }
        };
    }

    /** The entity the form edits. */
    protected String entityId() {
        return Meta.entityOf(showParameter.getFormId());
    }

    /** Called by the host when the form has opened and bound its data; lists load their rows here. */
    public void afterOpen() {
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    /**
     * The view serves this request; false when it already does. Otherwise the plug-ins of the last
     * request give way, with the listeners the controls hold for them, and the host adds new ones.
     */
    public boolean serve(int request) {
        if (this.request == request) {
            return false;
        }
        this.request = request;
        plugins.clear();
        controls.values().forEach(Control::clearListeners);
        return true;
    }

    /** The host's own listeners, added once the plug-ins have registered theirs. */
    public void listen() {
    }

    /** The plug-in serving now in the place of one a callback names: the one of its class, else the one named. */
    private Object current(Object plugin) {
        return plugins.stream().filter(p -> plugin != null && p.getClass() == plugin.getClass()).findFirst()
                .map(Object.class::cast).orElse(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void firePlugins(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    /** Lets the plug-ins add control metadata while the form loads; each item updates the control of its "id". */
    public void loadCustomControlMetas() {
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(showParameter);
        firePlugins(p -> p.loadCustomControlMetas(args));
        for (Map<String, Object> item : args.getItems()) {
            updateControlMetadata(String.valueOf(item.get("id")), item);
        }
    }

    /** A custom client control raised an event: the plug-ins' customEvent hears it. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        firePlugins(p -> p.customEvent(args));
    }

    /** Fills the model: the stored record when a primary key is given, a new one otherwise. */
    public void loadData(Object pkId) {
        if (pkId != null && !"".equals(pkId) && !Values.isEmpty(pkId)) {
            DynamicObject obj = Store.current().find(model.getDataEntityType().getName(), pkId);
            if (obj != null) {
                model.setDataEntity(obj);
                firePlugins(p -> p.afterLoadData(new EventObject(this)));
                return;
            }
        }
        // values the plug-ins set for new data are its defaults: they fire no propertyChanged
        model.beginInit();
        model.setDataEntity(new DynamicObject(model.getDataEntityType()));
        firePlugins(p -> p.afterCreateNewData(new EventObject(this)));
        model.endInit();
    }

    public boolean isClosed() {
        return closed;
    }

    public List<String> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }

    public void putControlState(String key, String name, Object value) {
        controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(name, value);
        Journal.add("[" + getFormId() + "] control " + key + "." + name + " = " + Host.describe(value));
    }

    public Object getControlState(String key, String name) {
        Map<String, Object> state = controlStates.get(key);
        return state == null ? null : state.get(name);
    }

    private void note(String kind, String message) {
        messages.add(kind + ": " + message);
        Journal.add("[" + getFormId() + "] " + kind + ": " + message);
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @Override
    public void cacheFormShowParameter() {
        // the show parameter lives as long as the view
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return new LinkedHashMap<>(cache);
            }
        };
    }

    /** The control of this key: of the type the form metadata gives, or the editor of a field. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            if (c != null) {
                c.setKey(key);
                c.setView(this);
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    protected Control createControl(String key) {
        String type = Meta.controls(getFormId()).get(key);
        if (type != null) {
            return Host.newControl(type);
        }
        IDataEntityProperty p = fieldOf(key);
        if (p == null) {
            return null;
        }
        if (p instanceof EntryProp) {
            return Host.newControl("EntryGrid");
        }
        if (p instanceof MulBasedataProp) {
            return Host.newControl("MulBasedataEdit");
        }
        if (p instanceof BasedataProp) {
            return Host.newControl("BasedataEdit");
        }
        return Host.newControl(p instanceof DateTimeProp ? "DateEdit" : "FieldEdit");
    }

    private IDataEntityProperty fieldOf(String key) {
        try {
            return model.getProperty(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The parent view with its plug-ins, which serve this request too. */
    @Override
    public IFormView getParentView() {
        if (parent != null) {
            Host.serve(parent);
        }
        return parent;
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /** The view of this page with its plug-ins, which serve this request too. */
    @Override
    public IFormView getView(String pageId) {
        FormView view = Host.view(pageId);
        if (view != null) {
            Host.serve(view);
        }
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type.isInstance(model)) {
            return (T) model;
        }
        if (type.isInstance(this)) {
            return (T) this;
        }
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (name, param) ->
                    Journal.add("[" + getFormId() + "] client action " + name + " " + Host.describe(param));
        }
        return null;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            putControlState(key, "visible", visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            putControlState(key, "enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            putControlState(key, "enable[" + rowIndex + "]", enable);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
        Journal.add("[" + getFormId() + "] status = " + status);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title == null ? null : title.getLocaleValue();
        Journal.add("[" + getFormId() + "] title = " + this.title);
    }

    @Override
    public void updateView() {
        // the runner shows the model as it is after every act
    }

    @Override
    public void updateView(String key) {
        // the runner shows the model as it is after every act
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        putControlState(key, "metadata", metadata);
    }

    /** Opens a child form; one shown in a container of this form takes the place of the form shown there before. */
    @Override
    public void showForm(FormShowParameter parameter) {
        String target = parameter.getOpenStyle().getTargetKey();
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
            for (FormView child : Host.views()) {
                if (child.parent == this && child.showParameter.getOpenStyle().getShowType() == ShowType.InContainer
                        && target.equals(child.showParameter.getOpenStyle().getTargetKey())) {
                    child.close();
                }
            }
        }
        Host.open(parameter, this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = Meta.operationType(getFormId(), operateKey);
        FormOperate operate = "donothing".equals(type) ? new Donothing(operateKey, type, this, option)
                : new FormOperate(operateKey, type, this, option);
        ListSelectedRowCollection selected = selectedRowsForOperation();
        operate.setListSelectedData(selected);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Journal.add("[" + getFormId() + "] operation " + operateKey + " cancelled"
                    + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = runOperation(operateKey, type, option);
        if (!"close".equals(type)) {
            Journal.add("[" + getFormId() + "] operation " + operateKey + ": " + result
                    + (option.getVariables().isEmpty() ? "" : " " + option.getVariables()));
        }
        if (!closed) {
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result, selected);
            firePlugins(p -> p.afterDoOperation(after));
            if ("returndata".equals(type) && result.isSuccess()) {
                close();
            }
        }
        return result;
    }

    protected ListSelectedRowCollection selectedRowsForOperation() {
        return new ListSelectedRowCollection();
    }

    /** Runs the operation on the store through the engine; the list view runs it on its selected rows. */
    protected OperationResult runOperation(String operateKey, String type, OperateOption option) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        switch (type) {
            case "save":
            case "submit":
            case "delete":
            case "enable":
            case "disable":
            case "donothing":
                result = OperationServiceHelper.executeOperate(getFormId(), operateKey, getEntityId(), new DynamicObject[]{data}, option);
                if ("save".equals(type)) {
                    result = Pages.save(this, result, option);
                }
                if (result.isSuccess() && !"delete".equals(type) && !"donothing".equals(type)) {
                    model.setDataChanged(false);
                }
                break;
            case "close":
                close();
                break;
            case "newentry":
                model.createNewEntryRow(firstEntry());
                break;
            case "deleteentry":
                model.deleteEntryRows(firstEntry(), ((EntryGrid) getControl(firstEntry())).getSelectRows());
                ((EntryGrid) getControl(firstEntry())).selectRows(new int[0]);
                break;
            case "refresh":
                if (model.isDataLoaded()) {
                    loadData(data.getPkValue());
                }
                firePlugins(p -> p.beforeBindData(new EventObject(this)));
                firePlugins(p -> p.afterBindData(new EventObject(this)));
                break;
            default:
                break;
        }
        return result;
    }

    /** The entry that the entry operations (newentry, deleteentry) act on: the entity's first. */
    private String firstEntry() {
        for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        throw new IllegalStateException(getFormId() + " has no entry");
    }

    @Override
    public void showTipNotification(String message) {
        note("tip", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        note("success", message);
    }

    @Override
    public void showErrorNotification(String message) {
        note("error", message);
    }

    @Override
    public void showMessage(String message) {
        note("message", message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        note("operation result", String.valueOf(result));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        pendingOptions = options;
        note("confirm", message + " [" + options + "]");
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        pendingConfirm = listener;
        pendingOptions = options;
        note("confirm", message + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")") + " [" + options + "]");
    }

    /** The user answers the open confirm box; OK under OKCancel answers Yes. */
    public void answerConfirm(MessageBoxResult answer, String customValue) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open on " + getFormId());
        }
        pendingConfirm = null;
        MessageBoxResult result = answer == MessageBoxResult.OK && pendingOptions == MessageBoxOptions.OKCancel
                ? MessageBoxResult.Yes : answer;
        if (listener.getPlugin() == this) {
            if (result == MessageBoxResult.Yes) {
                close();
            }
            return;
        }
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, customValue);
        Object plugin = current(listener.getPlugin());
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).confirmCallBack(evt);
        } else {
            firePlugins(p -> p.confirmCallBack(evt));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        Journal.add("[" + getFormId() + "] return to parent: " + Host.describe(data));
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void sendFormAction(IFormView view) {
        Journal.add("[" + getFormId() + "] send actions to " + view.getFormId());
    }

    /** The user closes the form: unsaved changes are asked about first, unless beforeClosed turned the check off. */
    public void closeByUser() {
        close(true);
    }

    /** beforeClosed may cancel; otherwise the form closes and its opener's callback gets the data. */
    @Override
    public void close() {
        close(false);
    }

    private void close(boolean checkChanges) {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            Journal.add("[" + getFormId() + "] close cancelled");
            return;
        }
        if (checkChanges && before.isCheckDataChange() && model.getDataChanged()) {
            // unsaved changes: the user is asked first, and only a Yes closes without saving
            pendingConfirm = new ConfirmCallBackListener(CLOSE_CHECK, this);
            pendingOptions = MessageBoxOptions.YesNo;
            note("confirm", "检测到您有更改内容，是否不保存直接退出？ (" + model.getChangeDesc() + ") [YesNo]");
            return;
        }
        closed = true;
        Journal.add("[" + getFormId() + "] closed");
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            Host.serve(parent);
            ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            Object plugin = parent.current(callBack.getPlugin());
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).closedCallBack(evt);
            } else if (callBack.getPlugin() instanceof BasedataEdit) {
                ((BasedataEdit) callBack.getPlugin()).closedCallBack(evt);
            } else {
                parent.firePlugins(p -> {
                    if (p.getClass().getName().equals(callBack.getClassName())) {
                        p.closedCallBack(evt);
                    }
                });
            }
        }
    }
}
