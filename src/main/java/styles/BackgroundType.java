package styles;

import ru.zenrenix.taxophone.R;

/** The background of a bar or its buttons, with its colour. */
public enum BackgroundType {
    WHITE(R.color.white);

    public final int colorRes;

    BackgroundType(int colorRes) {
        this.colorRes = colorRes;
    }
}
