package shortcuts;

/** The set-up of the shortcut classes, which Android's ShortcutInfo needs no more: there is nothing to set up. */
public class ShortcutHelper {

    public static void init() {
    }
}
