package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/**
 * The order screen's main action button: the action (or the price to pay) and, beside it, the
 * price without the discount, struck through. Disabled, it and its texts fade.
 */
public class FooterButtonView extends LinearLayout {

    private final TextView textView;
    private final TextView withoutDiscountView;

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setBackgroundResource(R.drawable.footer_button_background);
        textView = new TextView(context);
        textView.setTextColor(getResources().getColor(R.color.footer_button_text, null));
        withoutDiscountView = new TextView(context);
        withoutDiscountView.setTextColor(getResources().getColor(R.color.footer_button_text, null));
        withoutDiscountView.setPaintFlags(withoutDiscountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        withoutDiscountView.setVisibility(GONE);
        addView(textView);
        addView(withoutDiscountView);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }


    /** The price before the discount, struck through; null or empty hides it. */
    public void setWithoutDiscountPrice(CharSequence price) {
        withoutDiscountView.setText(price);
        withoutDiscountView.setVisibility(TextUtils.isEmpty(price) ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
        withoutDiscountView.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.5f);
    }
}
