package search;

/** The running auto-search of a crew: when it began. */
public class AutoSearchTimer {

    private static final AutoSearchTimer INSTANCE = new AutoSearchTimer();

    private long startTime = -1;

    public static AutoSearchTimer getInstance() {
        return INSTANCE;
    }

    /** Epoch ms, -1 when no auto-search runs. */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void cancel() {
        startTime = -1;
    }
}
