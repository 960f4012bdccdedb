// Stand-in for the host platform: a form on the screen (its data model, controls, and what it shows).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {

    /** The control with that key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    <T extends FormShowParameter> T getFormShowParameter();

    IDataModel getModel();

    <T> T getService(Class<T> type);

    Object invokeOperation(String operateKey);

    /** Enables or locks the cells of an entry row. */
    void setEnable(Boolean enabled, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void updateView(String key);
}
