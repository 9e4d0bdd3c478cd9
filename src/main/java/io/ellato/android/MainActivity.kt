/*
 * Hosts a two-column sticker grid whose top rows are fixed views (an optional promo, the EllaTo
 * face view and a description header), followed by sticker cards with a sharing panel after the
 * first two. onCreate inflates those views once, hands them to StickerListAdapter, then either
 * restores the saved layers and sticker ids from preferences or opens the camera. Camera (request
 * 0) and editor (request 1) results are persisted and pushed into the adapter. Promo info is
 * fetched in the background and toggles the promo row. Item decorations are rebuilt from the list
 * width and ask the adapter which positions are cards.
 */
package io.ellato.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import com.solranix.core.DisplayUtils
import com.solranix.core.SharedPrefsStore
import com.solranix.core.extensions.setOnSafeClickListener
import com.solranix.imageloader.ImageSize
import com.solranix.imageloader.SingleFrescoView
import com.solranix.lists.ListUtils
import com.solranix.lists.adapter.Countable
import com.solranix.lists.adapter.ItemListAdapter
import com.vk.sdk.VKSdk
import io.ellato.android.decor.ShadowItemDecoration
import io.ellato.android.model.StickerItem
import io.ellato.android.view.PromoView
import io.ellato.android.vk.VKLoginActivity
import io.ellato.sdk.EllaToView
import io.ellato.sdk.buildStickerUri
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainActivity : AppCompatActivity() {

    /**
     * Holds the last "layers" string and "stickers" id array so the next launch can rebuild the
     * grid without opening the camera.
     */
    private val prefs: SharedPrefsStore by lazy { SharedPrefsStore(this, "ellato_prefs") }

    private var recyclerView: RecyclerView? = null
    /**
     * The decoration currently attached, kept so updateListDecoration can remove it before adding
     * one for a new width.
     */
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * These views are inflated once and passed to the adapter, which wraps these same instances in
     * its header holders.
     */
    private var ellaToContainer: FrameLayout? = null
    private var promoContainer: FrameLayout? = null

    private var promoView: PromoView? = null
    private var ellaToView: EllaToView? = null
    private var descHeader: FrameLayout? = null
    private var sharingPanel: FrameLayout? = null

    /**
     * Assigned near the end of onCreate; the decoration and span lambdas created earlier only read
     * it when layout runs, after onCreate.
     */
    private var stickerAdapter: MainActivity.StickerListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sf_main)

        recyclerView = findViewById<RecyclerView>(R.id.rv_main)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        recyclerView?.setLayoutManager(GridLayoutManager(this, 2))
        // Fires on every layout change of the list and rebuilds the decoration from the new width,
        // right minus left.
        recyclerView?.addOnLayoutChangeListener { _, left, _, right, _, _, _, _, _ ->
            val listWidth = right - left
            updateListDecoration(listWidth)
        }
        // Uses the screen width as a first guess before the list has been laid out.
        updateListDecoration(DisplayUtils.screenWidth)
        val layoutManager = recyclerView?.layoutManager as GridLayoutManager
        // Header rows (any non-zero type) span both columns, while type-0 items take one column
        // each, giving two stickers per row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return if (stickerAdapter?.isHeaderItem(position) == true) 2 else 1
            }
        }

        // Runs after recyclerView is found; before that, the ?. call would silently attach no
        // scroll listener.
        setupStatusBarDivider()
        setupEllaToView()
        setupPromoView()

        descHeader = LayoutInflater.from(this).inflate(R.layout.view_desc_header, null, false) as FrameLayout
        sharingPanel = LayoutInflater.from(this).inflate(R.layout.view_sharing_panel, null, false) as FrameLayout
        sharingPanel?.findViewById<View>(R.id.fl_vk)?.setOnClickListener {
            showVkShareSheet()
        }
        // Telegram sharing does nothing while stickerLayers is still null, which lasts until
        // setStickerData or setStickerLayers runs.
        sharingPanel?.findViewById<View>(R.id.fl_tg)?.setOnClickListener {
            stickerAdapter?.stickerLayers?.let {
                ExternalShareHelper.shareToTelegram(this, it)
            }
        }
        // The non-null assertions rely on setupEllaToView and setupPromoView having run
        // above; moving those calls below this line would crash.
        stickerAdapter = StickerListAdapter(ellaToContainer!!, promoContainer!!, descHeader!!, sharingPanel!!)
        recyclerView?.adapter = stickerAdapter
        // Both keys are required because getIntArray is asserted non-null below; otherwise the
        // grid stays empty until a camera result arrives.
        if (prefs.contains("layers") && prefs.contains("stickers")) {
            ellaToView?.ellatoState = EllaToView.StickerState.fromLayers(prefs.getString("layers"))
            stickerAdapter?.setStickerData(prefs.getString("layers"), prefs.getIntArray("stickers")!!)
        } else {
            ellaToView?.openCamera()
        }

        loadPromoInfo()
    }

    private fun updateListDecoration(listWidth: Int) {
        // Removing the old decoration first stops a new one from being stacked on each layout
        // change.
        itemDecoration?.let {
            recyclerView?.removeItemDecoration(it)
        }
        val ellaToContentMaxWidth = resources.getDimension(R.dimen.ellaToContentMaxWidth)
        // Centers content no wider than ellaToContentMaxWidth. With a 1440 px list and a 1000 px
        // maximum, padding is (1440 - 1000) / 2 = 220 px, but never below 24dp. At or under the
        // maximum it is just 24dp.
        val listPaddingMin = if (listWidth > ellaToContentMaxWidth) {
            Math.max(DisplayUtils.dpToPx(24).toFloat(), (listWidth - ellaToContentMaxWidth) / 2f)
        } else {
            DisplayUtils.dpToPx(24).toFloat()
        }
        // Spacing and shadows apply only where isCardItem is true, so the promo, face view and
        // description header stay undecorated.
        itemDecoration = ShadowItemDecoration(
            this,
            DisplayUtils.dpToPx(20),
            listPaddingMin.toInt(),
            needsSpacing = { position ->
                stickerAdapter!!.isCardItem(position)
            },
            needsDrawing = { position ->
                stickerAdapter!!.isCardItem(position)
            }
        )
        recyclerView?.addItemDecoration(itemDecoration!!)
    }

    private fun setupStatusBarDivider() {
        val statusBarDivider = findViewById<View>(R.id.status_bar_divider)
        // On API 23 and above, scrolling toggles the divider; on older versions it stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView?.addOnScrollListener(ScrollDividerListener(statusBarDivider))
        } else {
            statusBarDivider.visibility = View.GONE
        }
    }

    private fun setupPromoView() {
        promoContainer = LayoutInflater.from(this).inflate(R.layout.view_promo_view, null, false) as FrameLayout
        promoView = promoContainer?.findViewById(R.id.view_promo)
        // Closing the promo removes its row from the grid.
        promoView?.onCloseCallback = {
            stickerAdapter?.setPromoVisible(false)
        }
    }

    private fun setupEllaToView() {
        ellaToContainer = LayoutInflater.from(this).inflate(R.layout.view_stickerfaceview, null, false) as FrameLayout
        ellaToView = ellaToContainer?.findViewById<EllaToView>(R.id.view_ellato)?.apply {
            // Request code 1 marks editor results and 0 marks camera results; onActivityResult
            // branches on these same numbers.
            onEditorIntent = {
                startActivityForResult(it, 1)
            }
            onCameraIntent = {
                startActivityForResult(it, 0)
            }
        }
    }

    private fun loadPromoInfo() {
        // Fetching and JSON extraction run on the io scheduler, and the PromoNotification arrives
        // on the main thread. Any failure, including a null body (RxJava 2 rejects null values),
        // takes the error branch and hides the promo.
        Observable.fromCallable(AppInfoCallable)
            .subscribeOn(Schedulers.io())
            .map(NotificationExtractor)
            .map(AppInfoMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                promoView?.promo = it
                // An unseen promo is inserted at the top and the list scrolls to show it; a seen
                // one is removed.
                if (!it.isSeen()) {
                    stickerAdapter?.setPromoVisible(true)
                    recyclerView?.scrollToPosition(0)
                } else {
                    stickerAdapter?.setPromoVisible(false)
                }
            }, {
                stickerAdapter?.setPromoVisible(false)
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A camera result replaces both layers and sticker ids, saves them for the next onCreate
        // and rebuilds the whole list.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ellaToView?.loadFromIntent(data)
            // A successful camera result must carry both extras; a missing one throws here.
            val ellaToLayers = data?.getStringExtra("layers")!!
            val stickerIds = data.getIntArrayExtra("stickers")!!
            prefs.edit().putString("layers", ellaToLayers).apply()
            prefs.putIntArray("stickers", stickerIds)
            stickerAdapter?.setStickerData(ellaToLayers, stickerIds)
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ellaToView?.restoreFromIntent(data)
            val ellaToLayers = data?.getStringExtra("layers")!!
            prefs.edit().putString("layers", ellaToLayers).apply()
            stickerAdapter?.setStickerLayers(ellaToLayers)
        } else if (requestCode == 0 && (!prefs.contains("layers") || !prefs.contains("stickers"))) {
            finish()
        }
    }

    private class ScrollDividerListener(private val statusBarDivider: View) : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Hides the divider while the first item sits at the top, tolerating 1 px of scroll: a
            // top of 0 or -1 hides it, and -2 shows it.
            if (ListUtils.findFirstVisiblePosition(recyclerView) == 0) {
                val firstVisibleView = recyclerView.getChildAt(0)
                if (firstVisibleView.top > -2) {
                    statusBarDivider.visibility = View.INVISIBLE
                    return
                }
            }
            statusBarDivider.visibility = View.VISIBLE
        }
    }

    /**
     * getItemViewType uses each item's count as its view type, falling back to 0 when getItem
     * returns null. Types other than the four header codes get a StickerViewHolder. Each header
     * type wraps the single view passed in here rather than inflating a new one.
     */
    private inner class StickerListAdapter(
        private val ellaToView: View,
        private val promoView: View,
        private val descHeader: View,
        private val sharingHeader: View
    ) : ItemListAdapter<Countable, RecyclerView.ViewHolder>() {

        /**
         * Both stay null until setStickerData or setStickerLayers runs; the Telegram and VK share
         * paths read them.
         */
        var stickerLayers: String? = null
            private set
        var stickerIds: IntArray? = null
            private set

        /**
         * Remembered so setStickerData, which rebuilds the list from scratch, keeps the promo row
         * while it is on.
         */
        private var promoVisible = false

        fun setPromoVisible(visible: Boolean) {
            this.promoVisible = visible
            if (visible) {
                // The containsMatch check keeps at most one promo row at index 0. Decorations are
                // invalidated because every later position shifts by one.
                if (!containsMatch({ it.count == PROMO_TYPE })) {
                    insertItem(0, ItemType(PROMO_TYPE))
                }
            } else {
                removeFirstMatch { it.count == PROMO_TYPE }
            }
            recyclerView?.invalidateItemDecorations()
        }

        fun setStickerLayers(stickerLayers: String?) {
            this.stickerLayers = stickerLayers
            notifyDataSetChanged()
            recyclerView?.invalidateItemDecorations()
        }

        fun setStickerData(stickerLayers: String?, stickers: IntArray) {
            this.stickerLayers = stickerLayers
            this.stickerIds = stickers

            // Items are added straight to list, so only the final notifyDataSetChanged refreshes
            // the view. With ids [a, b, c, d] and the promo on, the order is promo, face, desc, a,
            // b, sharing, c, d. Fewer than two ids throws on stickers[1].
            clear()
            if (promoVisible) list.add(ItemType(PROMO_TYPE))
            list.add(ItemType(STICKER_FACE_ITEM_TYPE))
            list.add(ItemType(DESC_HEADER_ITEM_TYPE))
            list.add(StickerItem(stickers[0]))
            list.add(StickerItem(stickers[1]))
            list.add(ItemType(SHARING_HEADER_ITEM_TYPE))
            for (i in 2 until stickers.size) {
                list.add(StickerItem(stickers[i]))
            }
            notifyDataSetChanged()
            recyclerView?.invalidateItemDecorations()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                PROMO_TYPE -> object : RecyclerView.ViewHolder(promoView) {}
                STICKER_FACE_ITEM_TYPE -> object : RecyclerView.ViewHolder(ellaToView) {}
                DESC_HEADER_ITEM_TYPE -> object : RecyclerView.ViewHolder(descHeader) {}
                SHARING_HEADER_ITEM_TYPE -> object : RecyclerView.ViewHolder(sharingHeader) {}
                else -> StickerViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Header views are fixed and need no binding; any other holder's item is cast to
            // StickerItem and drawn with the current layers.
            if (holder is StickerViewHolder) {
                holder.bindSticker(stickerLayers, (getItem(position) as StickerItem).id)
            }
        }

        override fun getItemViewType(position: Int): Int {
            return getItem(position)?.count ?: 0
        }

        fun isHeaderItem(position: Int): Boolean {
            return getItemViewType(position) != 0
        }

        /**
         * Card positions are type 0 and the sharing header, matching where the decoration adds
         * spacing and shadow.
         */
        fun isCardItem(position: Int): Boolean {
            val type = getItemViewType(position)
            return type == 0 || type == SHARING_HEADER_ITEM_TYPE
        }
    }

    /**
     * A marker item whose count is just its view type code; it carries no other data.
     */
    class ItemType(private val type: Int) :
        Countable {
        override val count: Int get() {
            return type
        }
    }

    private inner class StickerViewHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_sticker, parent, false)) {

        private val stickerImage = itemView.findViewById<SingleFrescoView>(R.id.iv_sticker)
        private var layers: String? = null
        private var stickerCode: Int = 0

        init {
            // The click reads layers and stickerCode from the most recent bind, so it shares
            // whichever sticker the recycled holder shows now.
            itemView.setOnSafeClickListener {
                ShareDialogHelper.showShareDialog(this@MainActivity, layers!!, stickerCode, 12)
            }
        }

        fun bindSticker(layers: String?, stickerCode: Int) {
            this.layers = layers
            this.stickerCode = stickerCode
            // Requests a 160dp-sized image built from the layers and the sticker code; layers must
            // already be set or the assertion throws.
            stickerImage.setImageUri(buildStickerUri(layers!!, ImageSize.SIZE_160DP.pixelsSize, stickerCode))
        }
    }

    fun showVkShareSheet() {
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(R.layout.layout_vk_stickerpack)
        val button: View? = sheet.findViewById(R.id.tv_start_export)
        button?.setOnClickListener {
            // Export reads the current ids and layers, which must both be set. Success shows a
            // toast and closes the sheet, and progress values go to ExportDoneConsumer. When not
            // logged in, the login screen opens and the sheet stays up.
            if (VKSdk.isLoggedIn()) {
                ExternalShareHelper.exportStickerpack(
                    this,
                    stickerAdapter!!.stickerIds!!,
                    stickerAdapter!!.stickerLayers!!
                )?.doOnComplete {
                        Toast.makeText(
                            this@MainActivity,
                            R.string.stickerpack_has_been_exported,
                            Toast.LENGTH_SHORT
                        ).show()
                        sheet.dismiss()
                    }
                    ?.subscribe(
                        { ExportDoneConsumer.accept(it) },
                        {
                            Toast.makeText(this@MainActivity, R.string.vk_share_error, Toast.LENGTH_SHORT).show()
                        })
            } else {
                startActivity(Intent(this@MainActivity, VKLoginActivity::class.java))
            }
        }
        sheet.show()
    }

    private companion object {
        /**
         * None of these codes is 0, because isHeaderItem and isCardItem treat type 0 as a sticker
         * card.
         */
        private const val PROMO_TYPE = 4

        private const val STICKER_FACE_ITEM_TYPE = 1
        private const val DESC_HEADER_ITEM_TYPE = 2
        private const val SHARING_HEADER_ITEM_TYPE = 3
    }
}
