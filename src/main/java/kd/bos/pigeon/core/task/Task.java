package kd.bos.pigeon.core.task;

/**
 * A unit of work for the delay scheduler. A positive interval (ms) makes it periodic.
 */
public abstract class Task {

    private volatile int interval;

    private volatile boolean schedule;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public void run() {
        doRun();
    }

    public abstract void doRun();

    public String getName() {
        return this.getClass().getSimpleName();
    }
}
