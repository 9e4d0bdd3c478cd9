/*
 * Shows a StickerWebView full screen, starts it with the layers string from the intent, and reacts
 * to its delegate callbacks. onSave returns the edited layers as a RESULT_OK extra and finishes.
 * onShow finishes without setting a result, and the other callbacks do nothing.
 */
package io.ellato.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class StickerEditorActivity : AppCompatActivity(), StickerWebView.WebDelegate {

    private val editorView: StickerWebView by lazy { StickerWebView(this, this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(editorView)

        // A missing extra is passed on as an empty string.
        val layers: String = intent.getStringExtra("layers") ?: ""
        editorView.initApp(layers)
    }

    override fun onShow() {
        finish()
    }

    override fun onRenderCompleted() {

    }

    override fun onLoadError() {

    }

    override fun onSaveLayers(layers: String) {

    }

    override fun onNativeShare(dataUrl: String) {

    }

    override fun onTelegramShare(key: String) {

    }

    override fun onSave(layers: String) {
        val result = Intent()
        result.putExtra("layers", layers)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object EditorIntentFactory {

        /**
         * Uses the same "layers" key that onSave and CameraActivity write.
         */
        fun createIntent(act: Activity, layers: String?): Intent {
            val intent = Intent(act, StickerEditorActivity::class.java)
            if (layers != null) {
                intent.putExtra("layers", layers)
            }
            return intent
        }
    }
}
