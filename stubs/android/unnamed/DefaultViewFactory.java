// Part of the stand-in for the chat widget library com.zendelin.chatuiku: a chat row is a bubble
// holding a caption, the message and its time; default (sent) bubbles sit at the right, alternate
// (received) ones at the left.
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DefaultViewFactory implements ViewFactory {

    @Override
    public View createDefaultView(Context context) {
        return createRow(context, Gravity.END);
    }

    @Override
    public View createAlternateView(Context context) {
        return createRow(context, Gravity.START);
    }

    private View createRow(Context context, int side) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(side);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setTag(ItemViewHolder.BUBBLE);
        for (String part : new String[]{ItemViewHolder.CAPTION, ItemViewHolder.MESSAGE, ItemViewHolder.TIME}) {
            TextView text = new TextView(context);
            text.setTag(part);
            bubble.addView(text);
        }
        bubble.findViewWithTag(ItemViewHolder.CAPTION).setVisibility(View.GONE);
        ((TextView) bubble.findViewWithTag(ItemViewHolder.TIME)).setGravity(side);
        row.addView(bubble);
        return row;
    }
}
