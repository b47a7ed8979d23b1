/*
 * AuthProvider supplies the phone mask, sends codes and checks them. ClientInfoProvider loads and
 * saves the profile, and each new client it returns is stored in ClientManager with the current
 * token. Every request goes through call, which subscribes on io, answers on the main thread and
 * keeps its subscription in disposables. The code countdown is held apart so a new code restarts
 * it. The view's state is mirrored in the fields below, because the validators rebuild button
 * states from them.
 */
package ru.zenrenix.taxophone.ui.auth

import android.app.DatePickerDialog
import android.content.Context
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import city.CityManager
import client.ClientManager
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.ServerApi
import ru.zenrenix.taxophone.provider.auth_provider.AuthProvider
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthApiErrors
import ru.zenrenix.taxophone.provider.auth_provider.models.PhoneMask
import ru.zenrenix.taxophone.provider.client_info_provider.ClientInfoProvider
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.auth.AuthView.DisplayState
import ru.zenrenix.taxophone.ui.auth.AuthView.ProgressBarMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Drives the sign-in and profile screen: name, phone and the accepted policy ask the service for a
 * code (INPUT_INFO); the code typed in signs in (CHECK_CODE), or a new one is asked for once the
 * countdown ends; then the profile (PROFILE) is edited and saved, and a new mail is confirmed by
 * the link the service sends (CHECK_MAIL, MAIL_CONFIRMED). A screen opened for a required sign-in
 * starts with INPUT_INFO even for a signed-in client.
 */
class AuthPresenter(
    private val context: Context,
    private val view: AuthContractView,
    private val authRequired: Boolean
) : AuthContract.Presenter {

    private val authProvider = AuthProvider()
    private val clientInfoProvider = ClientInfoProvider()
    private val disposables = CompositeDisposable()
    /**
     * Kept outside disposables so a new code can restart the timer without cancelling other
     * requests; stop disposes both.
     */
    private var countdown: Disposable? = null
    /**
     * showProfile reads it with !!, which holds because both paths into the profile set it first:
     * start's zip sets it, and the code check is reached only after showInputInfo.
     */
    private var phoneMask: PhoneMask? = null

    private var name = ""
    /**
     * Held as the view reports it, mask characters included; phoneDigits strips them for the
     * service.
     */
    private var phone = ""
    private var policyAccepted = false
    /**
     * False from each new code until its countdown reaches zero; a wrong code offers a new request
     * only when this is true.
     */
    private var nextRequestAllowed = false
    private var checkingCode = false

    private var profileName = ""
    private var profileMail = ""
    /**
     * Held in BIRTHDAY_FORMAT, or null when the client has none.
     */
    private var profileBirthday: String? = null

    override fun start() {
        view.setProgressState(true, ProgressBarMode.CLIENT_INFO)
        if (ClientManager.getInstance().isAuthorized && !authRequired) {
            // zip waits for both the mask and the client; if either fails, the whole request fails
            // and call reports it.
            call(Single.zip(authProvider.phoneMask, clientInfoProvider.loadClient(), BiFunction { mask: PhoneMask, client: ClientInfo -> Pair(mask, client) })) {
                phoneMask = it.first
                // Keeps the stored token and replaces only the client data with the fresh copy.
                ClientManager.getInstance().setClient(it.second, ClientManager.getInstance().token)
                showProfile(it.second)
            }
        } else {
            call(authProvider.phoneMask) { showInputInfo(it) }
        }
        // Subscribed once for the screen's life and cleared in stop; each emitted code is taken as
        // a String.
        disposables.add(Observable.wrap(view.getEnteredCodes()).subscribe { checkCode(it as String) })
    }

    override fun stop() {
        disposables.clear()
        countdown?.dispose()
    }

    private fun showInputInfo(mask: PhoneMask) {
        phoneMask = mask
        view.setProgressState(false, ProgressBarMode.NONE)
        view.setTopBarTitle(context.getString(R.string.auth_view_title))
        view.setName(null, true) { name = it.trim(); validateInfo() }
        view.setPhone(null, EditorInfo.IME_ACTION_DONE, mask.template, { phone = it; validateInfo() }, mask.prefix)
        view.setMail(null, false) {}
        view.setPrivacyPolicyValidator { policyAccepted = it; validateInfo() }
        view.setStartAuthAction(R.string.auth_view_get_code) { requestCode() }
        // Stays off until validateInfo sees a name, a full phone and the accepted policy.
        view.setStartAuthEnabled(false)
        view.displayState = DisplayState.INPUT_INFO
        view.updateDisplayState()
        view.showPrivacyPolicy()
    }

    /** Start is on only with a name, the whole phone and the policy accepted. */
    private fun validateInfo() {
        // With an 18-character template, 17 typed characters keep the button off. While phoneMask
        // is null the length is compared with null, so the button stays off.
        view.setStartAuthEnabled(name.isNotEmpty() && phone.length == phoneMask?.template?.length && policyAccepted)
    }

    private fun requestCode() {
        view.setStartAuthProgressState(true)
        view.setProgressState(true, ProgressBarMode.START_AUTH)
        // On failure only the button's progress is reset here; call hides the main progress and
        // shows the message, and the screen stays on INPUT_INFO.
        call(authProvider.sendCode(phoneDigits()), { view.setStartAuthProgressState(false) }) {
            view.setStartAuthProgressState(false)
            view.setProgressState(false, ProgressBarMode.NONE)
            view.displayState = DisplayState.CHECK_CODE
            view.updateDisplayState()
            view.setCodeEnterAction({ checkCode(it) }, ContextCompat.getDrawable(context, R.drawable.ic_code_enter)!!)
            // The value sendCode returns is the number of seconds to wait before a new code may be
            // asked for.
            showCodeSent(it)
        }
    }

    private fun showCodeSent(seconds: Int) {
        view.setCodeSendMessage(context.getString(R.string.auth_view_code_sent, phone))
        view.setConfirmationCode(null)
        view.setCodeInputButtonsState(true)
        view.setNextRequestAction(R.string.auth_view_next_request, false) { requestNextCode() }
        nextRequestAllowed = false
        view.setTimeToNextRequest(context.getString(R.string.auth_view_time_to_next_request, seconds))
        // Without this, a previous timer would keep updating the same text alongside the new one.
        countdown?.dispose()
        // Emits 1 to seconds, one per second, with the first after one second. For 60, left runs
        // from 59 down to 0, and at 0 the text is cleared and a new request is allowed.
        countdown = Observable.intervalRange(1, seconds.toLong(), 1, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { passed ->
                val left = seconds - passed
                view.setTimeToNextRequest(if (left > 0) context.getString(R.string.auth_view_time_to_next_request, left) else null)
                if (left == 0L) {
                    nextRequestAllowed = true
                    view.setNextRequestProgressState(true)
                }
            }
    }

    /** The code comes both at its 4th digit and from Enter: one check at a time. */
    private fun checkCode(code: String) {
        // A second code arriving while one is being checked is dropped.
        if (checkingCode) return
        checkingCode = true
        view.setCodeInputButtonsState(false)
        view.setProgressState(true, ProgressBarMode.NONE)
        // The name typed on INPUT_INFO goes with the code.
        call(authProvider.checkCode(phoneDigits(), code, name), { error ->
            checkingCode = false
            view.setConfirmationCode(null)
            view.setCodeInputButtonsState(true)
            // Only a refused code marks the input as wrong; call shows a snackbar for other errors
            // instead.
            if (error is AuthApiErrors.AuthException) view.setCodeInputErrorState(true, nextRequestAllowed)
        }) {
            checkingCode = false
            // The wait no longer matters once signed in.
            countdown?.dispose()
            ClientManager.getInstance().setClient(it.client, it.token)
            showProfile(it.client)
        }
    }

    private fun requestNextCode() {
        // Turned off while asking; a failure turns it back on.
        view.setNextRequestProgressState(false)
        view.setProgressState(true, ProgressBarMode.NEXT_REQUEST)
        call(authProvider.sendCode(phoneDigits()), { view.setNextRequestProgressState(true) }) {
            view.setProgressState(false, ProgressBarMode.NONE)
            // Clears the wrong-code mark and its new-request offer before the fresh countdown.
            view.setCodeInputErrorState(false, false)
            showCodeSent(it)
        }
    }

    private fun showProfile(client: ClientInfo) {
        // Nulls become empty strings so that validateProfile treats them as a missing name and an
        // empty mail.
        profileName = client.name ?: ""
        profileMail = client.mail ?: ""
        profileBirthday = client.birthday
        view.setProgressState(false, ProgressBarMode.NONE)
        view.setTopBarTitle(context.getString(R.string.auth_view_profile_title))
        view.setDefaultProfileImage()
        // Locale.US keeps a decimal point; a rating of 4.75 shows as 4.8.
        view.setRatingText(String.format(Locale.US, "%.1f", client.rating))
        view.setProfileName(client.name, true) { profileName = it.trim(); validateProfile() }
        // The phone can't be changed here, so its validator does nothing.
        view.setProfilePhone(client.phone, EditorInfo.IME_ACTION_NEXT, phoneMask!!.template) {}
        view.setProfileMail(client.mail, true) { profileMail = it.trim(); validateProfile() }
        view.setProfileBDay(client.birthday, true) { pickBirthday() }
        val city = CityManager.getInstance().currentCity
        // The reset row is shown only when a current city is set.
        view.setCityReset(city?.name, city != null) { resetCity() }
        // At first only the name is checked; the mail is checked by validateProfile once it is
        // edited.
        view.setUpdateProfileAction(R.string.auth_view_save_profile, profileName.isNotEmpty()) { saveProfile() }
        view.displayState = DisplayState.PROFILE
        view.updateDisplayState()
    }

    /** Save is on with a name and an empty or well-formed mail. */
    private fun validateProfile() {
        val mailValid = profileMail.isEmpty() || Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(profileMail)
        view.setUpdateProfileButtonState(profileName.isNotEmpty() && mailValid)
    }

    private fun pickBirthday() {
        val format = SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US)
        val calendar = Calendar.getInstance()
        // A stored 05.03.1990 opens the picker on 5 March 1990; with none stored it opens on
        // today.
        profileBirthday?.let { format.parse(it)?.let { date -> calendar.time = date } }
        DatePickerDialog(context, { _, year, month, day ->
            calendar.set(year, month, day)
            profileBirthday = format.format(calendar.time)
            // The handler is set again so the next tap opens on the newly picked date.
            view.setProfileBDay(profileBirthday, true) { pickBirthday() }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun resetCity() {
        // Clears the app-wide current city, then hides the reset row.
        CityManager.getInstance().currentCity = null
        view.setCityReset(null, false, null)
    }

    private fun saveProfile() {
        // Read before saving, so the answer can be compared with the mail the client had.
        val oldMail = ClientManager.getInstance().clientInfo?.mail
        view.setProfileUpdateProgressState(true)
        view.setProgressState(true, ProgressBarMode.PROFILE_UPDATE)
        call(clientInfoProvider.updateClient(profileName, profileMail, profileBirthday), { view.setProfileUpdateProgressState(false) }) {
            view.setProfileUpdateProgressState(false)
            view.setProgressState(false, ProgressBarMode.NONE)
            ClientManager.getInstance().setClient(it, ClientManager.getInstance().token)
            if (!it.mail.isNullOrEmpty() && it.mail != oldMail && !it.isMailConfirmed) {
                showCheckMail(it.mail)
            } else {
                view.showSnackbar(context.getString(R.string.auth_view_profile_saved))
            }
        }
    }

    private fun showCheckMail(mail: String) {
        view.setMailConfirmedText(context.getString(R.string.auth_view_check_mail, mail))
        view.setMailConfirmedAction(R.string.auth_view_check_mail_button, true) { checkMail() }
        view.displayState = DisplayState.CHECK_MAIL
        view.updateDisplayState()
    }

    private fun checkMail() {
        view.setMailConfirmedButtonState(false)
        view.setProgressState(true, ProgressBarMode.MAIL_CONFIRMED)
        // Reloads the client to learn whether the link in the mail has been followed.
        call(clientInfoProvider.loadClient(), { view.setMailConfirmedButtonState(true) }) {
            view.setProgressState(false, ProgressBarMode.NONE)
            view.setMailConfirmedButtonState(true)
            ClientManager.getInstance().setClient(it, ClientManager.getInstance().token)
            if (it.isMailConfirmed) {
                view.setMailConfirmedText(context.getString(R.string.auth_view_mail_confirmed, it.mail))
                // Continue returns to PROFILE without loading the client again.
                view.setMailConfirmedAction(R.string.auth_view_continue, true) {
                    view.displayState = DisplayState.PROFILE
                    view.updateDisplayState()
                }
                view.displayState = DisplayState.MAIL_CONFIRMED
                view.updateDisplayState()
            } else {
                view.showSnackbar(context.getString(R.string.auth_view_mail_not_confirmed))
            }
        }
    }

    /**
     * "+7 (912) 345-67-89" becomes "79123456789".
     */
    private fun phoneDigits() = phone.filter { it.isDigit() }

    /**
     * Runs the request on the io scheduler and hands its answer to onSuccess on the main thread. An
     * error hides the progress, goes to onError, and, unless it is a refused sign-in, to a message:
     * the service's reason, or that the service can't be reached.
     */
    private fun <T : Any> call(request: Single<T>, onError: (Throwable) -> Unit = {}, onSuccess: (T) -> Unit) {
        // Each subscription joins disposables, so stop cancels any request still running.
        disposables.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(onSuccess) { error ->
            view.setProgressState(false, ProgressBarMode.NONE)
            onError(error)
            if (error is ServerApi.ApiException) {
                view.showSnackbar(error.message!!)
            } else if (error !is AuthApiErrors.AuthException) {
                view.showSnackbar(context.getString(R.string.auth_view_request_error))
            }
        })
    }

    private companion object {
        /**
         * Used both to parse the stored birthday and to format the one picked.
         */
        const val BIRTHDAY_FORMAT = "dd.MM.yyyy"
    }
}
