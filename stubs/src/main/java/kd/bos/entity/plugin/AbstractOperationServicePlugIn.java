// Stand-in for the host platform: the base of operation plug-ins; the host sets the operated entity's metadata.
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * beginOperationTransaction is deliberately not declared here: the interface's default is inherited, so a more
 * specific default of another interface the plug-in implements (SrmAptitudeOpTemplate) is the one that runs.
 */
public abstract class AbstractOperationServicePlugIn implements IOperationServicePlugIn {

    protected MainEntityType billEntityType;

    /** Stand-in internal: the host sets the metadata of the operated entity. */
    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
