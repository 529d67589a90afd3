/*
 * Backs a chat list whose rows come in two layouts built by a ViewFactory. getItemViewType turns
 * each message's type into 0 or 1, and getView builds a row of that layout only when no recycled
 * row is offered. On every call, the ItemViewHolder kept in the row's tag is refilled from the
 * message at that position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ItemAdapter extends BaseAdapter{

    public final int TYPE_DEFAULT = 0;
    public final int TYPE_ALTERNATE = 1;


    private ViewFactory viewFactory = new DefaultViewFactory();

    ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
    LayoutInflater inflater;
    Context context;

    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private float textScale;

    public ItemAdapter(Context context, ViewFactory viewFactory, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, float textScale) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
        this.textScale = textScale;
        this.viewFactory = viewFactory;


    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        // The position serves as the id, so an id no longer names the same message once the list
        // changes.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Android requires each value from getItemViewType to lie between 0 and this count minus
        // one, so message type ordinals must stay 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType().ordinal();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {

        View v = view;
        ItemViewHolder holder;
        // The list reuses rows only within the same reported type, so a non-null view already has
        // this type's layout and a holder in its tag.
        int type = getItemViewType(i);
        if (view == null) {

            switch (type) {

                case TYPE_DEFAULT:
                    v = viewFactory.createDefaultView(context);
                    break;
                case TYPE_ALTERNATE:
                    v = viewFactory.createAlternateView(context);
                    break;
            }


            // The constructor's padding reaches a holder only here, when its row is first built.
            holder = new ItemViewHolder(v, paddingLeft, paddingTop, paddingRight, paddingBottom);
            v.setTag(holder);


        } else {
            holder = (ItemViewHolder) v.getTag();
        }

        // Every field is set again on each call because a recycled holder still holds the values
        // of the message it last showed.
        holder.setMessage(items.get(i).getMessage());
        holder.setTime(items.get(i).getTime());
        holder.setTextScale(textScale);
        holder.setViewType(type);

        String text = items.get(i).getCaption();
        if (text != null) {
           holder.setCaption(text);
        } else {
           holder.setCaption(null);
        }

        return v;
    }

    public void addItem(ChatMessage item) {
        items.add(item);
        // Without this notification the list keeps drawing rows from the old count and contents.
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }
}
