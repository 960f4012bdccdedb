// Stand-in for the host platform: a form over one record (or a list form), keeping what the screen shows (see shows()).
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Records;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * It keeps the field values, enabled, visible and mandatory fields, tips, the forms it opened, client actions, updated
 * views, refreshes, F7 pickers opened, hyperlink clicks, tree nodes and its page cache. Each base-data field of the
 * record (header or entry) has a BasedataEdit control, made when first asked for; other controls (a tree, a list) are
 * added by the host. A field that is not base data has no control here.
 */
public class FormView implements IFormView {

    private final Model model;
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> viewState = new HashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shown = new ArrayList<>();
    private final List<FormShowParameter> closed = new ArrayList<>();
    private final List<Map<String, Object>> actions = new ArrayList<>();
    private final List<String> updated = new ArrayList<>();
    private final List<Map<String, Object>> pickers = new ArrayList<>();
    private final List<Map<String, Object>> hyperLinks = new ArrayList<>();
    private int refreshes;

    /** A form over the record, or a form without data when the record is null. */
    public FormView(DynamicObject record) {
        this.model = record == null ? null : new Model(record);
    }

    private static final class Model extends AbstractFormDataModel {
        Model(DynamicObject record) {
            super(record);
        }

        void reload() {
            DynamicObject stored = Store.load(getDataEntity().getDataEntityType().getName(), getDataEntity().getPkValue());
            if (stored != null) {
                setDataEntity(stored);
            }
        }
    }

    @Override
    public AbstractFormDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null && model != null) {
            DynamicProperty p = (DynamicProperty) model.getDataEntityType().getAllFields().get(key);
            if (p != null && (p.getKind() == Kind.REF || p.getKind() == Kind.MULREF)) {
                control = new BasedataEdit(key, p);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** Adds a control that is not a base-data field (a tree, a list). */
    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            throw new UnsupportedOperationException("no service " + type.getName() + " in the stand-in");
        }
        return type.cast(new IClientViewProxy() {
            @Override
            public void addAction(String name, Object param) {
                Map<String, Object> action = new LinkedHashMap<>();
                action.put("name", name);
                action.put("param", param);
                actions.add(action);
            }

            @Override
            public Object getViewState(String key) {
                return viewState.get(key);
            }
        });
    }

    /** The client posts the state of a control (e.g. a cursor position). */
    public void setViewState(String key, Object state) {
        viewState.put(key, state);
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    /** "refresh" reloads a stored record (a list shows its rows again); no other operation is written. */
    @Override
    public Object invokeOperation(String operateKey) {
        if (!"refresh".equals(operateKey)) {
            throw new UnsupportedOperationException("form operation " + operateKey + " is not in the stand-in");
        }
        refreshes++;
        if (model != null) {
            model.reload();
        }
        return null;
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + rowIndex + "]", value);
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shown.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void updateView(String key) {
        updated.add(key);
    }

    /** Binds a plug-in to this form and lets it register its listeners, as the platform does when it builds a form. */
    public void bind(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        plugin.registerListener(new EventObject(this));
    }

    /** The user opens the picker of a base-data field: its listeners run; true when it opens (none cancelled). */
    public boolean openF7(String key) {
        BasedataEdit edit = getControl(key);
        if (edit == null) {
            throw new IllegalArgumentException("no base-data field " + key + " on the form");
        }
        boolean opened = edit.openF7();
        Map<String, Object> picker = new LinkedHashMap<>();
        picker.put("field", key);
        picker.put("opened", opened);
        pickers.add(picker);
        return opened;
    }

    /** The user clicks a hyperlink cell of the list on the row of that record; the list plug-ins handle it first. */
    public void hyperLinkClick(String field, Object pk) {
        BillList list = null;
        for (Control c : controls.values()) {
            list = c instanceof BillList ? (BillList) c : list;
        }
        if (list == null) {
            throw new IllegalArgumentException("not a list form");
        }
        list.focus(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(list, field);
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        }
        Map<String, Object> click = new LinkedHashMap<>();
        click.put("field", field);
        click.put("row", pk);
        click.put("cancelled", args.isCancel());
        hyperLinks.add(click);
    }

    /** The user closes the forms this form opened, the last first; each close callback reaches its plug-in. */
    public void closeShownForms() {
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = shown.get(i);
            if (closed.contains(p)) {
                continue;
            }
            closed.add(p);
            CloseCallBack callBack = p.getCloseCallBack();
            if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId()));
            }
        }
    }

    /** What the form shows; empty parts are left out. */
    public Map<String, Object> shows() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (model != null) {
            m.put("entity", model.getDataEntityType().getName());
            m.put("values", Records.toMap(model.getDataEntity()));
            put(m, "changeEvents", model.getChangeEvents());
        }
        put(m, "enabled", enabled);
        put(m, "visible", visible);
        Map<String, Object> mustInput = new LinkedHashMap<>();
        Map<String, Object> listeners = new LinkedHashMap<>();
        Map<String, Object> trees = new LinkedHashMap<>();
        for (Control c : controls.values()) {
            if (c instanceof BasedataEdit && ((BasedataEdit) c).getMustInput() != null) {
                mustInput.put(c.getKey(), ((BasedataEdit) c).getMustInput());
            }
            if (c instanceof BasedataEdit && ((BasedataEdit) c).getListenerCount() > 0) {
                listeners.put(c.getKey(), ((BasedataEdit) c).getListenerCount());
            }
            if (c instanceof TreeView) {
                trees.put(c.getKey(), ((TreeView) c).getNodes());
            }
        }
        put(m, "mustInput", mustInput);
        put(m, "f7Listeners", listeners);
        put(m, "pickers", pickers);
        put(m, "tips", tips);
        put(m, "hyperLinks", hyperLinks);
        List<Map<String, Object>> forms = new ArrayList<>();
        for (FormShowParameter p : shown) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("formId", p.getFormId());
            f.put("showType", p.getOpenStyle().getShowType());
            f.put("showClose", p.isShowClose());
            f.put("customParams", p.getCustomParams());
            if (p.getCloseCallBack() != null) {
                f.put("closeCallBack", p.getCloseCallBack().getActionId());
            }
            f.put("closed", closed.contains(p));
            forms.add(f);
        }
        put(m, "formsShown", forms);
        put(m, "actions", actions);
        put(m, "updated", updated);
        if (refreshes > 0) {
            m.put("refreshes", refreshes);
        }
        put(m, "trees", trees);
        put(m, "pageCache", pageCache);
        return m;
    }

    private static void put(Map<String, Object> m, String key, Object part) {
        if (part instanceof Map ? !((Map<?, ?>) part).isEmpty() : !((List<?>) part).isEmpty()) {
            m.put(key, part);
        }
    }
}
