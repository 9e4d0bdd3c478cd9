package io.ellato.android.vk

import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.e
import java.io.File

class GraffitiDocUpload(doc: File) : com.vk.sdk.api.a.b(doc) {

    private val uploadRequestFactory: GraffitiDocUpload.UploadRequestFactory

    init {
        uploadRequestFactory = UploadRequestFactory()
    }

    protected override fun j(): e {
        return uploadRequestFactory.createUploadServerRequest()
    }

    class UploadRequestFactory internal constructor() : com.vk.sdk.api.b.a() {

        protected override fun a(): String {
            return "docs"
        }

        fun createUploadServerRequest(): e {
            // Only type=graffiti is ever requested, so there is no way to pick another document
            // type here.
            return a("getUploadServer", VKParameters.a("type", "graffiti"))
        }

    }

}
