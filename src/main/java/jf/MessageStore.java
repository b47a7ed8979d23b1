package jf;

/** A text the app was asked to share, until shared. */
public class MessageStore {

    private static final MessageStore INSTANCE = new MessageStore();

    private String pendingShareText;

    public static MessageStore getInstance() {
        return INSTANCE;
    }

    public String getPendingShareText() {
        return pendingShareText;
    }
}
