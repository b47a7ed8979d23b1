/*
 * Drives an authorization screen as one custom view. The view holds the widgets for every mode at
 * once: data entry, SMS code entry with an on-screen digit pad, e-mail check, e-mail confirmed and
 * profile. It switches between modes only by animating visibility. A caller fills the widgets
 * through the AuthContractView setters, which install texts, enabled flags and click handlers,
 * then sets displayState and calls updateDisplayState to run the matching show method. Each show
 * method hides the other modes' widgets and passes a follow-up callback to the last hide, which
 * reveals the new group. Pad digits build up in the shared code string, and the fourth one is
 * pushed to enteredCodes, while a global layout listener tracks the soft keyboard to hide the
 * profile button.
 */
package ru.zenrenix.taxophone.ui.auth

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.subjects.PublishSubject

import base.BaseView
import ru.zenrenix.taxophone.view.activities.base.BaseActivity.Callback
import device.DeviceUtils
import mask.MaskFactory
import mask.PredefinedSlots
import mask.Slot
import parser.MaskSlotsParser
import privacy.PrivacyPolicyFragment
import watchers.MaskTextWatcher
import styles.BackgroundType

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneMaskSymbols
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationListenerUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.zenrenix.taxophone.view.view.select_crew.ChatView

/**
 * All widget fields are lateinit and are filled by bindViews inside the constructor, so every
 * contract call made after construction finds them set. The PrivacyPolicyFragment.Listener part
 * lets a fragment created in showPrivacyPolicy report back to this view.
 */
class AuthView(context: Context) : BaseView(context), AuthContractView, PrivacyPolicyFragment.Listener {

    //region Компоненты экрана.

    lateinit var actionInProgress: ProgressBar


    ///////////////////////////
    // Блок ввода информации.
    lateinit var rootLayout: ConstraintLayout
    /**
     * These inputs sit two levels inside a TextInputLayout: the class reaches parent.parent and
     * casts it to TextInputLayout or View to set hints and to animate the whole field. That
     * nesting must be kept when the layout changes, or those casts break.
     */
    lateinit var nameTextInput: TextInputEditText
    lateinit var phoneTextInput: TextInputEditText
    lateinit var mailTextInput: TextInputEditText
    /**
     * Besides starting authorization, this button's id is the anchor that setProgressAnchor uses
     * for the progress indicator in START_AUTH mode.
     */
    lateinit var startAuthButton: Button
    lateinit var acceptCheckBox: AppCompatCheckBox
    /**
     * Target container of the fragment transaction in showPrivacyPolicy, which replaces its
     * content with a PrivacyPolicyFragment.
     */
    lateinit var privacyPolicyFrame: FrameLayout


    ///////////////////////////////////////////////
    // Блок ввода кода подтверждения.
    //region Заголовок и подчёркивания цифр кода.
    lateinit var codeInputHeader: TextView

    /**
     * The four underlines double as transition anchors: showInputInfoState and
     * showMailConfirmedState attach their follow-up to the hide of underline 3, so the next group
     * appears only after it.
     */
    lateinit var codeInputUnderline0: View
    lateinit var codeInputUnderline1: View
    lateinit var codeInputUnderline2: View
    lateinit var codeInputUnderline3: View
    //endregion

    //region Вводимые цифры и кнопки.
    lateinit var codeInput0: TextView
    /**
     * Digit cells 0 to 3 show the characters of code by position; fillCodeDigits pads missing
     * positions with spaces, so unfilled cells look blank.
     */
    lateinit var codeInput1: TextView
    lateinit var codeInput2: TextView
    lateinit var codeInput3: TextView

    /**
     * Enabled only while code holds exactly four characters; setCodeEnterAction resets it to
     * disabled, and setCodeInputButtonsState(false) forces it off.
     */
    lateinit var buttonEnter: ImageButton
    lateinit var buttonBackSpace: ImageButton
    //endregion

    //region Область с кнопкой для следующего запроса кода и уведомлением о неудавшейся проверке кода.
    lateinit var codeInputError: TextView
    /**
     * Countdown text written by setTimeToNextRequest, visible only in CHECK_CODE mode and only for
     * non-empty text.
     */
    lateinit var codeNextRequest: TextView
    /**
     * Bound to the auth_view_end_auth id, which is also the NEXT_REQUEST progress anchor;
     * setNextRequestAction leaves it INVISIBLE, and setCodeInputErrorState is the setter that
     * changes that.
     */
    lateinit var nextRequestButton: Button
    //endregion


    ///////////////////////////////////////////////////
    // Блок подтверждения почты пользователя.
    lateinit var mailConfirmedTitle: TextView
    /**
     * Its drawable is started as an Animatable after it is revealed in MAIL_CONFIRMED mode, when
     * the drawable implements that interface.
     */
    lateinit var mailConfirmed: ImageView
    /**
     * Progress anchor in MAIL_CONFIRMED mode; showProfileState also hides it last when the code
     * screen is not on display.
     */
    lateinit var mailConfirmedButton: Button

    ///////////////////////////////////////////////////
    // Блок профиля.
    lateinit var updateProfile: Button
    /**
     * getProfileImage casts this view's drawable to BitmapDrawable, so only bitmap-backed content
     * set here can be read back.
     */
    lateinit var profileImage: ImageView
    lateinit var ratingView: TextView
    lateinit var shadowView: View
    lateinit var nameImageView: ImageView
    lateinit var phoneImageView: ImageView
    lateinit var mailImageView: ImageView
    lateinit var bDayImageView: ImageView
    /**
     * Profile inputs, also nested in TextInputLayouts; showProfileState reads each input's own
     * visibility, not its layout's, to decide which rows and icons to reveal.
     */
    lateinit var profileNameTextInput: TextInputEditText
    lateinit var profilePhoneTextInput: TextInputEditText
    lateinit var profileMailTextInput: TextInputEditText
    lateinit var profileBDayTextInput: TextInputEditText

    /**
     * The four city-reset views always share the visibility chosen in setCityReset; only
     * cityResetClickableView carries the click action.
     */
    lateinit var cityResetSupTitle: TextView
    lateinit var cityResetTitle: TextView
    lateinit var cityResetImageView: ImageView
    lateinit var cityResetClickableView: View

    ////////////////////////////////////////////////
    // Верхняя панель.
    private var topBarView: TopBarView? = null

    ////////////////////////
    // Блок цифровых кнопок.
    lateinit var keyboardShadowView: View

    /**
     * Each of the ten digit buttons appends its digit through appendDigit, and
     * setCodeInputButtonsState enables or disables all ten together.
     */
    lateinit var button0: Button
    lateinit var button1: Button
    lateinit var button2: Button
    lateinit var button3: Button
    lateinit var button4: Button
    lateinit var button5: Button
    lateinit var button6: Button
    lateinit var button7: Button
    lateinit var button8: Button
    lateinit var button9: Button
    //endregion

    //region Состояние и введенные данные.
    override var displayState: DisplayState = DisplayState.INPUT_INFO
    /**
     * Digits typed so far: null before any input and after clearCodeInputs, otherwise a string
     * that appendDigit never grows past four characters; setConfirmationCode can store any string
     * here unchecked.
     */
    var code: String? = null
    /**
     * Step counter of the blink chain in animateCodeInputError, reset to 0 whenever the error is
     * shown; values above 4 stop the chain.
     */
    private var errorBlinkStep = 0
    /**
     * Alpha target toggle of the blink chain: false makes the next step fade to 0, true fade to 1.
     */
    private var codeInputErrorVisible = false
    /**
     * Last keyboard state recorded by onKeyboardLayoutChanged; onProfileMailFocusChanged reads it
     * so it asks for the keyboard only when it is not already up.
     */
    private var keyboardShown = false
    private var startAuthFlag = false
    private var profileImageFlag = false
    private var nextRequestFlag = false
    //endregion

    //region Вспомогательные переменные и объекты.
    private var phoneMaskApplied = false
    /**
     * Enabled state of updateProfile saved when a profile update starts and restored when it ends;
     * it keeps its initial false until the first in-progress call.
     */
    private var updateProfileWasEnabled = false
    /**
     * False while a profile update is in progress; updateProfileVisibility then keeps the button's
     * current visibility instead of toggling it with the keyboard.
     */
    private var updateProfileEnabledState = true
    /**
     * Most recent Snackbar, kept so that the next message can dismiss it and its action button can
     * close it.
     */
    private var snackbar: Snackbar? = null
    /**
     * PublishSubject delivers each completed code only to subscribers present at that moment; a
     * code entered before anyone subscribes is not replayed later.
     */
    private val enteredCodes = PublishSubject.create<Any>()


    /**
     * Returns the subject itself rather than a read-only view of it, so the caller subscribes
     * directly to the stream that appendDigit feeds.
     */
    override fun getEnteredCodes() = enteredCodes
    //endregion

    //region init - инициализация.
    init {
        // Runs during construction, so inflation, binding and listener setup are done before any
        // contract method can be called.
        this.initView()
    }

    /**
     * The order matters: the layout must be inflated and added before bindViews searches for ids,
     * and bindViews must fill the lateinit fields before listeners are attached and the error text
     * is set.
     */
    private fun initView() {
        // Inflated with attachToRoot false and then added explicitly, so the inflated tree becomes
        // a child of this view and findViewById on this view reaches its ids.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, false))
        this.bindViews()
        this.setButtonListeners()
        this.addGlobalLayoutListener()
        this.initErrorText()
    }

    companion object {}
    //endregion

    override fun onLayoutChanged() {
    }

    override fun setStartAuthFlag() {
        startAuthFlag = true
    }

    /**
     * Установка заголовка TopBarView
     */
    override fun setTopBarTitle(title: String) {
        // Does nothing until setupTopBar has stored a TopBarView; refresh is needed for the new
        // title to be applied to the bar.
        topBarView?.let {
            it.title = title
            it.refresh()
        }
    }

    /**
     * Установка текста, состояния и действия кнопки подтверждения почты.
     * @param textRes Строка с надписью для описания действия.
     * @param isEnabled True - действие доступно, False - недоступно.
     * @param clickHandler Действие, выполняемое по нажатию на кнопку.
     */
    override fun setMailConfirmedAction(textRes: Int, isEnabled: Boolean, clickHandler: () -> Unit) {
        mailConfirmedButton.setText(textRes)
        mailConfirmedButton.isEnabled = isEnabled
        // Each call replaces the earlier click listener, so only the latest handler runs.
        mailConfirmedButton.setOnClickListener { clickHandler() }
    }

    /**
     * Установка состояния кнопки подтверждения почты.
     */
    override fun setMailConfirmedButtonState(isEnabled: Boolean) {
        mailConfirmedButton.isEnabled = isEnabled
    }

    /**
     * Текст заголовка.
     */
    override fun setMailConfirmedText(text: String?) {
        mailConfirmedTitle.text = text
    }

    /**
     * Текст сообщения об отправке кода.
     */
    override fun setCodeSendMessage(message: String?) {
        codeInputHeader.text = message
        // Null hides the header with INVISIBLE, keeping its space so views placed relative to it
        // do not move; an empty string still counts as shown.
        codeInputHeader.visibility = if (message != null) VISIBLE else INVISIBLE
    }

    /**
     * Установка состояния кнопки запроса нового кода.
     */
    override fun setNextRequestProgressState(isEnabled: Boolean) {
        nextRequestButton.isEnabled = isEnabled
    }

    /**
     * Установка таймера до возможности следующего запроса нового кода.
     */
    override fun setTimeToNextRequest(secondsLeft: String?) {
        // Outside CHECK_CODE the countdown is removed with GONE whatever the value, for example
        // when a late timer tick arrives after the screen has moved to PROFILE.
        if (displayState == DisplayState.CHECK_CODE) {
            codeNextRequest.text = secondsLeft
            // Visible only for non-null, non-empty text: "" and null both give INVISIBLE, which
            // keeps the view's space.
            codeNextRequest.visibility = if (secondsLeft != null && secondsLeft.isNotEmpty()) VISIBLE else INVISIBLE
        } else {
            codeNextRequest.visibility = GONE
        }
    }

    /**
     * Установка действия по кнопке подтверждения профиля.
     */
    override fun setUpdateProfileAction(textRes: Int, isProfileValid: Boolean, clickHandler: () -> Unit) {
        // getText keeps any styling spans from the string resource, which getString would drop.
        updateProfile.text = context.getText(textRes)
        updateProfile.isEnabled = isProfileValid
        updateProfile.setOnClickListener { clickHandler() }
    }

    override fun setUpdateProfileButtonState(isEnabled: Boolean) {
        updateProfile.isEnabled = isEnabled
    }

    /**
     * Установка стартовой иконки профиля.
     */
    override fun setDefaultProfileImage() {
        // The default icon gets extra_medium_margin padding on all sides, larger than the
        // nano_margin that setProfileImage uses for a real photo.
        val drawable = BitmapUtils.getTintedDrawable(
            R.drawable.ic_profile_default,
            R.color.accent
        )
        val padding = resources.getDimension(R.dimen.extra_medium_margin).toInt()
        profileImage.setPaddingRelative(padding, padding, padding, padding)
        profileImage.setImageDrawable(drawable)
    }

    /**
     * Установка текста и действия по нажатию на кнопку запроса нового кода.
     */
    override fun setNextRequestAction(textRes: Int, isEnabled: Boolean, clickHandler: () -> Unit) {
        nextRequestButton.setText(textRes)
        // Kept INVISIBLE here even when enabled; setCodeInputErrorState is the setter that changes
        // its visibility again.
        nextRequestButton.visibility = INVISIBLE
        nextRequestButton.isEnabled = isEnabled
        nextRequestButton.setOnClickListener { clickHandler() }
    }

    /**
     * Установка иконки и действия кнопки ввода кода.
     */
    override fun setCodeEnterAction(clickHandler: (String) -> Unit, image: Drawable) {
        buttonEnter.setImageDrawable(image)
        // Enter starts disabled; appendDigit and deleteLastDigit enable it only when code reaches
        // four characters.
        buttonEnter.isEnabled = false
        // code is read when the button is clicked, not when the handler is installed; a null code
        // reaches the handler as an empty string.
        buttonEnter.setOnClickListener { clickHandler(code ?: "") }
    }

    /**
     * Установка введенного кода.
     */
    override fun setConfirmationCode(code: String?) {
        // Stores the value without a length check; if it is four characters or longer, appendDigit
        // ignores further digits until something is deleted.
        this.code = code
        this.fillCodeDigits()
    }

    /**
     * Установка состояния обработки действий для стартового экрана авторизации.
     */
    override fun setStartAuthProgressState(isInProgress: Boolean) {
        clearInputFocus()
        if (isInProgress) {
            // INVISIBLE rather than GONE keeps the button's bounds, so a progress indicator
            // constrained to it in START_AUTH mode keeps its position.
            startAuthButton.visibility = INVISIBLE
            startAuthButton.isEnabled = false
        } else {
            startAuthButton.visibility = VISIBLE
            startAuthButton.isEnabled = true
        }
    }

    /**
     * Отображение/скрытие сообщения об ошибке ввода СМС-кода подтверждения.
     */
    override fun setCodeInputErrorState(isShow: Boolean, isNextRequestEnabled: Boolean) {
        // Acts on the error only in CHECK_CODE; in every other mode it just removes the
        // next-request button with GONE and leaves the error text as it is.
        if (displayState == DisplayState.CHECK_CODE) {
            if (isShow) {
                // Both blink fields are reset before starting, so a repeated error restarts the
                // full chain at alpha 0 instead of continuing an old count.
                codeInputErrorVisible = false
                errorBlinkStep = 0
                codeInputError.alpha = 0f
                codeInputError.visibility = VISIBLE
                animateCodeInputError()
                nextRequestButton.visibility = visibility
                nextRequestButton.isEnabled = isNextRequestEnabled
            } else {
                codeInputError.visibility = INVISIBLE
            }
        } else {
            nextRequestButton.visibility = GONE
        }
    }

    /**
     * Установка видимости и положения индикатора ожидания.
     */
    override fun setProgressState(visible: Boolean, mode: ProgressBarMode) {
        // The anchor is moved before the visibility change, so the indicator appears at its new
        // place rather than at the previous anchor.
        setProgressAnchor(mode)
        this.actionInProgress.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * Установка валидатора принятия политики конфиденциальности.
     */
    override fun setPrivacyPolicyValidator(validator: (Boolean) -> Unit) {
        acceptCheckBox.text = context.getText(R.string.privacy_policy_title)
        // Each checked-state change, including one made from code, passes the new state to the
        // validator; a later call replaces this listener.
        acceptCheckBox.setOnCheckedChangeListener { _, isChecked -> validator.invoke(isChecked) }
    }

    /**
     * Установка состояния обработки действий для экрана профиля.
     */
    override fun setProfileUpdateProgressState(isInProgress: Boolean) {
        clearInputFocus()
        if (isInProgress) {
            // Clearing this flag stops updateProfileVisibility from showing the hidden button
            // again if the keyboard closes during the update.
            updateProfileEnabledState = false
            updateProfile.visibility = INVISIBLE
            // Must be read before the next line disables the button; in the other order the saved
            // state, and so the restored one, would always be false.
            updateProfileWasEnabled = updateProfile.isEnabled
            updateProfile.isEnabled = false
        } else {
            updateProfileEnabledState = true
            updateProfile.visibility = VISIBLE
            // Restores the state saved when the update started, or the initial false if no
            // in-progress call came first.
            updateProfile.isEnabled = updateProfileWasEnabled
        }
    }

    /**
     * Установка доступности кнопок цифрового ввода и удаления.
     */
    override fun setCodeInputButtonsState(isEnabled: Boolean) {
        button0.isEnabled = isEnabled
        button1.isEnabled = isEnabled
        button2.isEnabled = isEnabled
        button3.isEnabled = isEnabled
        button4.isEnabled = isEnabled
        button5.isEnabled = isEnabled
        button6.isEnabled = isEnabled
        button7.isEnabled = isEnabled
        button8.isEnabled = isEnabled
        button9.isEnabled = isEnabled

        buttonBackSpace.isEnabled = isEnabled
        // Enabling leaves buttonEnter as appendDigit or deleteLastDigit last set it, so a partial
        // code does not get an active enter button; only disabling changes it here.
        if (!isEnabled) {
            buttonEnter.isEnabled = false
        }

        // Only backspace and enter are dimmed, to 0.65 alpha, when disabled; the digit buttons
        // keep their alpha and show only their disabled state.
        buttonBackSpace.alpha = if (isEnabled) 1f else 0.65f
        buttonEnter.alpha = if (isEnabled) 1f else 0.65f
    }


    ///////////////////////////////////////////////////
    // Вспомогательные и другие методы.
    ///////////////////////////////////////////////////

    /**
     * Обновление представления экрана по текущему режиму отображения.
     */
    private fun updateDisplayStateInternal() {
        // The show methods take no argument, so callers must assign displayState before calling
        // updateDisplayState.
        when (displayState) {
            DisplayState.INPUT_INFO -> showInputInfoState()
            DisplayState.CHECK_CODE -> showCheckCodeState()
            DisplayState.CHECK_MAIL -> showCheckMailState()
            DisplayState.MAIL_CONFIRMED -> showMailConfirmedState()
            DisplayState.PROFILE -> showProfileState()
        }
    }

    /**
     * Скрытие кнопки обновления профиля при показанной клавиатуре.
     */
    private fun updateProfileVisibility(keyboardShow: Boolean) {
        // Acts only in PROFILE mode. While an update is in progress the current visibility is
        // kept; otherwise the button is GONE with the keyboard up and VISIBLE with it down.
        if (displayState == DisplayState.PROFILE) {
            updateProfile.visibility = if (keyboardShow) {
                if (!updateProfileEnabledState) updateProfile.visibility else View.GONE
            } else {
                if (!updateProfileEnabledState) updateProfile.visibility else VISIBLE
            }
        }
    }

    /**
     * Отображение экрана ввода данных пользователя.
     */
    private fun showInputInfoState() {
        // Discards the typed code first, so a later return to CHECK_CODE starts with empty cells.
        clearCodeInputs()

        // Скрытие блока ввода кода.
        AnimationUtils.animateVisibility(mailConfirmedButton, false, null)
        AnimationUtils.animateVisibility(codeInputHeader, false, null)
        AnimationUtils.animateVisibility(actionInProgress, false, null)
        AnimationUtils.animateVisibility(button0, false, null)
        AnimationUtils.animateVisibility(button1, false, null)
        AnimationUtils.animateVisibility(button2, false, null)
        AnimationUtils.animateVisibility(button3, false, null)
        AnimationUtils.animateVisibility(button4, false, null)
        AnimationUtils.animateVisibility(button5, false, null)
        AnimationUtils.animateVisibility(button6, false, null)
        AnimationUtils.animateVisibility(button7, false, null)
        AnimationUtils.animateVisibility(button8, false, null)
        AnimationUtils.animateVisibility(button9, false, null)
        AnimationUtils.animateVisibility(buttonEnter, false, null)
        AnimationUtils.animateVisibility(buttonBackSpace, false, null)
        AnimationUtils.animateVisibility(codeInput0, false, null)
        AnimationUtils.animateVisibility(codeInput1, false, null)
        AnimationUtils.animateVisibility(codeInput2, false, null)
        AnimationUtils.animateVisibility(codeInput3, false, null)
        AnimationUtils.animateVisibility(codeInputError, false, null)
        AnimationUtils.animateVisibility(nextRequestButton, false, null)
        AnimationUtils.animateVisibility(codeNextRequest, false)

        ///////////////////////////////////////////////////
        // Скрытие блока профиля.
        AnimationUtils.animateVisibility(profileImage, false, null)
        AnimationUtils.animateVisibility(ratingView, false, null)
        AnimationUtils.animateVisibility(shadowView, false, null)
        AnimationUtils.animateVisibility(nameImageView, false, null)
        AnimationUtils.animateVisibility(phoneImageView, false, null)
        AnimationUtils.animateVisibility(mailImageView, false, null)
        AnimationUtils.animateVisibility(bDayImageView, false, null)
        AnimationUtils.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(updateProfile, false, null)
        ///////////////////////////////////////////////////

        // Последний скрываемый элемент, после скрытия которого показываются поля ввода.
        val lastView: View
        // There are three cases, judged by what is on screen now: the mail block, the code
        // underlines, or neither. In the first two the data inputs appear only from onHidden,
        // after the last old view is hidden. In the third they appear at once and onHidden stays
        // null.
        var onHidden: AnimationListenerUtils.Callback? = null
        // A visible mailConfirmedTitle means a mail mode is on display; its hide is the one that
        // carries the follow-up.
        if (mailConfirmedTitle.visibility == VISIBLE) {
            // Скрытие блока подтверждения почты, затем показ полей ввода данных.
            AnimationUtils.animateVisibility(codeInputUnderline0, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline1, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline2, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline3, false, null)
            AnimationUtils.animateVisibility(mailConfirmed, false, null)
            lastView = mailConfirmedTitle
            onHidden = AnimationListenerUtils.Callback { showNameAndPhoneInputs() }
        } else if (codeInputUnderline0.visibility == VISIBLE) {
            // Скрытие подчеркиваний кода, затем показ полей ввода данных.
            AnimationUtils.animateVisibility(codeInputUnderline0, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline1, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline2, false, null)
            lastView = codeInputUnderline3
            onHidden = AnimationListenerUtils.Callback { showNameAndPhoneInputsAfterUnderline() }
        } else {
            // Показ полей ввода данных (имя, телефон, почта и флажок принятия политики).
            AnimationUtils.animateVisibility(nameTextInput.parent.parent as View, true, null)
            AnimationUtils.animateVisibility(phoneTextInput.parent.parent as View, true, null)
            // The mail input's own visibility, set by setMail from isConfirmed, decides whether
            // its layout is shown, so a GONE input never leaves an empty field frame on screen.
            if (mailTextInput.visibility == VISIBLE) {
                AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, true, null)
            } else {
                AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, false, null)
            }
            AnimationUtils.animateVisibility(startAuthButton, true, null)
            AnimationUtils.animateVisibility(acceptCheckBox, true, null)
            AnimationUtils.animateVisibility(privacyPolicyFrame, true, null)
            AnimationUtils.animateVisibility(codeInputUnderline0, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline1, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline2, false, null)
            // Underline 3 is still hidden last in this branch, but without a follow-up because the
            // inputs were already revealed above.
            lastView = codeInputUnderline3
        }

        // The one hide that carries the follow-up; every other hide in this method passes null.
        AnimationUtils.animateVisibility(lastView, false, onHidden)
    }

    /**
     * Reveals the data-entry group: name, phone, mail only when its input is visible, the start
     * button, the consent checkbox and the policy frame.
     */
    private fun showNameAndPhoneInputs() {
        AnimationUtils.animateVisibility(nameTextInput.parent.parent as View, true, null)
        AnimationUtils.animateVisibility(phoneTextInput.parent.parent as View, true, null)
        if (mailTextInput.visibility == VISIBLE) {
            AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, true, null)
        } else {
            AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, false, null)
        }
        AnimationUtils.animateVisibility(startAuthButton, true, null)
        AnimationUtils.animateVisibility(acceptCheckBox, true, null)
        AnimationUtils.animateVisibility(privacyPolicyFrame, true, null)
    }

    /**
     * Its body matches showNameAndPhoneInputs step for step, so a change to one must be copied to
     * the other to keep the mail and underline transitions alike.
     */
    private fun showNameAndPhoneInputsAfterUnderline() {
        AnimationUtils.animateVisibility(nameTextInput.parent.parent as View, true, null)
        AnimationUtils.animateVisibility(phoneTextInput.parent.parent as View, true, null)
        if (mailTextInput.visibility == VISIBLE) {
            AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, true, null)
        } else {
            AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, false, null)
        }
        AnimationUtils.animateVisibility(startAuthButton, true, null)
        AnimationUtils.animateVisibility(acceptCheckBox, true, null)
        AnimationUtils.animateVisibility(privacyPolicyFrame, true, null)
    }

    /**
     * Отслеживание показа клавиатуры по изменению высоты вью.
     */
    private fun onKeyboardLayoutChanged() {
        // The keyboard counts as shown when this view is shorter than ChatView.screenHeight by
        // more than ChatView.keyboardHeightThreshold. A difference equal to the threshold still
        // counts as hidden, because the test is strict.
        val keyboardShow = (ChatView.screenHeight - height) > ChatView.keyboardHeightThreshold

        // Layout passes while this view or an ancestor is hidden or detached are ignored, so
        // keyboardShown keeps the last state seen on screen.
        if (!isShown) {
            return
        }

        updateProfileVisibility(keyboardShow)
        // Recorded after the button update, for onProfileMailFocusChanged to read on its next
        // focus gain.
        keyboardShown = keyboardShow
    }

    /**
     * Установка почты в профиле.
     */
    override fun setProfileMail(currentMail: String?, isVisible: Boolean, validator: (String) -> Unit) {
        val layout = profileMailTextInput.parent.parent as TextInputLayout

        layout.hint = context.getString(R.string.auth_view_email_hint)
        profileMailTextInput.setText(currentMail)
        // Only the input's visibility changes here; showProfileState later reads it to decide
        // whether to reveal the mail row and its icon.
        profileMailTextInput.visibility = if (isVisible) VISIBLE else GONE

        // The watcher is added after setText, so the initial mail does not pass through this
        // call's validator; a repeat call adds another watcher.
        addTextListener(profileMailTextInput, validator)
    }

    /**
     * Слушатель фокуса поля ввода почты в профиле.
     */
    private fun addProfileMailFocusListener() {
        // Installed once from initErrorText during construction, so the handler is in place before
        // any profile mail is set.
        profileMailTextInput.setOnFocusChangeListener { view, hasFocus ->
            onProfileMailFocusChanged(view, hasFocus)
        }
    }

    /**
     * Изменение нижнего отступа поля почты и показ клавиатуры при получении фокуса.
     */
    private fun onProfileMailFocusChanged(view: View, hasFocus: Boolean) {
        // Bottom padding follows focus and content: an unfocused empty field gets small_margin,
        // while an unfocused filled field or a focused one gets smallest_margin; the other
        // paddings are kept.
        if (!hasFocus) {
            if (profileMailTextInput.text.toString() == "") {
                profileMailTextInput.setPadding(
                        profileMailTextInput.paddingLeft,
                        profileMailTextInput.paddingTop,
                        profileMailTextInput.paddingRight,
                        context.resources.getDimension(R.dimen.small_margin).toInt()
                )
            } else {
                profileMailTextInput.setPadding(
                        profileMailTextInput.paddingLeft,
                        profileMailTextInput.paddingTop,
                        profileMailTextInput.paddingRight,
                        context.resources.getDimension(R.dimen.smallest_margin).toInt()
                )
            }
        } else {
            profileMailTextInput.setPadding(
                    profileMailTextInput.paddingLeft,
                    profileMailTextInput.paddingTop,
                    profileMailTextInput.paddingRight,
                    context.resources.getDimension(R.dimen.smallest_margin).toInt()
            )

            // The keyboard is requested only if the layout listener has not already recorded it as
            // shown.
            if (!keyboardShown) {
                showKeyboard(profileMailTextInput)
            }
        }
    }

    /**
     * Установка имени пользователя в профиле.
     */
    override fun setProfileName(name: String?, isVisible: Boolean, validator: (String) -> Unit) {
        val layout = profileNameTextInput.parent.parent as TextInputLayout

        // The hidden case hides the input, its layout and its icon and leaves text and validator
        // untouched; the visible case sets the text before adding the watcher, so the initial name
        // is not passed to this call's validator.
        if (!isVisible) {
            layout.visibility = GONE
            profileNameTextInput.visibility = GONE
            nameImageView.visibility = GONE
        } else {
            nameImageView.visibility = VISIBLE
            layout.visibility = VISIBLE
            profileNameTextInput.visibility = VISIBLE
            layout.hint = context.getString(R.string.auth_view_name_hint)
            profileNameTextInput.setText(name)
            addTextListener(profileNameTextInput, validator)
        }
    }

    /**
     * Установка почты на экране ввода данных.
     */
    override fun setMail(currentMail: String?, isConfirmed: Boolean, validator: (String) -> Unit) {
        (mailTextInput.parent.parent as TextInputLayout).hint =
                context.getString(R.string.auth_view_email_hint)
        mailTextInput.setText(currentMail)
        // The mail input is visible only when isConfirmed is true; showInputInfoState and its
        // helpers read this to decide whether to reveal the mail field.
        mailTextInput.visibility = if (isConfirmed) VISIBLE else GONE

        addTextListener(mailTextInput, validator)
    }

    override fun setStartAuthEnabled(isEnabled: Boolean) {
        startAuthButton.isEnabled = isEnabled
    }

    /**
     * Установка имени на экране ввода данных.
     */
    override fun setName(name: String?, isVisible: Boolean, validator: (String) -> Unit) {
        val nameLayout = nameTextInput.parent.parent as TextInputLayout

        // Same visible and hidden handling as setProfileName, but without an icon; setText again
        // comes before the watcher.
        if (!isVisible) {
            nameLayout.visibility = GONE
            nameTextInput.visibility = GONE
        } else {
            nameLayout.visibility = VISIBLE
            nameTextInput.visibility = VISIBLE
            nameLayout.hint = context.getString(R.string.auth_view_name_hint)
            nameTextInput.setText(name)
            addTextListener(nameTextInput, validator)
        }
    }

    /**
     * Установка номера телефона в профиле.
     */
    override fun setProfilePhone(phone: String?, imeOptions: Int, maskTemplate: String, validator: (String) -> Unit) {
        (profilePhoneTextInput.parent.parent as TextInputLayout).hint =
                context.getString(R.string.auth_view_phone_hint)
        // imeOptions is updated on every call, while the mask and the validator are attached only
        // on the first one.
        profilePhoneTextInput.imeOptions = imeOptions

        // Маска и слушатель ввода устанавливаются только один раз.
        if (!phoneMaskApplied) {
            // The mask is installed before setText, so the incoming number is formatted by it on
            // the first call.
            applyPhoneMask(profilePhoneTextInput, maskTemplate)
        }
        profilePhoneTextInput.setText(phone)

        // The flag is raised only after setText, so the first call masks, formats and then
        // attaches its validator; later calls replace only the text, and the validators they pass
        // are ignored.
        if (!phoneMaskApplied) {
            phoneMaskApplied = true
            addTextListener(profilePhoneTextInput, validator)
        }
    }

    /**
     * Подстановка префикса номера в пустое поле при получении фокуса.
     */
    private fun onPhoneFocusChanged(prefix: String, view: View, hasFocus: Boolean) {
        // Reads phoneTextInput directly rather than the view argument. The prefix is inserted only
        // when the field gains focus while empty; a field holding text, or a loss of focus,
        // changes nothing.
        val inputText = phoneTextInput.text
        if (inputText != null && inputText.isEmpty() && hasFocus) {
            phoneTextInput.setText(prefix)
        }
    }

    /**
     * Установка номера телефона.
     */
    override fun setPhone(phone: String?, imeOptions: Int, maskTemplate: String, validator: (String) -> Unit, prefix: String) {
        (phoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
        phoneTextInput.setImeOptions(imeOptions)
        // The listener captures this call's prefix and replaces any earlier focus listener on the
        // phone input.
        phoneTextInput.setOnFocusChangeListener { view, hasFocus ->
            onPhoneFocusChanged(prefix, view, hasFocus)
        }
        // Unlike setProfilePhone, every call installs a new mask watcher and a new validator
        // watcher; the order mask, text, validator formats the initial value without running this
        // call's validator on it.
        applyPhoneMask(phoneTextInput, maskTemplate)
        phoneTextInput.setText(phone)

        addTextListener(phoneTextInput, validator)
    }

    /**
     * Показ Snackbar с сообщением; предыдущий показанный Snackbar скрывается.
     */
    override fun showSnackbar(text: String) {
        // A Snackbar still on screen is dismissed first, so the previous message closes before the
        // new one is shown.
        snackbar?.let {
            if (it.isShown) {
                it.dismiss()
            }
        }

        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).apply {
            // The action button does nothing but close the bar, through onSnackbarActionClick.
            setAction(R.string.app_error_dialog_btn) { onSnackbarActionClick(it) }
        }
        snackbar!!.show()
    }

    private fun onSnackbarActionClick(view: View) {
        snackbar!!.dismiss()
    }

    override fun getProfileImage(): Bitmap {
        profileImage.invalidate()
        // The cast is unchecked: a drawable that is not a BitmapDrawable, or no drawable at all,
        // makes this throw instead of returning, so it should be read only after a bitmap image
        // has been set.
        return (profileImage.drawable as BitmapDrawable).bitmap
    }

    override fun setCityReset(curTownName: String?, isVisible: Boolean, action: (() -> Unit)?) {
        val viewsVisibility = if (isVisible) View.VISIBLE else View.GONE
        // Text, icon and click action are updated only when visible; on hide, the last action
        // stays installed, but the clickable view is GONE and receives no clicks. A null action
        // makes clicks do nothing.
        if (isVisible) {
            cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
            cityResetTitle.text = curTownName
            cityResetImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more))
            cityResetClickableView.setOnClickListener { action?.invoke() }
        }
        cityResetSupTitle.visibility = viewsVisibility
        cityResetTitle.visibility = viewsVisibility
        cityResetImageView.visibility = viewsVisibility
        cityResetClickableView.visibility = viewsVisibility
    }

    override fun setRatingText(ratingString: String?) {
        // Null or empty text hides the rating with INVISIBLE and clears its text and icon; any
        // other text is shown with the empty-rating icon at its start.
        if (ratingString == null || ratingString.isEmpty()) {
            ratingView.visibility = INVISIBLE
            ratingView.text = null
            ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            ratingView.visibility = VISIBLE
            ratingView.text = ratingString
            ratingView.setCompoundDrawablesWithIntrinsicBounds(
                    BitmapUtils.getDrawable(R.drawable.icon_rating_empty),
                    null,
                    null,
                    null
            )
        }
    }

    override fun setProfileImageFlag() {
        profileImageFlag = true
    }

    /**
     * Установка даты рождения в профиле.
     */
    override fun setProfileBDay(currentBDay: String?, isVisible: Boolean, clickHandler: () -> Unit) {
        // The visibility set here is what showProfileState reads for the birthday row and its
        // icon.
        profileBDayTextInput.visibility = if (isVisible) VISIBLE else GONE
        (profileBDayTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_b_day_hint)
        profileBDayTextInput.setText(currentBDay)
        // The soft keyboard is suppressed on focus, because this field works as a button whose
        // touch calls clickHandler.
        profileBDayTextInput.showSoftInputOnFocus = false

        // Start and end come from plain padding and top from compoundPaddingTop; only the bottom
        // value is recomputed below.
        val initialPaddingStart = profileBDayTextInput.paddingLeft
        val initialPaddingTop = profileBDayTextInput.compoundPaddingTop
        val initialPaddingEnd = profileBDayTextInput.paddingRight
        var initialPaddingBottom = 0f

        // Every touch event hides the keyboard and calls performClick, whose result marks the
        // event as handled. clickHandler runs once per gesture, on ACTION_DOWN.
        profileBDayTextInput.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    clickHandler()
                }
            }
            hideKeyboard(profileBDayTextInput)
            view.performClick()
        }

        // A null or empty date gives normal_margin bottom padding and a filled one
        // smallest_margin, the same idea as the profile mail field.
        initialPaddingBottom = if (currentBDay == null || currentBDay.isEmpty()) {
            resources.getDimension(R.dimen.normal_margin)
        } else {
            resources.getDimension(R.dimen.smallest_margin)
        }

        profileBDayTextInput.setPadding(initialPaddingStart, initialPaddingTop, initialPaddingEnd, initialPaddingBottom.toInt())
    }

    /**
     * Применение отображения изображения пользователя, установка действия по нажатию, изменение иконок полей.
     */
    override fun setProfileImageDrawable(drawable: Drawable?, withUserAction: Boolean, clickHandler: () -> Unit) {
        profileImage.setImageDrawable(drawable)
        profileImage.setOnClickListener { clickHandler() }
        // withUserAction true gives the wider extra_medium_margin padding, as for the default
        // icon; false gives the nano_margin used for photos.
        val padding = if (withUserAction) {
            resources.getDimension(R.dimen.extra_medium_margin)
        } else {
            resources.getDimension(R.dimen.nano_margin)
        }.toInt()
        profileImage.setPaddingRelative(
                padding, padding, padding, padding
        )
        // Unlike setProfileImage, this also sets the four field icons, so their images are in
        // place before showProfileState reveals them.
        setProfileIcons()

        addProfileLayoutListener()
    }

    /**
     * Установка флага запроса нового кода.
     */
    override fun setNextRequestFlag() {
        nextRequestFlag = true
    }

    override fun setProfileImage(bitmap: Bitmap?, clickHandler: () -> Unit) {
        // Always pads with nano_margin and, unlike setProfileImageDrawable, leaves the field icons
        // as they are.
        profileImage.setImageBitmap(bitmap)
        profileImage.setOnClickListener { clickHandler() }
        val padding = resources.getDimension(R.dimen.nano_margin).toInt()
        profileImage.setPaddingRelative(
            padding, padding, padding, padding
        )

        addProfileLayoutListener()
    }

    /**
     * Обновление текущего режима отображения.
     */
    override fun updateDisplayState() = updateDisplayStateInternal()

    /**
     * Скрытие клавиатуры для поля ввода с фокусом.
     */
    override fun clearInputFocus() {
        // Only the three data-entry inputs are checked. When none of them has focus, including
        // when a profile field has it, hideKeyboard is called with this view itself.
        val focusedInput = when {
            nameTextInput.hasFocus() -> nameTextInput
            phoneTextInput.hasFocus() -> phoneTextInput
            mailTextInput.hasFocus() -> mailTextInput

            else -> {
                hideKeyboard(this)
                return
            }
        }

        hideKeyboard(focusedInput)
    }

    /**
     * Обработка ошибки загрузки политики конфиденциальности.
     */
    override fun showPrivacyPolicyError() {
        // The checkbox stays visible but unchecked and disabled, and the start button is disabled.
        // Unchecking also sends false to the validator from setPrivacyPolicyValidator if the box
        // was checked.
        showPrivacyPolicyLoadError()
        acceptCheckBox.visibility = VISIBLE
        acceptCheckBox.isChecked = false
        acceptCheckBox.isEnabled = false
        startAuthButton.isEnabled = false
    }

    /**
     * Отображение возможности принятия политики конфиденциальности.
     */
    override fun showAcceptCheckBox() {
        // Флажок показывается только на экране ввода данных.
        if (displayState != DisplayState.INPUT_INFO) return

        acceptCheckBox.visibility = VISIBLE
        acceptCheckBox.isEnabled = true
    }

    /**
     * Отображение политики конфиденциальности во фрагменте.
     */
    override fun showPrivacyPolicy() {
        // Does nothing unless the context is an AppCompatActivity. commitAllowingStateLoss lets
        // the replace go through even after the activity has saved its state, at the cost of the
        // change being lost if that state is restored.
        val fragment = PrivacyPolicyFragment()
        fragment.setListener(this)
        if (context is AppCompatActivity) {
            val transaction = (context as AppCompatActivity).supportFragmentManager.beginTransaction()
            transaction.replace(R.id.auth_view_privacy_content, fragment)
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * Ошибка при неудачной загрузке политики конфиденциальности.
     */
    private fun showPrivacyPolicyLoadError() {
        // The error goes to the context only when it implements the presenter listener; otherwise
        // only the checkbox and button changes in showPrivacyPolicyError take effect.
        if (context is AuthContract.Presenter.Listener) {
            (context as AuthContract.Presenter.Listener).showError(
                R.string.auth_view_privacy_policy_load_error
            )
        }
    }

    /**
     * Передача введенного текста валидатору.
     */
    private fun addTextListener(editText: TextInputEditText, validator: (String) -> Unit) {
        // Only afterTextChanged is used. Each call adds another watcher and earlier ones stay
        // attached, and text set from code reaches every attached watcher.
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                validator(s.toString())
            }
        })
    }

    private fun setProfileIcons() {
        nameImageView.setImageResource(R.drawable.ic_auth_view_user_name)
        phoneImageView.setImageResource(R.drawable.ic_auth_view_user_phone)
        mailImageView.setImageResource(R.drawable.ic_auth_view_user_mail)
        bDayImageView.setImageResource(R.drawable.ic_auth_view_user_b_day)
    }

    private fun getActionIcon() = BitmapUtils.getTwoColorDrawable(
            R.drawable.ic_remove_user_data,
            R.color.order_history_header_text_color,
            R.color.order_history_text_color
    )

    /**
     * Заполнение поля ввода СМС-кода.
     */
    private fun fillCodeDigits() {
        // Example: code "12" becomes the list 1, 2, space, space, so the cells show 1, 2 and two
        // blanks. Null or empty code sets all four cells to null. Characters past the fourth match
        // no branch of the when and are not shown.
        code?.let { currentCode ->
            if (currentCode.isNotEmpty()) {
                val digitsList = currentCode.toCharArray().toMutableList()
                while (digitsList.size < 4) {
                    digitsList.add(' ')
                }

                for ((place, digit) in digitsList.withIndex()) {
                    when (place) {
                        0 -> codeInput0.text = digit.toString()
                        1 -> codeInput1.text = digit.toString()
                        2 -> codeInput2.text = digit.toString()
                        3 -> codeInput3.text = digit.toString()
                    }
                }
            } else {
                codeInput0.text = null
                codeInput1.text = null
                codeInput2.text = null
                codeInput3.text = null
            }
        } ?: run {
            codeInput0.text = null
            codeInput1.text = null
            codeInput2.text = null
            codeInput3.text = null
        }
    }

    /**
     * Очистка кода ввода СМС-кода.
     */
    private fun clearCodeInputs() {
        // Returns code to null, the same state as before any typing, so appendDigit starts fresh;
        // buttonEnter is not touched here.
        code = null
        codeInput0.text = null
        codeInput1.text = null
        codeInput2.text = null
        codeInput3.text = null
    }

    /**
     * Мигание сообщения об ошибке ввода кода подтверждения.
     */
    private fun animateCodeInputError() {
        // The error text blinks by chaining short fades: each step lasts 150 ms, flips
        // codeInputErrorVisible and raises errorBlinkStep, then calls this method again from
        // onAnimationEnd. Starting from step 0 with the flag false, the targets are alpha 0,
        // 1, 0, 1, 0 for steps 0 to 4. So the text shows twice in about 750 ms, and at step
        // 5 it becomes INVISIBLE.
        if (errorBlinkStep <= 4) {
            codeInputError
                    .animate()
                    .alpha(if (codeInputErrorVisible) 1f else 0f)
                    .setDuration(150L)
                    .setInterpolator(AccelerateInterpolator())
                    .setListener(object : AnimatorListenerAdapter() {
                        // Each end callback starts the next step, so the chain runs on its own
                        // once started. setListener replaces the previous step's listener on the
                        // view's shared animator.
                        override fun onAnimationEnd(animation: Animator) {
                            codeInputErrorVisible = !codeInputErrorVisible
                            errorBlinkStep += 1
                            animateCodeInputError()
                        }
                    }).start()
        } else {
            codeInputError.visibility = INVISIBLE
        }
    }

    /**
     * Установка текста и действия кнопки начала авторизации.
     */
    override fun setStartAuthAction(textRes: Int, clickHandler: () -> Unit) {
        startAuthButton.setText(textRes)
        startAuthButton.setOnClickListener { clickHandler() }
    }

    /**
     * Clones the current constraints of rootLayout, rewrites the four edges of the progress bar
     * for the chosen anchor and applies them back. For example, START_AUTH places it over the
     * start button, while CLIENT_INFO and NONE use the whole layout.
     */
    private fun setProgressAnchor(currentProgressMode: ProgressBarMode) {
        val constraintSet = ConstraintSet()
        // Cloning copies the current constraints of every child, so only the progress bar's edges
        // change when the set is applied.
        constraintSet.clone(rootLayout)

        when (currentProgressMode) {
            ProgressBarMode.CLIENT_INFO,
            ProgressBarMode.NONE -> applyProgressConstraints(constraintSet, R.id.root)
            ProgressBarMode.START_AUTH -> applyProgressConstraints(constraintSet, R.id.auth_view_start_auth)
            // NEXT_REQUEST anchors to auth_view_end_auth, the id that bindViews assigns to
            // nextRequestButton.
            ProgressBarMode.NEXT_REQUEST -> applyProgressConstraints(constraintSet, R.id.auth_view_end_auth)
            ProgressBarMode.PROFILE_UPDATE -> applyProgressConstraints(
                constraintSet,
                R.id.auth_view_update_profile
            )
            ProgressBarMode.MAIL_CONFIRMED -> applyProgressConstraints(
                constraintSet,
                R.id.auth_view_mail_confirmed_button
            )
        }

        constraintSet.applyTo(rootLayout)
        rootLayout.requestLayout()
    }

    /**
     * Connects each edge of the progress bar to the same edge of the anchor with zero margin;
     * connect replaces any earlier connection on that edge, and with the default bias this centres
     * the bar over the anchor.
     */
    private fun applyProgressConstraints(constraintSet: ConstraintSet, anchorId: Int) {
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.START,
            anchorId,
            ConstraintSet.START,
            0
        )
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.TOP,
            anchorId,
            ConstraintSet.TOP,
            0
        )
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.END,
            anchorId,
            ConstraintSet.END,
            0
        )
        constraintSet.connect(
            R.id.auth_view_user_info_load_progress,
            ConstraintSet.BOTTOM,
            anchorId,
            ConstraintSet.BOTTOM,
            0
        )
    }

    /**
     * Adds a one-shot listener: after the next global layout of the phone field's layout it
     * removes itself and asks rootLayout for another pass. Each call adds its own listener.
     */
    private fun addProfileLayoutListener() {
        if (nameTextInput.parent.parent is View) {
            val phoneLayout = phoneTextInput.parent.parent as View

            phoneLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener inside the callback keeps it from firing on every
                    // later layout; otherwise each requestLayout would trigger it again.
                    phoneLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    rootLayout.requestLayout()
                }
            })
        }
    }

    /**
     * Stores the bar for later setTopBarTitle calls, and a navbarTitle of 0 keeps the bar's
     * current title. Buttons are reset before styling, and refresh runs last so that all settings
     * are applied together.
     */
    override fun setupTopBar(
        topBarView: TopBarView,
        navbarTitle: Int,
        showBackButton: Boolean,
        action: Callback?
    ) {
        this.topBarView = topBarView

        topBarView.shouldShowTitle = true
        if (navbarTitle != 0) {
            topBarView.title = topBarView.context.getString(navbarTitle)
        }

        topBarView.resetButtons()

        val backgroundType = BackgroundType.WHITE
        topBarView.backgroundType = backgroundType
        topBarView.backBackgroundType = backgroundType
        // action is read at each click, so a null action makes the bar's clicks do nothing.
        topBarView.clickListener = View.OnClickListener { action?.call() }
        topBarView.setBackButtonVisible(showBackButton, false)
        topBarView.refresh()
    }

    /**
     * Установка маски ввода номера телефона; без шаблона используется маска из одного слота.
     */
    private fun applyPhoneMask(editText: TextInputEditText, phoneMask: String?) {
        // Template digit symbols are replaced with the mask digit symbol before parsing, so the
        // parser sees MASK_DIGIT slots; a null template falls back to a single slot.
        val slots: Array<Slot> = if (phoneMask == null) {
            PredefinedSlots.SINGLE_SLOT
        } else {
            val adjustedMask = phoneMask.replace(
                PhoneMaskSymbols.TEMPLATE_DIGIT.toString(),
                PhoneMaskSymbols.MASK_DIGIT.toString()
            )
            MaskSlotsParser().parseSlots(adjustedMask)
        }

        // A new MaskTextWatcher is installed on every call; setProfilePhone makes this call once,
        // setPhone on each of its calls.
        MaskTextWatcher(MaskFactory.create(slots)).installOn(editText)
    }

    /**
     * There are two paths. From the code screen, the whole code block and pad are hidden and the
     * profile rows appear only after keyboardShadowView finishes hiding. Otherwise the rows appear
     * at once and mailConfirmedButton is hidden last with no follow-up. In both,
     * resetProfileNameMargin runs after the birthday row's reveal, or at once when that row is
     * GONE.
     */
    private fun showProfileState() {
        val lastView: View
        var onHidden: AnimationListenerUtils.Callback? = null
        // A visible codeInputHeader marks that the code screen is on display.
        if (codeInputHeader.visibility == VISIBLE) {
            AnimationUtils.animateVisibility(codeInputHeader, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline0, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline1, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline2, false, null)
            AnimationUtils.animateVisibility(codeInputUnderline3, false, null)
            AnimationUtils.animateVisibility(codeInput0, false, null)
            AnimationUtils.animateVisibility(codeInput1, false, null)
            AnimationUtils.animateVisibility(codeInput2, false, null)
            AnimationUtils.animateVisibility(codeInput3, false, null)
            AnimationUtils.animateVisibility(button0, false, null)
            AnimationUtils.animateVisibility(button1, false, null)
            AnimationUtils.animateVisibility(button2, false, null)
            AnimationUtils.animateVisibility(button3, false, null)
            AnimationUtils.animateVisibility(button4, false, null)
            AnimationUtils.animateVisibility(button5, false, null)
            AnimationUtils.animateVisibility(button6, false, null)
            AnimationUtils.animateVisibility(button7, false, null)
            AnimationUtils.animateVisibility(button8, false, null)
            AnimationUtils.animateVisibility(button9, false, null)
            AnimationUtils.animateVisibility(buttonEnter, false, null)
            AnimationUtils.animateVisibility(buttonBackSpace, false, null)
            AnimationUtils.animateVisibility(codeNextRequest, false, null)
            AnimationUtils.animateVisibility(nextRequestButton, false, null)
            AnimationUtils.animateVisibility(mailConfirmed, false, null)
            AnimationUtils.animateVisibility(mailConfirmedTitle, false, null)
            AnimationUtils.animateVisibility(mailConfirmedButton, false, null)

            // keyboardShadowView is only shown in CHECK_CODE, and its hide carries the profile
            // reveal below.
            lastView = keyboardShadowView
            onHidden = AnimationListenerUtils.Callback {
                AnimationUtils.animateVisibility(actionInProgress, false, null)

                AnimationUtils.animateVisibility(profileImage, true, null)
                AnimationUtils.animateVisibility(ratingView, true, null)
                AnimationUtils.animateVisibility(shadowView, true, null)
                AnimationUtils.animateVisibility(nameImageView, true, null)
                AnimationUtils.animateVisibility(phoneImageView, true, null)

                // Mail and birthday icons appear only when their inputs are not GONE, matching the
                // rows revealed below.
                if (profileMailTextInput.visibility != GONE) {
                    AnimationUtils.animateVisibility(mailImageView, true, null)
                }
                if (profileBDayTextInput.visibility != GONE) {
                    AnimationUtils.animateVisibility(bDayImageView, true, null)
                }

                AnimationUtils.animateVisibility(profilePhoneTextInput.parent.parent as View, true, null)

                if (profileNameTextInput.visibility != GONE) {
                    AnimationUtils.animateVisibility(profileNameTextInput.parent.parent as View, true, null)
                    // For the name row, both the TextInputLayout and the input's direct parent are
                    // revealed, because showMailConfirmedState sets that direct parent GONE.
                    AnimationUtils.animateVisibility(profileNameTextInput.parent as View, true, null)
                }
                if (profileMailTextInput.visibility != GONE) {
                    AnimationUtils.animateVisibility(profileMailTextInput.parent.parent as View, true, null)
                }
                if (profileBDayTextInput.visibility != GONE) {
                    AnimationUtils.animateVisibility(
                        profileBDayTextInput.parent.parent as View,
                        true,
                        AnimationListenerUtils.Callback { resetProfileNameMargin() }
                    )
                } else {
                    resetProfileNameMargin()
                }
            }
        } else {
            AnimationUtils.animateVisibility(actionInProgress, false, null)

            AnimationUtils.animateVisibility(profileImage, true, null)
            AnimationUtils.animateVisibility(ratingView, true, null)
            AnimationUtils.animateVisibility(shadowView, true, null)

            AnimationUtils.animateVisibility(nameImageView, true, null)
            AnimationUtils.animateVisibility(phoneImageView, true, null)

            AnimationUtils.animateVisibility(profilePhoneTextInput.parent.parent as View, true, null)

            // In this path the name icon follows the name input's visibility, unlike the
            // code-screen path, which always reveals it.
            if (profileNameTextInput.visibility != GONE) {
                AnimationUtils.animateVisibility(nameImageView, true, null)
                AnimationUtils.animateVisibility(profileNameTextInput.parent.parent as View, true, null)
                AnimationUtils.animateVisibility(profileNameTextInput.parent as View, true, null)
            } else {
                AnimationUtils.animateVisibility(nameImageView, false, null)
                AnimationUtils.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
                AnimationUtils.animateVisibility(profileNameTextInput.parent as View, false, null)
            }

            if (profileMailTextInput.visibility != GONE) {
                AnimationUtils.animateVisibility(mailImageView, true, null)

                AnimationUtils.animateVisibility(profileMailTextInput.parent.parent as View, true, null)
            } else {
                AnimationUtils.animateVisibility(mailImageView, false, null)

                AnimationUtils.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
            }

            if (profileBDayTextInput.visibility != GONE) {
                AnimationUtils.animateVisibility(bDayImageView, true, null)

                AnimationUtils.animateVisibility(profileBDayTextInput.parent.parent as View, true, null)
            } else {
                AnimationUtils.animateVisibility(bDayImageView, false, null)

                AnimationUtils.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
            }

            if (profileBDayTextInput.visibility != GONE) {
                AnimationUtils.animateVisibility(
                    profileBDayTextInput.parent.parent as View,
                    true,
                    AnimationListenerUtils.Callback { resetProfileNameMargin() }
                )
            } else {
                resetProfileNameMargin()
            }

            // The mail block is hidden here, and mailConfirmedButton is hidden last without a
            // follow-up.
            AnimationUtils.animateVisibility(mailConfirmed, false, null)
            AnimationUtils.animateVisibility(mailConfirmedTitle, false, null)

            lastView = mailConfirmedButton
        }

        AnimationUtils.animateVisibility(lastView, false, onHidden)
    }

    /**
     * Small devices only: sets the name input's top margin to 0 and relays it out; the layout
     * params are assumed to be MarginLayoutParams.
     */
    private fun resetProfileNameMargin() {
        if (DeviceUtils.isSmallDevice()) {
            val layoutParams = profileNameTextInput.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                profileNameTextInput.layoutParams = layoutParams
                profileNameTextInput.requestLayout()
            }
        }
    }

    /**
     * Clears the code and the keyboard and hides every data, profile and pad view. Once underline
     * 3 is hidden, it reveals the title, the button and the icon, whose drawable animation starts
     * after the icon's own reveal.
     */
    private fun showMailConfirmedState() {
        clearCodeInputs()
        clearInputFocus()
        AnimationUtils.animateVisibility(actionInProgress, false, null)
        AnimationUtils.animateVisibility(profileImage, false, null)
        AnimationUtils.animateVisibility(ratingView, false, null)
        AnimationUtils.animateVisibility(shadowView, false, null)
        AnimationUtils.animateVisibility(nameImageView, false, null)
        AnimationUtils.animateVisibility(phoneImageView, false, null)
        AnimationUtils.animateVisibility(mailImageView, false, null)
        AnimationUtils.animateVisibility(bDayImageView, false, null)
        AnimationUtils.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(nameTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(phoneTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(startAuthButton, false, null)
        AnimationUtils.animateVisibility(acceptCheckBox, false, null)
        AnimationUtils.animateVisibility(privacyPolicyFrame, false, null)
        AnimationUtils.animateVisibility(button0, false, null)
        AnimationUtils.animateVisibility(button1, false, null)
        AnimationUtils.animateVisibility(button2, false, null)
        AnimationUtils.animateVisibility(button3, false, null)
        AnimationUtils.animateVisibility(button4, false, null)
        AnimationUtils.animateVisibility(button5, false, null)
        AnimationUtils.animateVisibility(button6, false, null)
        AnimationUtils.animateVisibility(button7, false, null)
        AnimationUtils.animateVisibility(button8, false, null)
        AnimationUtils.animateVisibility(button9, false, null)
        AnimationUtils.animateVisibility(buttonEnter, false, null)
        AnimationUtils.animateVisibility(buttonBackSpace, false, null)
        AnimationUtils.animateVisibility(codeInput0, false, null)
        AnimationUtils.animateVisibility(codeInput1, false, null)
        AnimationUtils.animateVisibility(codeInput2, false, null)
        AnimationUtils.animateVisibility(codeInputError, false, null)
        AnimationUtils.animateVisibility(nextRequestButton, false, null)
        AnimationUtils.animateVisibility(codeNextRequest, false, null)
        AnimationUtils.animateVisibility(updateProfile, false, null)

        // Скрытие подчеркиваний кода.
        AnimationUtils.animateVisibility(codeInputUnderline0, false, null)
        AnimationUtils.animateVisibility(codeInputUnderline1, false, null)
        AnimationUtils.animateVisibility(codeInputUnderline2, false, null)
        AnimationUtils.animateVisibility(codeInputUnderline3, false, AnimationListenerUtils.Callback {
            // Показ блока подтверждения почты.
            AnimationUtils.animateVisibility(mailConfirmedTitle, true, null)
            AnimationUtils.animateVisibility(mailConfirmedButton, true, null)

            // Показ иконки подтверждения с запуском ее анимации.
            AnimationUtils.animateVisibility(mailConfirmed, true, AnimationListenerUtils.Callback {
                (mailConfirmed.drawable as? Animatable)?.start()
            })
        })

        // The name icon is set GONE 200 ms later through a message posted on the view, while the
        // name input's direct parent is set GONE at once without animation.
        nameImageView.postDelayed({ nameImageView.visibility = GONE }, 200)
        (profileNameTextInput.parent as View).visibility = GONE
    }

    /**
     * Hides the same set as showMailConfirmedState, but the title and button appear after
     * mailConfirmed finishes hiding, so the confirmation icon stays hidden in this mode.
     */
    private fun showCheckMailState() {
        clearCodeInputs()
        clearInputFocus()

        AnimationUtils.animateVisibility(actionInProgress, false, null)

        AnimationUtils.animateVisibility(profileImage, false, null)
        AnimationUtils.animateVisibility(ratingView, false, null)
        AnimationUtils.animateVisibility(shadowView, false, null)
        AnimationUtils.animateVisibility(nameImageView, false, null)
        AnimationUtils.animateVisibility(phoneImageView, false, null)
        AnimationUtils.animateVisibility(mailImageView, false, null)
        AnimationUtils.animateVisibility(bDayImageView, false, null)

        AnimationUtils.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(nameTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(phoneTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(startAuthButton, false, null)
        AnimationUtils.animateVisibility(acceptCheckBox, false, null)
        AnimationUtils.animateVisibility(privacyPolicyFrame, false, null)
        AnimationUtils.animateVisibility(button0, false, null)
        AnimationUtils.animateVisibility(button1, false, null)
        AnimationUtils.animateVisibility(button2, false, null)
        AnimationUtils.animateVisibility(button3, false, null)
        AnimationUtils.animateVisibility(button4, false, null)
        AnimationUtils.animateVisibility(button5, false, null)
        AnimationUtils.animateVisibility(button6, false, null)
        AnimationUtils.animateVisibility(button7, false, null)
        AnimationUtils.animateVisibility(button8, false, null)
        AnimationUtils.animateVisibility(button9, false, null)
        AnimationUtils.animateVisibility(buttonEnter, false, null)
        AnimationUtils.animateVisibility(buttonBackSpace, false, null)
        AnimationUtils.animateVisibility(codeInput0, false, null)
        AnimationUtils.animateVisibility(codeInput1, false, null)
        AnimationUtils.animateVisibility(codeInput2, false, null)
        AnimationUtils.animateVisibility(codeInputError, false, null)
        AnimationUtils.animateVisibility(nextRequestButton, false, null)
        AnimationUtils.animateVisibility(codeNextRequest, false, null)
        AnimationUtils.animateVisibility(updateProfile, false, null)

        AnimationUtils.animateVisibility(codeInputUnderline0, false, null)
        AnimationUtils.animateVisibility(codeInputUnderline1, false, null)
        AnimationUtils.animateVisibility(codeInputUnderline2, false, null)
        AnimationUtils.animateVisibility(codeInputUnderline3, false, null)

        AnimationUtils.animateVisibility(mailConfirmed, false, AnimationListenerUtils.Callback {
            // Показ заголовка и кнопки проверки почты.
            AnimationUtils.animateVisibility(mailConfirmedTitle, true, null)
            AnimationUtils.animateVisibility(mailConfirmedButton, true, null)
        })
    }

    /**
     * Hides the data and profile views, then reveals the header, digit cells, underlines, keyboard
     * shadow and pad once mailConfirmed is hidden. Error, next-request button and countdown are
     * hidden in the same pass and come back only through setCodeInputErrorState and
     * setTimeToNextRequest.
     */
    private fun showCheckCodeState() {
        AnimationUtils.animateVisibility(actionInProgress, false, null)
        AnimationUtils.animateVisibility(profileImage, false, null)
        AnimationUtils.animateVisibility(ratingView, false, null)
        AnimationUtils.animateVisibility(shadowView, false, null)
        AnimationUtils.animateVisibility(mailConfirmedTitle, false, null)
        AnimationUtils.animateVisibility(nameImageView, false, null)
        AnimationUtils.animateVisibility(phoneImageView, false, null)
        AnimationUtils.animateVisibility(mailImageView, false, null)
        AnimationUtils.animateVisibility(bDayImageView, false, null)

        AnimationUtils.animateVisibility(profileNameTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profilePhoneTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileMailTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(profileBDayTextInput.parent.parent as View, false, null)

        AnimationUtils.animateVisibility(nameTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(phoneTextInput.parent.parent as View, false, null)
        AnimationUtils.animateVisibility(mailTextInput.parent.parent as View, false, null)

        AnimationUtils.animateVisibility(updateProfile, false, null)
        AnimationUtils.animateVisibility(privacyPolicyFrame, false, null)
        AnimationUtils.animateVisibility(mailConfirmedButton, false, null)
        AnimationUtils.animateVisibility(startAuthButton, false, null)
        AnimationUtils.animateVisibility(acceptCheckBox, false, null)

        AnimationUtils.animateVisibility(mailConfirmed, false, AnimationListenerUtils.Callback {
            // Показ блока ввода кода.
            AnimationUtils.animateVisibility(codeInputHeader, true, null)
            AnimationUtils.animateVisibility(codeInput0, true, null)
            AnimationUtils.animateVisibility(codeInput1, true, null)
            AnimationUtils.animateVisibility(codeInput2, true, null)
            AnimationUtils.animateVisibility(codeInput3, true, null)
            AnimationUtils.animateVisibility(codeInputError, false)
            AnimationUtils.animateVisibility(codeInputUnderline0, true, null)
            AnimationUtils.animateVisibility(codeInputUnderline1, true, null)
            AnimationUtils.animateVisibility(codeInputUnderline2, true, null)
            AnimationUtils.animateVisibility(codeInputUnderline3, true, null)
            AnimationUtils.animateVisibility(nextRequestButton, false)
            AnimationUtils.animateVisibility(codeNextRequest, false)
            AnimationUtils.animateVisibility(keyboardShadowView, true, null)
            AnimationUtils.animateVisibility(button0, true, null)
            AnimationUtils.animateVisibility(button1, true, null)
            AnimationUtils.animateVisibility(button2, true, null)
            AnimationUtils.animateVisibility(button3, true, null)
            AnimationUtils.animateVisibility(button4, true, null)
            AnimationUtils.animateVisibility(button5, true, null)
            AnimationUtils.animateVisibility(button6, true, null)
            AnimationUtils.animateVisibility(button7, true, null)
            AnimationUtils.animateVisibility(button8, true, null)
            AnimationUtils.animateVisibility(button9, true, null)
            AnimationUtils.animateVisibility(buttonEnter, true, null)
            AnimationUtils.animateVisibility(buttonBackSpace, true, AnimationListenerUtils.Callback {
                // Small-device sizing runs after the backspace reveal, the last step of the group,
                // so it applies to views that have just been shown.
                applySmallDeviceSizes()
            })
        })
    }

    /**
     * Small devices only: sets the next-request button's top margin to 0 and requests a layout of
     * the root.
     */
    private fun resetNextRequestMargin() {
        if (DeviceUtils.isSmallDevice()) {
            val layoutParams = nextRequestButton.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                nextRequestButton.layoutParams = layoutParams
            }
            rootLayout.requestLayout()
        }
    }

    /**
     * Small devices only: sets the view's top margin to small_margin and assumes
     * MarginLayoutParams.
     */
    private fun applySmallTopMargin(view: View) {
        if (DeviceUtils.isSmallDevice()) {
            val margin = resources.getDimension(R.dimen.small_margin).toInt()

            val layoutParams = view.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = margin
                view.layoutParams = layoutParams
                view.requestLayout()
            }
        }
    }

    /**
     * Only the width changes, to the small-device underline width; height and margins keep their
     * layout values.
     */
    private fun applySmallUnderlineWidth(underline: View) {
        if (DeviceUtils.isSmallDevice()) {
            val underlineWidth = resources.getDimension(R.dimen.auth_code_input_underline_width_small_dev).toInt()

            val layoutParams = underline.layoutParams
            if (layoutParams != null) {
                layoutParams.width = underlineWidth
                underline.layoutParams = layoutParams
                underline.requestLayout()
            }
        }
    }

    /**
     * Уменьшение размеров элементов ввода кода на маленьких устройствах.
     */
    private fun applySmallDeviceSizes() {
        // getDimension returns pixels, so the text size is applied with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        if (DeviceUtils.isSmallDevice()) {
            val textSize = resources.getDimension(R.dimen.auth_code_keyboard_text_size_for_small_dev)

            button0.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button5.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button6.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button7.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button8.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            button9.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)

            applySmallUnderlineWidth(codeInputUnderline0)
            applySmallUnderlineWidth(codeInputUnderline1)
            applySmallUnderlineWidth(codeInputUnderline2)
            applySmallUnderlineWidth(codeInputUnderline3)

            applySmallTopMargin(codeInput0)
            applySmallTopMargin(codeInput1)
            applySmallTopMargin(codeInput2)
            applySmallTopMargin(codeInput3)

            resetNextRequestMargin()
        }
    }

    /**
     * Also attaches the profile mail focus listener, so that handler exists from construction on.
     */
    private fun initErrorText() {
        codeInputError.text = context.getString(R.string.auth_view_code_input_error)
        addProfileMailFocusListener()
    }

    /**
     * Связывание полей с компонентами из разметки.
     */
    private fun bindViews() {
        // Runs on this view after initView has added the inflated tree as its child, so every id
        // below is searched inside that tree.
        rootLayout = this.findViewById(R.id.root)

        // Объекты ввода информации в приложение.
        nameTextInput = findViewById(R.id.auth_view_name_value)
        phoneTextInput = findViewById(R.id.auth_view_phone_value)
        mailTextInput = findViewById(R.id.auth_view_email_value)
        startAuthButton = findViewById(R.id.auth_view_start_auth)
        acceptCheckBox = findViewById(R.id.auth_view_privacy_accept)
        privacyPolicyFrame = findViewById(R.id.auth_view_privacy_content)

        // The progress indicator whose constraints setProgressAnchor rewrites through this same
        // id.
        actionInProgress = findViewById(R.id.auth_view_user_info_load_progress)

        // Объекты ввода СМС-кода и фоновые.
        codeInputHeader = findViewById(R.id.auth_view_code_input_header)
        codeInput0 = findViewById(R.id.auth_view_digit_0)
        codeInput1 = findViewById(R.id.auth_view_digit_1)
        codeInput2 = findViewById(R.id.auth_view_digit_2)
        codeInput3 = findViewById(R.id.auth_view_digit_3)
        codeInputUnderline0 = findViewById(R.id.auth_view_digit_underline_0)
        codeInputUnderline1 = findViewById(R.id.auth_view_digit_underline_1)
        codeInputUnderline2 = findViewById(R.id.auth_view_digit_underline_2)
        codeInputUnderline3 = findViewById(R.id.auth_view_digit_underline_3)
        codeInputError = findViewById(R.id.auth_view_code_input_error)
        codeNextRequest = findViewById(R.id.auth_view_next_code_request)
        nextRequestButton = findViewById(R.id.auth_view_end_auth)

        // Объекты подтверждения введенной электронной почты.
        mailConfirmedTitle = findViewById(R.id.auth_view_mail_confirmed_header)
        mailConfirmed = findViewById(R.id.auth_view_mail_confirmed_img)
        mailConfirmedButton = findViewById(R.id.auth_view_mail_confirmed_button)

        // Объекты профиля и подтверждения его редактирования.
        updateProfile = findViewById(R.id.auth_view_update_profile)
        profileImage = findViewById(R.id.auth_view_user_icon)
        ratingView = findViewById(R.id.auth_view_user_rating)
        shadowView = findViewById(R.id.auth_view_user_info_background)
        nameImageView = findViewById(R.id.auth_view_user_name_icon)
        phoneImageView = findViewById(R.id.auth_view_user_phone_icon)
        mailImageView = findViewById(R.id.auth_view_user_mail_icon)
        bDayImageView = findViewById(R.id.auth_view_user_b_day_icon)
        profileNameTextInput = findViewById(R.id.auth_view_user_name_info_value)
        profilePhoneTextInput =
            findViewById(R.id.auth_view_user_phone_info_value)
        profileMailTextInput =
            findViewById(R.id.auth_view_user_mail_info_value)
        profileBDayTextInput =
            findViewById(R.id.auth_view_user_b_day_info_value)
        cityResetSupTitle = findViewById(R.id.city_reset_sup_title)
        cityResetTitle = findViewById(R.id.city_reset_title)
        cityResetImageView = findViewById(R.id.city_reset_arrow)
        cityResetClickableView = findViewById(R.id.city_reset_clickable)

        // Объекты кнопок цифрового ввода и удаления кода.
        keyboardShadowView = findViewById(R.id.auth_view_keyboard_shadow)
        button0 = findViewById(R.id.auth_view_button_0)
        button1 = findViewById(R.id.auth_view_button_1)
        button2 = findViewById(R.id.auth_view_button_2)
        button3 = findViewById(R.id.auth_view_button_3)
        button4 = findViewById(R.id.auth_view_button_4)
        button5 = findViewById(R.id.auth_view_button_5)
        button6 = findViewById(R.id.auth_view_button_6)
        button7 = findViewById(R.id.auth_view_button_7)
        button8 = findViewById(R.id.auth_view_button_8)
        button9 = findViewById(R.id.auth_view_button_9)
        buttonEnter = findViewById(R.id.auth_view_button_enter)
        buttonBackSpace = findViewById(R.id.auth_view_button_bs)
    }

    /**
     * Назначение клика кнопкам.
     */
    private fun setButtonListeners() {
        // Enter is not wired here; setCodeEnterAction installs its handler.
        button0.setOnClickListener { appendDigit("0") }
        button1.setOnClickListener { appendDigit("1") }
        button2.setOnClickListener { appendDigit("2") }
        button3.setOnClickListener { appendDigit("3") }
        button4.setOnClickListener { appendDigit("4") }
        button5.setOnClickListener { appendDigit("5") }
        button6.setOnClickListener { appendDigit("6") }
        button7.setOnClickListener { appendDigit("7") }
        button8.setOnClickListener { appendDigit("8") }
        button9.setOnClickListener { appendDigit("9") }
        buttonBackSpace.setOnClickListener { deleteLastDigit() }
    }

    /**
     * Добавление введенной цифры; при вводе четырех цифр код отправляется на проверку.
     */
    private fun appendDigit(number: String) {
        // Example: code "123" plus "4" gives "1234", which enables enter, fills the cells and
        // pushes "1234" to enteredCodes. A fifth press fails the length check and changes nothing,
        // and a null code is first turned into "".
        if (code == null) {
            code = ""
        }

        if (code!!.length < 4) {
            code += number
            buttonEnter.isEnabled = code!!.length == 4
            fillCodeDigits()
            if (code!!.length == 4) {
                // Emitted each time the length reaches four, so deleting a digit and typing it
                // again emits a second time.
                enteredCodes.onNext(code ?: "")
            }
        }
    }

    /**
     * Удаление последней введенной цифры.
     */
    private fun deleteLastDigit() {
        // Example: "1234" becomes "123" and enter is disabled; with a null or empty code, only
        // enter is disabled. Deleting never notifies enteredCodes.
        code?.let { currentCode ->
            if (currentCode.isNotEmpty()) {
                code = currentCode.substring(0, currentCode.length - 1)
                buttonEnter.isEnabled = code!!.length == 4

                fillCodeDigits()
            } else {
                buttonEnter.isEnabled = false
            }
        } ?: run {
            buttonEnter.isEnabled = false
        }
    }

    /**
     * Добавление глобального слушателя отрисовки вью.
     */
    private fun addGlobalLayoutListener() {
        // The listener is never removed, so it fires on every layout pass of this view's tree;
        // this is how keyboard changes are noticed.
        viewTreeObserver.addOnGlobalLayoutListener {
            onKeyboardLayoutChanged()
        }
    }

    /**
     * Режимы отображения экрана авторизации.
     */
    @Keep
    enum class DisplayState {
        /**
         * updateDisplayStateInternal maps each of these constants to exactly one show method; the
         * declaration order plays no part.
         */
        INPUT_INFO, CHECK_MAIL, MAIL_CONFIRMED, CHECK_CODE, PROFILE
    }

    /**
     * Положение индикатора ожидания.
     */
    @Keep
    enum class ProgressBarMode {
        /**
         * Вывод индикатора ожидания загрузки информации о клиенте.
         */
        CLIENT_INFO,

        /**
         * Вывод индикатора ожидания загрузки для кнопки стартовой авторизации.
         */
        START_AUTH,

        /**
         * Вывод индикатора ожидания загрузки для кнопки запроса следующего кода.
         */
        NEXT_REQUEST,

        /**
         * Вывод индикатора ожидания обновления профиля клиента.
         */
        PROFILE_UPDATE,

        /**
         * Вывод индикатора ожидания для кнопки подтверждения почты.
         */
        MAIL_CONFIRMED,

        /**
         * Индикатор без привязки к кнопке.
         */
        NONE
    }
}
