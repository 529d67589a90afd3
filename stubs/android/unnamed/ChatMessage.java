// Part of the stand-in for the chat widget library com.zendelin.chatuiku (the maker's own, served by
// no registry): one chat bubble's text, time and direction (SENT shows as the default bubble,
// RECEIVED as the alternate one).
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatMessage {

    public enum MessageDirection { SENT, RECEIVED }

    private final String message;
    private final long timestamp;
    private final MessageDirection type;
    private String caption;

    public ChatMessage(String message, long timestamp, MessageDirection type) {
        this.message = message;
        this.timestamp = timestamp;
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public MessageDirection getType() {
        return type;
    }

    /** The time shown under the bubble, e.g. "05/03 14:07". */
    public String getTime() {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    /** A line shown above the text, or null for none. */
    public String getCaption() {
        return caption;
    }
}
