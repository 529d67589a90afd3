/*
 * Shows a mixed list of Section headers and MenuItem2 entries in a grid; every element that is not
 * a Section is cast to MenuItem2 when bound. A layout resource id doubles as the view type:
 * getItemViewType returns one of two ids, onCreateViewHolder inflates that id, and the holder uses
 * it to choose which child views to look up. Item clicks and section title clicks go to
 * SectionCallback, while toggle changes go to SectionToggleListener. The constructor installs a
 * span lookup on the given GridLayoutManager, so that same manager has to be the one attached to
 * the RecyclerView.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.zendelin.uctronik2.R

/**
 * mDataArrayList is held by reference and read by position, so after the caller changes it the
 * adapter must be notified before the next layout.
 */
class MenuAdapter (private val mContext: Context,
                   private val mDataArrayList: ArrayList<Any>,
                   gridLayoutManager: GridLayoutManager,
                   private val mItemClickListener       : SectionCallback,
                   private val mSectionStateChangeListener : SectionToggleListener) :
    RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    init {
        // Sections fill the whole row, items take a single cell
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With a span count of 3, a section at position 0 takes all 3 cells, and each item
                // after it takes 1, so three items fill each row under it.
                return if (isSection(position)) gridLayoutManager.spanCount else 1
            }
        }
    }

    companion object {
        /**
         * Both values are layout resource ids used directly as view types, so they have to differ
         * for the two row kinds to be told apart.
         */
        private var itemLayoutId = R.layout.item_menu
        private var sectionLayoutId = R.layout.layout_section
    }

    /**
     * Called by the span lookup and by getItemViewType; a position past the end of the list throws
     * IndexOutOfBoundsException.
     */
    private fun isSection(pos: Int) : Boolean {
        return  mDataArrayList[pos] is Section
    }

    /**
     * Only the lateinit fields of the group matching viewType are assigned, so reading one from
     * the other group throws UninitializedPropertyAccessException.
     */
    class MenuViewHolder (val rootView: View, val viewType: Int) : RecyclerView.ViewHolder(rootView) {
        lateinit var itemTextView: TextView
        lateinit var itemImage: ImageView
        lateinit var itemNewImage: ImageView

        // For section
        lateinit var sectionTextView: TextView
        lateinit var sectionToggleButton: ToggleButton

        init {
            if(viewType == itemLayoutId) {
                itemTextView = rootView.findViewById(R.id.tvCaption) as TextView
                itemImage = rootView.findViewById(R.id.imgIcon) as ImageView
                itemNewImage = rootView.findViewById(R.id.imgNew) as ImageView

            } else {
                // Any view type other than itemLayoutId is treated as a section row.
                sectionTextView = rootView.findViewById(R.id.text_section) as TextView
                sectionToggleButton = rootView.findViewById(R.id.toggle_button_section) as ToggleButton
            }
        }
    }

    override fun onBindViewHolder(holder: MenuViewHolder, pos: Int) {

        // The branch follows the holder's type, so each cast assumes the element at pos is still
        // the kind it was when the view type was computed.
        when(holder.viewType) {
            itemLayoutId -> {
                val item = mDataArrayList[pos] as MenuItem2
                holder.itemTextView.text = item.nama
                loadIcon(mContext,item.icon,item.url,holder.itemImage)
                // The lambda captures this bind's item, so a recycled view reports the row it
                // currently shows.
                holder.rootView.setOnClickListener { mItemClickListener.onRowChanged(item) }
            }
            sectionLayoutId -> {
                val section = mDataArrayList[pos] as Section
                holder.sectionTextView.text = section.name
                holder.sectionTextView.setOnClickListener { mItemClickListener.onSectionChanged(section) }

                // The listener of an earlier bind must not see this row's state being set.
                holder.sectionToggleButton.setOnCheckedChangeListener(null)
                holder.sectionToggleButton.isChecked = section.enabled
                // section.enabled is not written here, so a later rebind shows whatever value the
                // listener leaves in the model.
                holder.sectionToggleButton.setOnCheckedChangeListener { compoundButton, check ->
                    mSectionStateChangeListener.onSectionToggled(section, check)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        // viewType is already a layout id and can be inflated as is; attachToRoot is false because
        // RecyclerView adds the row itself.
        val rowView = LayoutInflater.from(mContext).inflate(viewType, parent, false)
        return MenuViewHolder(rowView, viewType)
    }

    override fun getItemCount(): Int {
        return mDataArrayList.size
    }

    override fun getItemViewType(pos: Int): Int {
        return if(isSection(pos)) sectionLayoutId else itemLayoutId
    }

    /**
     * Logs the URL, then has Glide load it into the view, showing ic_blank_icon while loading and
     * the bundled drawable named by mIcon if the load fails. For example, mIcon "icm_10" with an
     * unreachable URL ends on R.drawable.icm_10, and an unlisted name falls back to ic_blank_icon.
     * Exceptions, including a missing resource, are caught and not rethrown.
     */
    fun loadIcon(ctx: Context, mIcon: String, mUrl: String, mImgProfile: ImageView){
        try {
            Log.i("CEKURL",mUrl)
            var drawable: Drawable? = null

            when(mIcon) {
                "icm_0" -> drawable = ctx.resources.getDrawable(R.drawable.icm_0)
                "icm_1" -> drawable = ctx.resources.getDrawable(R.drawable.icm_1)
                "icm_2" -> drawable = ctx.resources.getDrawable(R.drawable.icm_2)
                "icm_3" -> drawable = ctx.resources.getDrawable(R.drawable.icm_3)
                "icm_4" -> drawable = ctx.resources.getDrawable(R.drawable.icm_4)
                "icm_5" -> drawable = ctx.resources.getDrawable(R.drawable.icm_5)
                "icm_10" -> drawable = ctx.resources.getDrawable(R.drawable.icm_10)
                "icm_15" -> drawable = ctx.resources.getDrawable(R.drawable.icm_15)
                "icm_20" -> drawable = ctx.resources.getDrawable(R.drawable.icm_20)
                "icm_25" -> drawable = ctx.resources.getDrawable(R.drawable.icm_25)
                "icm_30" -> drawable = ctx.resources.getDrawable(R.drawable.icm_30)
                "icm_50" -> drawable = ctx.resources.getDrawable(R.drawable.icm_50)
                "icm_data" -> drawable = ctx.resources.getDrawable(R.drawable.icm_data)
                "icm_bawaan" -> drawable = ctx.resources.getDrawable(R.drawable.icm_bawaan)
                "icm_100" -> drawable = ctx.resources.getDrawable(R.drawable.icm_100)
                "icm_150" -> drawable = ctx.resources.getDrawable(R.drawable.icm_150)
                "icm_200" -> drawable = ctx.resources.getDrawable(R.drawable.icm_200)
                else -> drawable = ctx.resources.getDrawable(R.drawable.ic_blank_icon)
            }

            // Priority.HIGH asks Glide to start these loads ahead of normal-priority requests.
            Glide.with(ctx).load(mUrl)
                .apply(RequestOptions()
                    .placeholder(R.drawable.ic_blank_icon)
                    .error(drawable)
                    .priority(Priority.HIGH)
                    )
                .into(mImgProfile)
        } catch (e: Exception) {
            // icon loading failures are ignored
        }
    }
}
