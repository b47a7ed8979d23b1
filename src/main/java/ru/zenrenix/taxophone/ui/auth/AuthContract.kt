/*
 * Declares how the sign-in screen's host, presenter and view talk. The host creates the presenter,
 * calls start once the view exists and stop when it goes, and takes error messages as string
 * resource ids through Listener. The view holds no logic of its own in this contract: its setters
 * take the texts, flags and click or validator callbacks the presenter chooses, and the presenter
 * switches stages through displayState.
 */
package ru.zenrenix.taxophone.ui.auth

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import io.reactivex.ObservableSource
import ru.zenrenix.taxophone.view.activities.base.BaseActivity.Callback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/** The sign-in and profile screen's presenter and the host it reports to. */
interface AuthContract {

    interface Presenter {
        /** Loads what the screen shows first. */
        fun start()

        /** Drops the requests in flight. */
        fun stop()

        /** The host of the screen. */
        interface Listener {
            // Takes a resource id rather than text, so the host resolves the message in its own
            // context.
            fun showError(@StringRes messageRes: Int)
        }
    }
}

/** The sign-in and profile screen as its presenter drives it: it sets [displayState], then calls [updateDisplayState]. */
interface AuthContractView {
    /**
     * AuthPresenter moves it through INPUT_INFO, CHECK_CODE, PROFILE, CHECK_MAIL and
     * MAIL_CONFIRMED.
     */
    var displayState: AuthView.DisplayState

    /** Gives each 4-digit code as it is typed in. */
    fun getEnteredCodes(): ObservableSource<Any>
    /**
     * AuthPresenter calls it right after each assignment to displayState.
     */
    fun updateDisplayState()
    /**
     * AuthActivity passes a back action that finishes the screen.
     */
    fun setupTopBar(topBarView: TopBarView, @StringRes navbarTitle: Int, showBackButton: Boolean, action: Callback?)
    fun setTopBarTitle(title: String)
    /**
     * The presenter stores each text it receives through validator and re-checks whether the start
     * button may be on.
     */
    fun setName(name: String?, isVisible: Boolean, validator: (String) -> Unit)
    /**
     * The presenter counts the phone as complete only when the text it receives is as long as
     * maskTemplate.
     */
    fun setPhone(phone: String?, imeOptions: Int, maskTemplate: String, validator: (String) -> Unit, prefix: String)
    fun setMail(currentMail: String?, isConfirmed: Boolean, validator: (String) -> Unit)
    fun setStartAuthAction(@StringRes textRes: Int, clickHandler: () -> Unit)
    fun setStartAuthEnabled(isEnabled: Boolean)
    fun setStartAuthProgressState(isInProgress: Boolean)
    fun setStartAuthFlag()
    fun setPrivacyPolicyValidator(validator: (Boolean) -> Unit)
    fun showPrivacyPolicy()
    fun setCodeSendMessage(message: String?)
    /**
     * clickHandler receives the code as typed; AuthPresenter passes it to the same check as
     * getEnteredCodes.
     */
    fun setCodeEnterAction(clickHandler: (String) -> Unit, image: Drawable)
    fun setConfirmationCode(code: String?)
    fun setCodeInputButtonsState(isEnabled: Boolean)
    fun setCodeInputErrorState(isShow: Boolean, isNextRequestEnabled: Boolean)
    /**
     * AuthPresenter passes null once the countdown reaches zero.
     */
    fun setTimeToNextRequest(secondsLeft: String?)
    fun setNextRequestAction(@StringRes textRes: Int, isEnabled: Boolean, clickHandler: () -> Unit)
    /**
     * AuthPresenter passes true when the countdown ends or a new-code request fails, and false
     * while a new code is being asked for.
     */
    fun setNextRequestProgressState(isEnabled: Boolean)
    fun setNextRequestFlag()
    fun setMailConfirmedText(text: String?)
    fun setMailConfirmedAction(@StringRes textRes: Int, isEnabled: Boolean, clickHandler: () -> Unit)
    fun setMailConfirmedButtonState(isEnabled: Boolean)
    fun setProfileName(name: String?, isVisible: Boolean, validator: (String) -> Unit)
    fun setProfilePhone(phone: String?, imeOptions: Int, maskTemplate: String, validator: (String) -> Unit)
    fun setProfileMail(currentMail: String?, isVisible: Boolean, validator: (String) -> Unit)
    fun setProfileBDay(currentBDay: String?, isVisible: Boolean, clickHandler: () -> Unit)
    fun setProfileImage(bitmap: Bitmap?, clickHandler: () -> Unit)
    fun setProfileImageDrawable(drawable: Drawable?, withUserAction: Boolean, clickHandler: () -> Unit)
    fun setDefaultProfileImage()
    fun getProfileImage(): Bitmap
    fun setProfileImageFlag()
    fun setRatingText(ratingString: String?)
    /**
     * After a reset AuthPresenter passes a null name, false and a null action.
     */
    fun setCityReset(curTownName: String?, isVisible: Boolean, action: (() -> Unit)?)
    /**
     * isProfileValid sets the button's first state; later changes come through
     * setUpdateProfileButtonState.
     */
    fun setUpdateProfileAction(@StringRes textRes: Int, isProfileValid: Boolean, clickHandler: () -> Unit)
    fun setUpdateProfileButtonState(isEnabled: Boolean)
    fun setProfileUpdateProgressState(isInProgress: Boolean)
    /**
     * With visible false, AuthPresenter always passes ProgressBarMode.NONE.
     */
    fun setProgressState(visible: Boolean, mode: AuthView.ProgressBarMode)
    fun showSnackbar(text: String)
    fun clearInputFocus()
}
