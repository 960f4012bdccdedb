// Stand-in for the host platform: the outcome of an operation: the ids it was done on and the errors of the others.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private String cancelMessage;

    public boolean isSuccess() {
        return errors.isEmpty() && cancelMessage == null;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The cancel message, else the errors' messages, else "". */
    public String getMessage() {
        if (cancelMessage != null) {
            return cancelMessage;
        }
        List<String> texts = new ArrayList<>();
        for (IOperateInfo e : errors) {
            texts.add(e.getMessage());
        }
        return String.join("; ", texts);
    }

    /** Stand-in internal: a plug-in cancelled the operation. */
    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
