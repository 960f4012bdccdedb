/*
 * When the executeresult hyperlink in the billlistap list is clicked, opens pdb_datataskrunning as
 * a modal form for the selected row, passing that row's id and this list's custom parameters, and
 * refreshes the list when the form closes. The other handlers are empty or only call super.
 */
package kd.scm.srm.common;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;

public class PurDataHandleResultClickPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void hyperLinkClick(ListHyperLinkClickEvent e) {
    }


    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        String fieldName=  evt.getFieldName();
        BillList list = this.getControl("billlistap");
        // The selected row is read before the field check, so any hyperlink click needs a current
        // row.
        Object billId = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if(fieldName.equals("executeresult")){
            // Cancelling stops the list's default hyperlink handling, so only the modal form
            // opens.
            evt.setCancel(true);
            PurDataHandleArgs args = new  PurDataHandleArgs();
            args.setSourceBillId(billId.toString());
            FormShowParameter fsp = new FormShowParameter();
            fsp.setCloseCallBack(new CloseCallBack(this, "closeRefresh"));
            fsp.setCustomParam("abstractdatahandleargs", args);
            // The list's own custom params are added after abstractdatahandleargs, so a parent
            // param with that key would replace it.
            fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
            fsp.setShowClose(false);
            fsp.setFormId("pdb_datataskrunning");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }



    /**
     * Refreshes after any callback, whatever its action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 关闭返回后刷新
       getView().invokeOperation("refresh");
    }

    public void beforeItemClick(BeforeItemClickEvent evt){
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {

    }
}
