/*
 * Shows an icon above a text label, both taken from the android:src and android:text XML
 * attributes. Each constructor calls the matching LinearLayout constructor and then initAttrs.
 * initAttrs resolves the styled attributes, inflates the layout into this view and fills the two
 * child views before it releases the array.
 */
package io.ellato.android.view

import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.ellato.android.R

class ShareTargetView : LinearLayout {
    /**
     * This four-argument LinearLayout constructor exists only from API 21, so it may be called
     * only there.
     */
    @TargetApi(21)
    constructor(context: Context?,
                attrs: AttributeSet?,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        // A null context throws here, in every constructor.
        initAttrs(context!!, attrs, defStyleAttr, defStyleRes)
    }

    constructor(context: Context?,
                attrs: AttributeSet?,
                defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttrs(context!!, attrs, defStyleAttr, 0)
    }

    constructor(context: Context?,
                attrs: AttributeSet?) : super(context, attrs) {
        initAttrs(context!!, attrs, 0, 0)
    }

    constructor(context: Context?) : super(context) {
        initAttrs(context!!, null, 0, 0)
    }

    private fun initAttrs(context: Context,
                          attrs: AttributeSet?,
                          defStyleAttr: Int,
                          defStyleRes: Int) {
        // Values come from the XML attrs first, then from the theme style named by defStyleAttr,
        // then from defStyleRes. A value of 0 means no default of that kind.
        val array = context.obtainStyledAttributes(attrs,
                R.styleable.ShareTargetView,
                defStyleAttr,
                defStyleRes)
        inflateLayout(context, array)
        // The array must not be read after recycle, so inflateLayout has to finish reading it
        // first.
        array.recycle()
    }

    private fun inflateLayout(context: Context, array: TypedArray) {
        orientation = LinearLayout.VERTICAL
        // Attaching to this view makes the inflated children its own, so the findViewById calls
        // below find them.
        LayoutInflater.from(context).inflate(R.layout.view_share_target, this, true)
        val imageView: ImageView = findViewById(R.id.iv_icon)
        val textView: TextView = findViewById(R.id.tv_text)
        // A missing attribute yields null and leaves that view empty.
        imageView.setImageDrawable(array.getDrawable(R.styleable.ShareTargetView_android_src))
        textView.text = array.getText(R.styleable.ShareTargetView_android_text)
    }
}
