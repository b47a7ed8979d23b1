package ru.zenrenix.taxophone.ui.add_card

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.addcard.AddCardAppTypeView
import app.payment.PaymentManager
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.ServerApi
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.view.activities.base.BaseActivity

/**
 * Hosts the bank-card form. Done on the CVV field hands the card to the payment gate; the screen
 * closes with RESULT_OK once the card is added, and shows the gate's refusal otherwise.
 */
class AddCardActivity : BaseActivity(), AddCardAppTypeView.CardListener {

    private lateinit var form: AddCardAppTypeView
    private var number = ""
    private var holder = ""
    private var date = ""
    private var cvv = ""
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        form = AddCardAppTypeView(this)
        form.listener = this
        setContentView(form)
    }

    override fun onDestroy() {
        request?.dispose()
        super.onDestroy()
    }

    override fun onCardNumberChanged(newFormattedText: String) {
        number = newFormattedText.replace("-", "")
    }

    override fun onHolderChanged(text: String) {
        holder = text
    }

    override fun onCardDateChanged(newFormattedText: String) {
        date = newFormattedText
    }

    override fun onCvvChanged(text: String) {
        cvv = text
    }

    /** The card goes under the id the screen was opened with, if any; the form stays locked until the gate answers. */
    override fun onEditingFinished() {
        val card = CardForGate(number, holder, date, cvv)
        card.cardId = intent.getStringExtra(EXTRA_CARD_ID)
        val payments = PaymentManager.getInstance()
        form.setFieldsEnabled(false)
        request = payments.addCardAsync(card, payments.paymentKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                setResult(RESULT_OK)
                finish()
            }, { error ->
                form.setFieldsEnabled(true)
                val message = if (error is ServerApi.ApiException) error.message!! else getString(R.string.add_card_error)
                Snackbar.make(form, message, Snackbar.LENGTH_LONG).show()
            })
    }

    companion object {
        /** The request code the opening screens read the result under. */
        const val REQUEST_ADD_CARD = 421
        private const val EXTRA_CARD_ID = "card_id"

        /** Opens the form for a card the gate registered before (its id), or for a new card (null). */
        @JvmStatic
        fun start(activity: Activity, cardId: String?) {
            activity.startActivityForResult(
                Intent(activity, AddCardActivity::class.java).putExtra(EXTRA_CARD_ID, cardId), REQUEST_ADD_CARD)
        }
    }
}
