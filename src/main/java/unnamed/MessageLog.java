/*
 * Stores chat messages in a Hashtable under keys built from the peers and a running counter, and
 * rebuilds one conversation by probing every counter value. Incoming keys take the form contact*n
 * and outgoing ones sender*contact*n, both numbered from the same messageCount. findMessages
 * checks both forms at each n, so a conversation comes back in the order its messages were added.
 */
package unnamed;

import java.util.Calendar;
import java.util.Hashtable;

public final class MessageLog {
    private Hashtable messages = new Hashtable();

    /**
     * Shared by both add methods and pre-incremented, so the first key uses 1 and no two messages
     * share a number.
     */
    private int messageCount;

    /**
     * lastKey and index serve only as loop state for findMessages.
     */
    private String lastKey;

    private int index;

    private main.IconSet icons;

    private MessageRecord[] results;

    public MessageLog() {
        this.messageCount = 0;
        this.lastKey = "";
        this.index = 0;
        this.icons = new main.IconSet();
    }

    public final void addMessage(String contact, String text, String timestamp) {
        ++this.messageCount;
        // For example, the third message stored, coming from "bob", gets the key "bob*3".
        String key = contact + "*" + this.messageCount;
        MessageRecord record;
        (record = new MessageRecord()).text = text;
        record.icon = this.icons.getArrowIn();
        // Without a server timestamp the local current time is used; otherwise the given stamp is
        // reformatted as a compact UTC date.
        if (timestamp == null) {
            record.date = main.TextUtil.formatTime(Calendar.getInstance().getTime());
        } else {
            record.date = main.TextUtil.formatCompactUtcDateTime(timestamp);
        }

        this.messages.put(key, record);
    }

    /**
     * Outgoing message keys have the form sender*contact*n, so they never clash with incoming
     * keys.
     */
    public final void addMessageWithKey(String contact, String sender, String text) {
        ++this.messageCount;
        String key = sender + "*" + contact + "*" + this.messageCount;
        MessageRecord record;
        (record = new MessageRecord()).text = text;
        record.icon = this.icons.getArrowOut();
        record.date = main.TextUtil.formatTime(Calendar.getInstance().getTime());
        this.messages.put(key, record);
    }

    /**
     * Grows results by one slot per match, copying the earlier entries.
     */
    private void appendResult(MessageRecord record) {
        MessageRecord[] grown = new MessageRecord[this.results.length + 1];
        System.arraycopy(this.results, 0, grown, 0, this.results.length);
        grown[grown.length - 1] = record;
        this.results = grown;
    }

    public final MessageRecord[] findMessages(String contact, String sender) {
        // Results are reset on each call, so a returned array is not changed by later searches.
        this.results = new MessageRecord[0];
        this.lastKey = "";

        // Runs up to messageCount inclusive; index 0 never matches. Example: bob*1 incoming and
        // me*bob*2 outgoing give, for ("bob", "me"), the first at step 1 and the second at step 2.
        for (this.index = 0; this.index <= this.messageCount; ++this.index) {
            this.lastKey = contact + "*" + this.index;
            if (this.messages.containsKey(this.lastKey)) {
                this.appendResult((MessageRecord) this.messages.get(this.lastKey));
            }

            // The sender prefix plus the incoming key forms the outgoing key for the same number.
            this.lastKey = sender + "*" + this.lastKey;
            if (this.messages.containsKey(this.lastKey)) {
                this.appendResult((MessageRecord) this.messages.get(this.lastKey));
            }
        }

        return this.results;
    }
}
