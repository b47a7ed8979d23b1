package launch;

/** Whether the launch screen is still to be shown in this run. */
public class LaunchManager {

    private static final LaunchManager INSTANCE = new LaunchManager();

    private boolean launchPending;

    public static LaunchManager getInstance() {
        return INSTANCE;
    }

    public boolean isLaunchPending() {
        return launchPending;
    }
}
