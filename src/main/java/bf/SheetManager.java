package bf;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/** The bottom sheets open over the order screen, so that all can be closed at once. */
public class SheetManager {

    private static final SheetManager INSTANCE = new SheetManager();

    private final List<DialogInterface> sheets = new ArrayList<>();

    public static SheetManager getInstance() {
        return INSTANCE;
    }

    /** Keeps an opened sheet until it is closed. */
    public synchronized void add(DialogInterface sheet) {
        sheets.add(sheet);
    }

    public synchronized void closeAll() {
        for (DialogInterface sheet : sheets) sheet.dismiss();
        sheets.clear();
    }
}
