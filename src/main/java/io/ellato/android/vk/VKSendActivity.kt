/*
 * Shows the user's VK chats in a paged list and sends a sticker file as graffiti to the chat the
 * user taps. The file arrives as an intent extra written by createIntent. PagedListController
 * drives paging through loadPage, loadPageByTag and publish, while the activity reports its size
 * through the PagingState members. Each row's click handler calls VKClient.sendGraffiti and closes
 * the screen when the send succeeds.
 */
package io.ellato.android.vk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import cat.face.ui.toPx
import com.solranix.core.extensions.showProgress
import com.solranix.imageloader.SingleFrescoView
import com.solranix.lists.PageLoader
import com.solranix.lists.PagedListController
import com.solranix.lists.PagedView
import com.solranix.lists.PagingState
import com.solranix.lists.adapter.ItemListAdapter
import com.vk.sdk.api.VKResponse
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.ellato.android.R
import java.io.File

class VKSendActivity : AppCompatActivity(), PagingState, PageLoader<Pair<Int, ArrayList<VKApiExecute.VKChat>>> {

    private var stickerFile: File? = null
    private var pagedView: PagedView? = null
    private var adapter: ChatsAdapter? = null
    private var helper: PagedListController? = null

    companion object Launcher {
        /**
         * The extra key must match the one read in onCreate. The File travels as a Serializable.
         */
        fun createIntent(context: Context, stickerFile: File): Intent {
            val intent = Intent(context, VKSendActivity::class.java)
            intent.putExtra("sticker_file", stickerFile)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before the list is built, because every row's click handler dereferences it.
        stickerFile = intent.getSerializableExtra("sticker_file") as File?
        setContentView(R.layout.activity_vk_send)
        findViewById<View?>(R.id.iv_navigation_icon)?.setOnClickListener {
            finish()
        }
        pagedView = findViewById(R.id.recycler)
        pagedView?.recyclerView?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter = ChatsAdapter()
        pagedView?.setAdapter(adapter!!)
        pagedView?.recyclerView?.setPadding(0, 8.toPx(), 0, 8.toPx())
        pagedView?.recyclerView?.clipToPadding = false
        // Pages of 30 are requested; publish passes each response's total count to the
        // controller, which moves its cursor on by a page until that count is reached.
        helper = PagedListController(this, this, pageSize = 30)
        helper?.attach(pagedView!!)
    }

    /**
     * Both values come from the adapter. With no adapter, isEmpty is false and itemCount is 0.
     */
    override val isEmpty: Boolean get() = adapter?.size() == 0

    override val itemCount: Int get() = adapter?.size() ?: 0

    override fun clear() {
        adapter?.clear()
    }

    override fun loadPage(helper: PagedListController, pageSize: Int, reload: Boolean): Observable<Pair<Int, ArrayList<VKApiExecute.VKChat>>> {
        // A first or reloaded page always starts at offset "0".
        return loadPageByTag(helper, "0", pageSize)
    }

    override fun loadPageByTag(
        helper: PagedListController,
        nextFrom: String,
        pageSize: Int
    ): Observable<Pair<Int, ArrayList<VKApiExecute.VKChat>>> {
        // A fresh VKApiExecute is built for each page. nextFrom becomes the request's offset and
        // pageSize its count, and ChatsMapper unwraps the SDK response.
        return VKApiExecute().getChats(pageSize, nextFrom)
            .toObservable()
            .map(ChatsMapper)
    }

    override fun publish(helper: PagedListController, observable: Observable<Pair<Int, ArrayList<VKApiExecute.VKChat>>>, reload: Boolean) {
        // On reload the page replaces the adapter's items, otherwise it is appended after them.
        // Errors go to ErrorIgnorer.
        observable?.subscribe(Consumer {
            if (reload) adapter?.replaceItems(it.second)
            else adapter?.addItems(it.second)
            helper.setTotalCount(it.first)
        }, ErrorIgnorer)
    }

    private object ChatsMapper : Function<VKResponse, Pair<Int, ArrayList<VKApiExecute.VKChat>>> {
        override fun apply(it: VKResponse): Pair<Int, ArrayList<VKApiExecute.VKChat>> {
            // The cast holds because ChatsResponseParser builds a Pair of the total count and an
            // ArrayList of chats.
            return it.parsedModel as Pair<Int, ArrayList<VKApiExecute.VKChat>>
        }
    }

    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            // Page loading errors are ignored
        }
    }

    private inner class ChatsAdapter : ItemListAdapter<VKApiExecute.VKChat, StickerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder
        {
            return StickerViewHolder(parent)
        }

        override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
            holder.bind(list[position])
        }
    }

    private inner class StickerViewHolder(view: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(view.context).inflate(R.layout.holder_vk_dialog, view, false)) {
        private val imageView: SingleFrescoView?
        private val titleView: TextView?
        var chat: VKApiExecute.VKChat? = null
        init {
            imageView = itemView.findViewById(R.id.iv_image)
            titleView = itemView.findViewById(R.id.tv_title)
            // Each holder sets one listener, which reads whichever chat was bound last, so a
            // recycled row sends to its current chat.
            itemView.setOnClickListener {
                chat?.let {
                    // Results are observed on the main thread, so the toasts and finish run there.
                    // On error the screen stays open and the user can tap again.
                    VKClient.sendGraffiti(stickerFile!!, it.chatId, it.userId)
                        .observeOn(AndroidSchedulers.mainThread())
                        .showProgress(this@VKSendActivity)
                        .subscribe(Consumer<Boolean> {
                            Toast.makeText(this@VKSendActivity, R.string.vk_message_sent, Toast.LENGTH_SHORT).show()
                            finish()
                        }, Consumer<Throwable> {
                            Toast.makeText(this@VKSendActivity, R.string.vk_send_error, Toast.LENGTH_SHORT).show()
                        })
                }
            }
        }

        /**
         * Stores the chat for the click handler. A chat with a photo shows that photo and its
         * title. Otherwise the image view gets startDrawables and the title is cleared.
         */
        fun bind(chat: VKApiExecute.VKChat?) {
            this.chat = chat
            if (chat?.photo != null) {
                imageView?.setImageUrl(chat.photo!!)
                titleView?.text = chat.title
            } else {
                imageView?.startDrawables()
                titleView?.text = null
            }
        }
    }
}
