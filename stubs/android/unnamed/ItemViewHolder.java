// Part of the stand-in for the chat widget library com.zendelin.chatuiku: fills one chat row made
// by a ViewFactory.
package unnamed;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class ItemViewHolder {
    static final String BUBBLE = "bubble";
    static final String CAPTION = "caption";
    static final String MESSAGE = "message";
    static final String TIME = "time";

    private final View bubble;
    private final TextView caption;
    private final TextView message;
    private final TextView time;

    public ItemViewHolder(View row, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        bubble = row.findViewWithTag(BUBBLE);
        caption = row.findViewWithTag(CAPTION);
        message = row.findViewWithTag(MESSAGE);
        time = row.findViewWithTag(TIME);
        bubble.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setTime(String text) {
        time.setText(text);
    }

    public void setCaption(String text) {
        caption.setText(text);
        caption.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setTextScale(float scale) {
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12 * scale);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * scale);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11 * scale);
    }

    /** Sent bubbles (type 0) are pale green, received ones (type 1) light grey; text stays dark. */
    public void setViewType(int type) {
        bubble.setBackgroundColor(type == 0 ? Color.rgb(0xDC, 0xF8, 0xC6) : Color.rgb(0xEE, 0xEE, 0xEE));
        message.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        caption.setTextColor(Color.rgb(0x45, 0x5A, 0x64));
        time.setTextColor(Color.rgb(0x61, 0x61, 0x61));
    }
}
