/*
 * Builds a card-entry form with number, holder, date and CVV fields, inflating its layout and
 * wiring every field from the constructor. Number and date text pass through mask watchers, while
 * holder and CVV use plain text watchers, and each change is pushed to the optional listener. All
 * view lookups go through a per-instance cache filled on first access, so they depend on the
 * layout having been inflated first. Each field has a remove icon that empties it, focuses it and
 * opens the keyboard, and setFieldsEnabled locks or unlocks fields and icons together.
 */
package app.addcard

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import base.BaseView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import mask.FormattedTextListener
import mask.MaskFactory
import parser.MaskSlotsParser
import ru.zenrenix.taxophone.R
import watchers.MaskTextWatcher
import watchers.TextFormatWatcher

class AddCardAppTypeView : BaseView {

    companion object {}

    /**
     * When null, every field callback below is skipped through the safe call, so edits made before
     * a listener is set are not replayed later.
     */
    var listener: CardListener? = null

    /**
     * Only a Context constructor is declared, so initialization always runs right after the
     * superclass is built.
     */
    constructor(context: Context) : super(context) {
        initialize()
    }

    private fun initialize() {
        // Must come before any setup call: the layout is attached to this view, and only then can
        // findViewById resolve the ids; a missing view would make the non-null casts below throw.
        LayoutInflater.from(context).inflate(R.layout.add_card_app_type_view, this, true)

        setupCardNumberField()
        setupHolderField()
        setupDateField()
        setupCvvField()
        setupRemoveButtons()
    }

    /**
     * Each icon's click handler clears its own field; the clicked view passed in is not used by
     * the handlers.
     */
    private fun setupRemoveButtons() {
        (findCachedView(R.id.card_number_remove) as ImageView).setOnClickListener { this.clearCardNumber(it) }
        (findCachedView(R.id.card_holder_remove) as ImageView).setOnClickListener { this.clearCardHolder(it) }
        (findCachedView(R.id.card_date_remove) as ImageView).setOnClickListener { this.clearCardDate(it) }
        (findCachedView(R.id.card_cvv_remove) as ImageView).setOnClickListener { this.clearCardCvv(it) }
    }

    /**
     * Clearing with null leaves the field empty and fires its watchers, so the listener hears the
     * change before focus and keyboard move to the field.
     */
    private fun clearCardNumber(view: View?) {
        (findCachedView(R.id.card_number_edit) as TextInputEditText).setText(null)
        (findCachedView(R.id.card_number_edit) as TextInputEditText).requestFocus()
        showKeyboard(findCachedView(R.id.card_number_edit) as TextInputEditText)
    }

    private fun clearCardHolder(view: View?) {
        (findCachedView(R.id.card_holder_edit) as TextInputEditText).setText(null)
        (findCachedView(R.id.card_holder_edit) as TextInputEditText).requestFocus()
        showKeyboard(findCachedView(R.id.card_holder_edit) as TextInputEditText)
    }

    private fun clearCardDate(view: View?) {
        (findCachedView(R.id.card_date_edit) as TextInputEditText).setText(null)
        (findCachedView(R.id.card_date_edit) as TextInputEditText).requestFocus()
        showKeyboard(findCachedView(R.id.card_date_edit) as TextInputEditText)
    }

    private fun clearCardCvv(view: View?) {
        (findCachedView(R.id.card_cvv_edit) as TextInputEditText).setText(null)
        (findCachedView(R.id.card_cvv_edit) as TextInputEditText).requestFocus()
        showKeyboard(findCachedView(R.id.card_cvv_edit) as TextInputEditText)
    }

    private fun setupCardNumberField() {
        (findCachedView(R.id.card_number_layout) as TextInputLayout).setHint(context.getText(R.string.add_card_number_hint))
        // The pattern string is parsed into mask slots, and the factory turns them into the mask
        // that the watcher applies on every edit of the number field.
        val slots = MaskSlotsParser().parseSlots("____-____-____-____")
        val formatter = MaskTextWatcher(MaskFactory.create(slots))
        formatter.installOn(findCachedView(R.id.card_number_edit) as TextInputEditText)
        formatter.setFormattedTextListener(object : FormattedTextListener {
            override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                return false
            }

            // The listener gets the text after masking, not the raw keystrokes.
            override fun onTextFormatted(formatter: TextFormatWatcher, newFormattedText: String) {
                listener?.onCardNumberChanged(newFormattedText)
            }
        })
    }

    private fun setupCvvField() {
        (findCachedView(R.id.card_cvv_layout) as TextInputLayout).setHint(context.getText(R.string.add_card_cvv_hint))
        (findCachedView(R.id.card_cvv_edit) as TextInputEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Fires on every edit, including a clear from the remove icon, which reports an empty
            // string.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener?.onCvvChanged(s.toString())
            }
        })
        (findCachedView(R.id.card_cvv_edit) as TextInputEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is handled: the listener is told editing finished, then
                // focus is dropped and the keyboard hidden, and returning true marks the action as
                // consumed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener?.onEditingFinished()
                    (findCachedView(R.id.card_cvv_edit) as TextInputEditText).clearFocus()
                    hideKeyboard(findCachedView(R.id.card_cvv_edit) as TextInputEditText)
                    return true
                }
                // Any other editor action is left to the default handling.
                return false
            }
        })
    }

    private fun setupDateField() {
        (findCachedView(R.id.card_date_layout) as TextInputLayout).setHint(context.getText(R.string.add_card_date_hint))
        // Same mask wiring as the number field, with the shorter date pattern.
        val slots = MaskSlotsParser().parseSlots("__/__")
        val formatter = MaskTextWatcher(MaskFactory.create(slots))
        formatter.installOn(findCachedView(R.id.card_date_edit) as TextInputEditText)
        formatter.setFormattedTextListener(object : FormattedTextListener {
            override fun beforeFormatting(oldValue: String, newValue: String): Boolean {
                return false
            }

            override fun onTextFormatted(formatter: TextFormatWatcher, newFormattedText: String) {
                listener?.onCardDateChanged(newFormattedText)
            }
        })
    }

    private fun setupHolderField() {
        (findCachedView(R.id.card_holder_layout) as TextInputLayout).setHint(context.getText(R.string.fragment_add_card_owner_hint))
        (findCachedView(R.id.card_holder_edit) as TextInputEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // Reports the raw holder text on each change; no mask or trimming is applied.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                listener?.onHolderChanged(s.toString())
            }
        })
    }

    /**
     * Left empty: this view has no defaults to bind beyond what initialize sets up.
     */
    override fun onBindDefaults() {}

    /**
     * Public and mutable; it holds each view found by id for as long as this instance lives.
     */
    val views: MutableMap<Int, View> = mutableMapOf()

    // Looks a view up by id once and keeps it; views that are not found are not cached.
    fun findCachedView(id: Int): View? {
        // For example, the first call for card_cvv_edit misses the map, finds the view, and stores
        // it, so later calls return it straight from the map.
        var view = views[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                views[id] = view
            }
        }
        return view
    }

    /**
     * Both isClickable and isEnabled are set on the remove icons, so disabling blocks their clear
     * handlers as well as greying them out.
     */
    fun setFieldsEnabled(enabled: Boolean) {
        (findCachedView(R.id.card_number_edit) as TextInputEditText).isEnabled = enabled
        (findCachedView(R.id.card_holder_edit) as TextInputEditText).isEnabled = enabled
        (findCachedView(R.id.card_date_edit) as TextInputEditText).isEnabled = enabled
        (findCachedView(R.id.card_cvv_edit) as TextInputEditText).isEnabled = enabled

        (findCachedView(R.id.card_number_remove) as ImageView).isClickable = enabled
        (findCachedView(R.id.card_number_remove) as ImageView).isEnabled = enabled
        (findCachedView(R.id.card_holder_remove) as ImageView).isClickable = enabled
        (findCachedView(R.id.card_holder_remove) as ImageView).isEnabled = enabled
        (findCachedView(R.id.card_date_remove) as ImageView).isClickable = enabled
        (findCachedView(R.id.card_date_remove) as ImageView).isEnabled = enabled
        (findCachedView(R.id.card_cvv_remove) as ImageView).isClickable = enabled
        (findCachedView(R.id.card_cvv_remove) as ImageView).isEnabled = enabled
    }

    /**
     * Number and date callbacks receive the mask-formatted text. CVV and holder callbacks receive
     * the raw field text on every change.
     */
    interface CardListener {

        /**
         * Called with the masked date text each time the date mask reformats the field.
         */
        fun onCardDateChanged(newFormattedText: String)

        fun onCardNumberChanged(newFormattedText: String)

        fun onCvvChanged(text: String)

        fun onHolderChanged(text: String)

        /**
         * Raised only from the CVV field's Done action, not from any other field.
         */
        fun onEditingFinished()
    }
}
