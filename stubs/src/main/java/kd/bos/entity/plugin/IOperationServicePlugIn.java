// Stand-in for the host platform: the hooks of an operation plug-in, called by the host in this order.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public interface IOperationServicePlugIn {

    default void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    default void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    default void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    default void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
