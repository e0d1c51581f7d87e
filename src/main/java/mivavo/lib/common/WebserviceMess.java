package mivavo.lib.common;

/**
 * Request and answer of one background job (ServerDataController, JalnotiaAppController): the
 * job id goes in, the result comes back in data, which the receiver casts to what the job yields.
 */
public class WebserviceMess {

    private int messId;
    private int errorCode;
    private Object data;
    private int maxRecord;
    private int posLockEntry;

    public WebserviceMess() {
    }

    public int getMessId() {
        return messId;
    }

    public void setMessId(int messId) {
        this.messId = messId;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * How many rows a list query returns at most.
     */
    public int getMaxRecord() {
        return maxRecord;
    }

    public void setMaxRecord(int maxRecord) {
        this.maxRecord = maxRecord;
    }

    /**
     * Where a list query places its one locked row.
     */
    public int getPosLockEntry() {
        return posLockEntry;
    }

    public void setPosLockEntry(int posLockEntry) {
        this.posLockEntry = posLockEntry;
    }
}
