// Part of the stand-in host: opens forms by id as the platform does. It creates the view, the
// plug-ins the form metadata names, and fires the opening events in the platform's order:
// setView, initialize, registerListener, preOpenForm, afterCreateNewData or afterLoadData,
// beforeBindData, afterBindData. Open views are found by page id. The platform's generic list
// (bos_list) shows the list form of its entity. Plug-ins live for one request (a user act): a view
// that serves a new request gets its plug-ins anew (setView, initialize, registerListener).
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    private static final String[] CONTROL_PACKAGES = {
            "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.", "kd.bos.list.",
            "kd.bos.ext.form.control.", "kd.bos.ext.hr.metadata.form.control."};
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static int pages;
    private static int requests;

    private Host() {
    }

    /** Forgets every open view and the journal; the store is reset apart (Store.reset). */
    public static synchronized void reset() {
        VIEWS.clear();
        pages = 0;
        requests = 0;
        Journal.clear();
    }

    public static synchronized FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** A new request (a user act) begins: views that serve it get their plug-ins anew. */
    public static synchronized void request() {
        requests++;
    }

    /** The view serves the current request: unless it already does, the plug-ins of the last one give way to new ones. */
    public static void serve(FormView view) {
        if (view.serve(requests)) {
            addPlugins(view);
            view.listen();
        }
    }

    /** Open views, oldest first. */
    public static synchronized List<FormView> views() {
        List<FormView> open = new ArrayList<>();
        for (FormView v : VIEWS.values()) {
            if (!v.isClosed()) {
                open.add(v);
            }
        }
        return open;
    }

    /** The newest open view of this form id, or the newest open view when the id is null. */
    public static synchronized FormView find(String formId) {
        List<FormView> open = views();
        for (int i = open.size() - 1; i >= 0; i--) {
            if (formId == null || formId.equals(open.get(i).getFormId())) {
                return open.get(i);
            }
        }
        throw new IllegalStateException("no open form " + (formId == null ? "" : formId));
    }

    /** The show parameter of one record of a form: the base-data one for a base-data entity. */
    public static BillShowParameter billParameter(String formId) {
        BillShowParameter p = "base".equals(Meta.kind(Meta.entityOf(formId))) ? new kd.bos.base.BaseShowParameter()
                : new BillShowParameter();
        p.setFormId(formId);
        return p;
    }

    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parameter instanceof ListShowParameter && (parameter.getFormId() == null
                || "bos_list".equals(parameter.getFormId()) || "hr_list".equals(parameter.getFormId()))) {
            // a list shown without a form id, or by a generic list form, shows the entity's list form
            parameter.setFormId(FormMetadataCache.getListFormConfig(((ListShowParameter) parameter).getBillFormId()).getListFormId());
        }
        String formId = parameter.getFormId();
        if (!Meta.exists(formId)) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        FormView view = parameter instanceof ListShowParameter ? new ListView() : new FormView();
        synchronized (Host.class) {
            parameter.setPageId(formId + "-" + (++pages));
            VIEWS.put(parameter.getPageId(), view);
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setParentFormId(parent.getFormId());
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(Meta.app(formId));
        }
        sendSerialized(parameter);
        view.init(parameter, parent);
        view.serve(requests);
        addPlugins(view);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.firePlugins(p -> p.preOpenForm(pre));
        sendSerialized(parameter);
        if (pre.isCancel()) {
            Journal.add("[" + formId + "] not opened" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            if (parent != null && pre.getCancelMessage() != null) {
                parent.showTipNotification(pre.getCancelMessage());
            }
            synchronized (Host.class) {
                VIEWS.remove(parameter.getPageId());
            }
            return view;
        }
        Journal.add("open " + formId + (parameter.getCaption() == null ? "" : " \"" + parameter.getCaption() + "\"")
                + " (" + parameter.getOpenStyle().getShowType()
                + (parameter.getOpenStyle().getTargetKey() == null ? "" : " in " + parameter.getOpenStyle().getTargetKey())
                + (parent == null ? "" : ", from " + parent.getFormId()) + ")"
                + (parameter.getCustomParams().isEmpty() ? "" : " params " + describe(parameter.getCustomParams())));
        view.loadCustomControlMetas();
        view.loadData(parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null);
        view.firePlugins(p -> p.beforeBindData(new EventObject(view)));
        view.firePlugins(p -> p.afterBindData(new EventObject(view)));
        Pages.open(view);
        view.afterOpen();
        return view;
    }

    /** The show parameter reaches the new page serialized, as the platform sends it: dates and enums as text. */
    private static void sendSerialized(FormShowParameter parameter) {
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof java.util.Date ? Values.formatDate((java.util.Date) v)
                : v instanceof Enum ? ((Enum<?>) v).name() : v);
    }

    private static void addPlugins(FormView view) {
        for (String className : Meta.plugins(view.getFormId())) {
            view.addPlugin(newPlugin(className));
        }
        view.firePlugins(AbstractFormPlugin::initialize);
        view.firePlugins(p -> p.registerListener(new EventObject(view)));
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    public static Control newControl(String type) {
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        } else {
            for (String p : CONTROL_PACKAGES) {
                names.add(p + type);
            }
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + name, e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    /** A short text for a value, as the runner prints it. */
    public static String describe(Object value) {
        if (value instanceof ListSelectedRowCollection) {
            List<Object> ids = new ArrayList<>();
            ((ListSelectedRowCollection) value).forEach(r -> ids.add(r.getPrimaryKeyValue()));
            return "selected rows " + ids;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getDataEntityType().getName() + "#" + obj.getPkValue();
        }
        if (value instanceof kd.bos.dataentity.entity.LocaleString) {
            return value.toString();
        }
        if (value instanceof int[]) {
            return java.util.Arrays.toString((int[]) value);
        }
        if (value instanceof java.util.Date) {
            return Values.formatDate((java.util.Date) value);
        }
        if (value instanceof Map || value instanceof java.util.Collection) {
            try {
                return JSON.toJSONString(value);
            } catch (RuntimeException e) {
                return String.valueOf(value);
            }
        }
        return String.valueOf(value);
    }
}
