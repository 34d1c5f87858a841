package com.jaltatia.collaboration.conference.scheduled;

/**
 * <p>
 * Runtime exception thrown by Scheduled Conference Library in the event of a problem during a conference-related
 * operation.
 * </p>
 *
 * <p>
 * Generally an exception is accompanied by a SchedConfResultCode with more details regarding the nature of the problem.
 * </p>
 */
public final class SchedConfException extends RuntimeException {

    /**
     * Fixed because Throwable is Serializable; instances serialized now stay readable while these
     * fields keep their shape.
     */
    private static final long serialVersionUID = 1868888083092608975L;
    /**
     * Set by every constructor. With an explicit reason, the message can differ from this code's
     * description.
     */
    private final SchedConfResultCode result;

    public SchedConfException(SchedConfResultCode result, String reason) {
        super(reason);
        this.result = result;
    }

    public SchedConfException(SchedConfResultCode result) {
        // The result must be non-null here, or this call throws NullPointerException.
        super(result.getDescription());
        this.result = result;
    }

    public SchedConfException(SchedConfResultCode result, String reason, Throwable cause) {
        super(reason, cause);
        this.result = result;
    }

    public SchedConfException(SchedConfResultCode result, Throwable cause) {
        super(result.getDescription(), cause);
        this.result = result;
    }

    /**
     * Returns the reason for the problem.
     */
    public SchedConfResultCode getReason() {
        return result;
    }

    /**
     * Returns the description of the problem (generally the same as {@link SchedConfResultCode#getDescription()}).
     */
    public String getReasonDescription() {
        return super.getMessage();
    }

    @Override
    public String toString() {
        // Shows only the result code; the message and the cause are left out.
        return "SchedConfException [result=" + result + "]";
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so no copy of this exception can be made through clone.
        throw new CloneNotSupportedException("Can't clone it");
    }
}
