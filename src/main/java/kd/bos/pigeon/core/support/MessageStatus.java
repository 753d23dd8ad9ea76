/*
 * Values of the status column. getDesc gives the stored text, for example RETRY gives "retry".
 */
package kd.bos.pigeon.core.support;

public enum MessageStatus {

    READY("ready"), RETRY("retry"), DISCARD("discard"), DISPATCHED("dispatched");

    private final String desc;

    MessageStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
