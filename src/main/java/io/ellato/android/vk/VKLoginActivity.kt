/*
 * Hosts the VK login flow. onCreate starts it through VKClient, and the SDK's result comes back
 * through onActivityResult. There a toast reports success or the error message before the activity
 * closes.
 */
package io.ellato.android.vk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError
import io.ellato.android.R

class VKLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VKClient.login(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = this
        VKSdk.onActivityResult(requestCode, resultCode, data, object : VKCallback<VKAccessToken> {
            override fun onResult(token: VKAccessToken?) {
                Toast.makeText(activity, R.string.vk_login_success, Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onError(error: VKError?) {
                // A null error produces no toast and leaves the activity open.
                error?.let {
                    Toast.makeText(activity, it.errorMessage, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })
    }

}
