/*
 * Turns a file into a URI that can be handed to other apps, choosing the scheme by platform
 * version.
 */
package io.ellato.android

import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider

import java.io.File

class EllatoFileProvider : FileProvider() {

    companion object {

        fun toContentUri(file: File): Uri {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(EllaToApp.appContext, EllaToApp.appContext.resources.getString(R.string.file_provider_authority), file)
            } else {
                Uri.fromFile(file)
            }
        }

    }

}
