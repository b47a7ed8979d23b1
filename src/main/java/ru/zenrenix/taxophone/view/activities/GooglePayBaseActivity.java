package ru.zenrenix.taxophone.view.activities;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/** The base of the screens that pay with Google Pay. */
public class GooglePayBaseActivity extends BaseActivity {
}
