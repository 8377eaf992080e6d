/*
 * Counts the messages carrying one tag string; addMessage ignores its argument and only
 * increments, and removeMessage decrements.
 */
package evvinor.data;

public class MessageTag {

    private String tag;
    private int messageCount = 0;

    public MessageTag (String tag) {
        this.tag = tag;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public String getTag() {
        return tag;
    }
    
    public void addMessage(ChatMessage message) {
        messageCount++;
    }
    public void removeMessage() {
        messageCount--;
    }
}
