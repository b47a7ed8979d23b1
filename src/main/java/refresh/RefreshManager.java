package refresh;

/** Whether the screens' periodic refresh runs: paused while the main screen is away. */
public class RefreshManager {

    private static final RefreshManager INSTANCE = new RefreshManager();

    private boolean paused;

    public static RefreshManager getInstance() {
        return INSTANCE;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
