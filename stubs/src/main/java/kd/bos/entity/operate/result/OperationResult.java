// Stand-in for the host platform (kd.bos): the outcome of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success;
    private String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
