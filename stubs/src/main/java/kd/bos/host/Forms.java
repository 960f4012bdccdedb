// Stand-in for the host platform: how the host and tests open forms and lists and read back what they show.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public final class Forms {

    /** The key of the list control on a list form. */
    public static final String LIST_KEY = "billlistap";

    private Forms() {
    }

    /** A form whose model holds (a working copy of) the stored record. */
    public static FormView open(String entity, Object id) {
        DynamicObject record = Store.load(entity, id);
        if (record == null) {
            throw new IllegalArgumentException("no record " + entity + " " + id);
        }
        return new FormView(record);
    }

    /** A form over a record that is not stored (a new one). */
    public static FormView open(DynamicObject record) {
        return new FormView(record);
    }

    /** A list form of the entity opened with the custom parameters, its plug-in bound (listeners registered). */
    public static FormView openList(String entity, AbstractListPlugin plugin, Map<String, Object> params) {
        FormView list = new FormView(null);
        list.addControl(new BillList(LIST_KEY, entity));
        if (params != null) {
            list.getFormShowParameter().getCustomParams().putAll(params);
        }
        list.bind(plugin);
        return list;
    }

    /** What the form shows (see FormView.shows). */
    public static Map<String, Object> shows(IFormView view) {
        return ((FormView) view).shows();
    }

    /**
     * The runner's "list" step {"class": plug-in, "entity", "field", "row": id, "params": {list custom params},
     * "close": true}: a hyperlink click on the row as the platform makes it (registerListener, then the click), then,
     * with "close", the user closes the forms it opened. Returns what the list shows.
     */
    public static Map<String, Object> clickList(Class<?> pluginClass, JSONObject step) throws Exception {
        AbstractListPlugin plugin = (AbstractListPlugin) pluginClass.getDeclaredConstructor().newInstance();
        FormView list;
        try {
            list = openList(step.getString("entity"), plugin, step.getJSONObject("params"));
            list.hyperLinkClick(step.getString("field"), step.get("row"));
            if (step.getBooleanValue("close")) {
                list.closeShownForms();
            }
        } catch (RuntimeException e) {
            throw new InvocationTargetException(e);
        }
        return list.shows();
    }

    /** The form views of one runner step: arguments naming the same record share one view. */
    public static final class StepViews {

        private final Map<String, FormView> views = new LinkedHashMap<>();
        private final Map<String, JSONArray> pickers = new LinkedHashMap<>();

        /**
         * A view argument {"entity", "id" | "new": {...}, "params": {custom params}, "pageCache": {...},
         * "viewState": {control: state}, "controls": {key: "tree"}, "f7": [fields whose picker the user opens after
         * the call]} given as the parameter type asks: the view, its model, its bill (with "field": that entry's rows), a
         * plug-in bound to it, or its page cache.
         */
        public Object argument(JSONObject spec, Class<?> type) {
            String entity = spec.getString("entity");
            String key = entity + "#" + (spec.containsKey("new") ? "new" : spec.get("id"));
            FormView view = views.get(key);
            if (view == null) {
                view = entity == null ? new FormView(null) : spec.containsKey("new")
                        ? open(Records.build(entity, spec.getJSONObject("new"))) : open(entity, spec.get("id"));
                fill(view, spec);
                views.put(key, view);
                pickers.put(key, spec.getJSONArray("f7"));
            }
            if (type.isAssignableFrom(FormView.class)) {
                return view;
            }
            if (IDataModel.class.isAssignableFrom(type)) {
                return view.getModel();
            }
            if (type == IPageCache.class) {
                return view.getPageCache();
            }
            if (type == DynamicObject.class) {
                return view.getModel().getDataEntity();
            }
            if (type == DynamicObjectCollection.class) {
                return view.getModel().getDataEntity().getDynamicObjectCollection(spec.getString("field"));
            }
            if (AbstractFormPlugin.class.isAssignableFrom(type)) {
                AbstractFormPlugin plugin;
                try {
                    plugin = Modifier.isAbstract(type.getModifiers()) ? new AbstractListPlugin() {
                    } : (AbstractFormPlugin) type.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("cannot make a " + type.getName(), e);
                }
                view.bind(plugin);
                return plugin;
            }
            throw new IllegalArgumentException("a view cannot be passed as " + type.getName());
        }

        private static void fill(FormView view, JSONObject spec) {
            JSONObject part = spec.getJSONObject("params");
            if (part != null) {
                view.getFormShowParameter().getCustomParams().putAll(part);
            }
            part = spec.getJSONObject("pageCache");
            if (part != null) {
                IPageCache cache = view.getPageCache();
                part.forEach((k, v) -> cache.put(k, v == null ? null : v.toString()));
            }
            part = spec.getJSONObject("viewState");
            if (part != null) {
                part.forEach(view::setViewState);
            }
            part = spec.getJSONObject("controls");
            if (part != null) {
                part.forEach((k, kind) -> {
                    if (!"tree".equals(kind)) {
                        throw new IllegalArgumentException("control kind " + kind + " (only tree)");
                    }
                    view.addControl(new TreeView(k));
                });
            }
        }

        /** After the call: the user opens the pickers named in "f7"; returns what each view shows. */
        public List<Map<String, Object>> finish() {
            List<Map<String, Object>> all = new ArrayList<>();
            views.forEach((key, view) -> {
                JSONArray fields = pickers.get(key);
                for (int i = 0; fields != null && i < fields.size(); i++) {
                    view.openF7(fields.getString(i));
                }
                all.add(view.shows());
            });
            return all;
        }
    }
}
