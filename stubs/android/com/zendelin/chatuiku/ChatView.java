// Stand-in for the chat widget of com.zendelin.chatuiku (the maker's own library, served by no
// registry): the message list (an ItemAdapter over a ListView) above a text field and a send
// button. Send hands the typed text to the listener; when it returns true the message is added
// as a sent bubble and the field is cleared.
package com.zendelin.chatuiku;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import unnamed.ChatMessage;
import unnamed.DefaultViewFactory;
import unnamed.ItemAdapter;

public class ChatView extends LinearLayout {

    public interface OnSentMessageListener {
        boolean onSentMessage(ChatMessage chatMessage);
    }

    private final ItemAdapter adapter;
    private final EditText input;
    private OnSentMessageListener listener;

    public ChatView(Context context) {
        this(context, null);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        adapter = new ItemAdapter(context, new DefaultViewFactory(), padding, padding, padding, padding, 1f);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setStackFromBottom(true);
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        input = new EditText(context);
        Button send = new Button(context);
        send.setText("Kirim");
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTypedMessage();
            }
        });
        LinearLayout inputRow = new LinearLayout(context);
        inputRow.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        inputRow.addView(send);
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSentMessageListener(OnSentMessageListener listener) {
        this.listener = listener;
    }

    public String getTypedMessage() {
        return input.getText().toString();
    }

    public void addMessage(ChatMessage message) {
        adapter.addItem(message);
    }

    public void clearMessages() {
        adapter.clearItems();
    }

    private void sendTypedMessage() {
        if (getTypedMessage().trim().isEmpty()) {
            return;
        }
        ChatMessage message = new ChatMessage(getTypedMessage(), System.currentTimeMillis(), ChatMessage.MessageDirection.SENT);
        if (listener == null || listener.onSentMessage(message)) {
            addMessage(message);
            input.setText("");
        }
    }
}
