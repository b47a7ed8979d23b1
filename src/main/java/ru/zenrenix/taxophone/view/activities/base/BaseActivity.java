package ru.zenrenix.taxophone.view.activities.base;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's activities. */
public class BaseActivity extends AppCompatActivity {

    /** An action handed to a view or dialog. */
    public interface Callback {
        void call();
    }
}
