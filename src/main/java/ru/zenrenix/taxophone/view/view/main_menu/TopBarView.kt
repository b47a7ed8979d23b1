/*
 * Builds a top bar row of a back button followed by a title. The properties only store values;
 * refresh() copies the title, its visibility and both background colours onto the views, so
 * callers set the properties and then call refresh().
 */
package ru.zenrenix.taxophone.view.view.main_menu

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import styles.BackgroundType

/**
 * The screen's top bar: a back button and a title on a background of the given type. Changes to
 * the properties show after [refresh].
 */
class TopBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    var title: String? = null
    /**
     * When false, refresh() empties the title view even if title is set.
     */
    var shouldShowTitle = false
    var backgroundType = BackgroundType.WHITE
    var backBackgroundType = BackgroundType.WHITE
    /** Told when the back button is clicked. */
    var clickListener: View.OnClickListener? = null

    private val backButton = TextView(context)
    private val titleView = TextView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = resources.getDimensionPixelSize(R.dimen.top_bar_height)
        val padding = resources.getDimensionPixelSize(R.dimen.normal_margin)
        backButton.setText(R.string.top_bar_back)
        backButton.setTextColor(ContextCompat.getColor(context, R.color.accent))
        backButton.setPadding(padding, padding, padding, padding)
        // The listener is read at click time, so it can be set or swapped after construction;
        // while it is null a click does nothing.
        backButton.setOnClickListener { clickListener?.onClick(it) }
        titleView.textSize = 20f
        titleView.setPadding(padding, 0, padding, 0)
        addView(backButton)
        addView(titleView)
    }

    fun resetButtons() {
        backButton.visibility = GONE
    }

    fun setBackButtonVisible(visible: Boolean, animated: Boolean) {
        if (animated) {
            AnimationUtils.animateVisibility(backButton, visible)
        } else {
            // GONE, unlike INVISIBLE, frees the button's space, so the title shifts to the row's
            // start.
            backButton.visibility = if (visible) VISIBLE else GONE
        }
    }

    fun refresh() {
        titleView.text = if (shouldShowTitle) title else null
        setBackgroundColor(ContextCompat.getColor(context, backgroundType.colorRes))
        // The back button's background comes from backBackgroundType, separate from the bar's own
        // backgroundType.
        backButton.setBackgroundColor(ContextCompat.getColor(context, backBackgroundType.colorRes))
    }
}
