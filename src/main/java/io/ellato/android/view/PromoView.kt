/*
 * Shows a promotion as a full-width background image with a title, a description and an action
 * button, and adds a close control. Assigning promo fills the views. The close control records the
 * promo as seen and then notifies the owner through onCloseCallback. The action button opens the
 * promo's url with an ACTION_VIEW intent.
 */
package io.ellato.android.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.solranix.imageloader.ImageSize
import com.solranix.imageloader.SingleFrescoView
import io.ellato.android.R
import io.ellato.android.promo.PromoNotification
import io.ellato.sdk.view.ConstrainedFrameLayout

class PromoView : ConstrainedFrameLayout {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // The layout must be inflated before the views below are looked up
    init {
        LayoutInflater.from(context).inflate(R.layout.view_promo, this, true)
    }

    private val background: SingleFrescoView = findViewById(R.id.iv_background)
    private val closeButton: View = findViewById(R.id.iv_promo_close)
    private val title: TextView = findViewById(R.id.tv_promo_title)
    private val description: TextView = findViewById(R.id.tv_promo_desc)
    private val button: TextView = findViewById(R.id.tv_promo_button)

    /**
     * Assigning null clears only the stored promo. The texts and image already shown stay on
     * screen, and later clicks do nothing.
     */
    var promo: PromoNotification? = null
        set(value) {
            field = value
            if (value != null) {
                background.setImageUrl(value.background, ImageSize.SCREEN_WIDTH)
                title.text = value.title
                description.text = value.text
                button.text = value.button
            }
        }

    var onCloseCallback: (() -> Unit)? = null

    /**
     * The listeners read promo when clicked, so a promo assigned after construction is the one
     * acted on.
     */
    init {
        closeButton.setOnClickListener {
            promo?.markSeen()
            onCloseCallback?.invoke()
        }

        // Tapping this button does not mark the promo as seen; only the close control does. If the
        // url cannot be opened, for example because no app handles it, the exception is swallowed
        // and nothing happens.
        button.setOnClickListener {
            try {
                promo?.let { promo ->
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(promo.url))
                    context.startActivity(intent)
                }
            } catch (e: Exception) {
                // Do nothing
            }
        }
    }
}
