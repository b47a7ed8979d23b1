/*
 * Builds the sign-in and profile screen in code, with a TopBarView above an AuthView, and hands
 * the view to an AuthPresenter. The presenter is created and started in onCreate after the layout
 * exists and stopped in onDestroy. It reports failures back through showError, which shows them as
 * a snackbar on the view.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/** Hosts the sign-in and profile screen under a top bar whose back button closes it. */
class AuthActivity : BaseActivity(), AuthContract.Presenter.Listener {

    private lateinit var authView: AuthView
    private lateinit var presenter: AuthContract.Presenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stays false when the extra is missing, so the presenter may open the profile of a
        // signed-in client.
        val authRequired = intent.getBooleanExtra(EXTRA_AUTH_REQUIRED, false)
        val topBar = TopBarView(this)
        authView = AuthView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(topBar)
            // A height of 0 with weight 1 gives the auth view all the height the top bar leaves.
            addView(authView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The back button is offered only when sign-in is not required; its action closes the
        // screen.
        authView.setupTopBar(topBar, R.string.auth_view_title, !authRequired, BaseActivity.Callback { finish() })
        presenter = AuthPresenter(this, authView, authRequired)
        presenter.start()
    }

    override fun onDestroy() {
        // Cancels the presenter's requests and countdown before the activity goes, so no answer
        // reaches a destroyed view.
        presenter.stop()
        super.onDestroy()
    }

    override fun showError(messageRes: Int) {
        authView.showSnackbar(getString(messageRes))
    }

    companion object {
        private const val EXTRA_AUTH_REQUIRED = "auth_required"

        /** Opens the screen: for a required sign-in, or else the signed-in client's profile. */
        @JvmStatic
        fun start(activity: Activity, authRequired: Boolean) {
            activity.startActivity(Intent(activity, AuthActivity::class.java).putExtra(EXTRA_AUTH_REQUIRED, authRequired))
        }
    }
}
