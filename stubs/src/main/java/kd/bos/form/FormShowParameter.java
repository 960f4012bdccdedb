// Stand-in for the host platform: the parameters a form is opened with (form id, custom parameters, open style, close button, callback).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormShowParameter {

    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private final OpenStyle openStyle = new OpenStyle();
    private boolean showClose = true;
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The custom parameters (changes go into the parameter). */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
