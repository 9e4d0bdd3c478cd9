/*
 * Uploads a file as a VK document through the SDK's document-upload base, supplying an
 * upload-server request that calls docs.getUploadServer with type graffiti.
 */
package io.ellato.android.vk

import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.docs.VKUploadDocBase
import com.vk.sdk.api.methods.VKApiBase
import java.io.File

class GraffitiDocUpload(doc: File) : VKUploadDocBase(doc) {

    private val uploadRequestFactory = UploadRequestFactory()

    protected override fun getServerRequest(): VKRequest {
        return uploadRequestFactory.createUploadServerRequest()
    }

    /**
     * Extends VKApiBase so prepareRequest builds calls under the group returned below.
     */
    class UploadRequestFactory internal constructor() : VKApiBase() {

        protected override fun getMethodsGroup(): String {
            return "docs"
        }

        fun createUploadServerRequest(): VKRequest {
            return prepareRequest("getUploadServer", VKParameters.from("type", "graffiti"))
        }

    }

}
