/*
 * Holds one parsed log line: its time, sender, text, type, raw text, source line and the people
 * signed in at that moment. Session.addMessage links each message to its neighbours in a doubly
 * linked list and records its index. The tag methods forward to the owning session's GlobalLog,
 * keyed by getTagKey, so setSession must be called before addTag, getTags or removeTag.
 */
package evvinor.data;

import java.util.ArrayList;

import selroto.TagInstance;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class ChatMessage {

    private String rawText;
    private DateTime time;
    private Person sender;
    private String message;
    private MessageType messageType;
    private ChatMessage previousMessage;
    private ChatMessage nextMessage;
    /**
     * Filled through addPersonSignedIn; Session.addMessage reads it to update participants and the
     * peak participant count, so people should be added before the message is handed to a session.
     */
    private ArrayList<Person> peopleSignedIn = new ArrayList();
    private Session session;
    private boolean flagged;    
    /**
     * Position in the session's message list, set by Session.addMessage; AbstractSession.isVisible
     * compares it with the window bounds.
     */
    private int indexInSession;
    // the line number of this message in the log file
    private int lineInFile;
    private static DateTimeFormatter displayFormatter = DateTimeFormat.forPattern("MM/dd/YY hh:mm:ss a");
    /**
     * The ISO timestamp forms the first part of the tag key.
     */
    static DateTimeFormatter keyFormat = ISODateTimeFormat.dateTime();

    
    public ChatMessage(DateTime time, Person sender, String message, MessageType messageType, String rawText, int lineInFile) {
        this.time = time;
        this.sender = sender;
        this.message = message;
        this.messageType = messageType;
        this.rawText = rawText;
        this.lineInFile = lineInFile;
    }    
    
    public boolean isFlagged() {
        return flagged;
    }
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }
    public String getMessage() {
        return message;
    }
    public Person getSender() {
        return sender;
    }
    public DateTime getTime() {
        return time;
    }
    /**
     * Time until the next message; for example, 10:00:00 followed by 10:00:30 gives 30 seconds,
     * and the last message, having no next, gives zero.
     */
    public Duration getDuration() {
        if (getNextMessage() != null) {
            return new Duration(getTime(), getNextMessage().getTime());
        }
        return new Duration(0L);
    }
    public ArrayList<Person> getPeopleSignedIn() {
        return peopleSignedIn;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void addPersonSignedIn(Person person) {
        peopleSignedIn.add(person);
    }

    public ChatMessage getNextMessage() {
        return nextMessage;
    }

    public void setNextMessage(ChatMessage nextMessage) {
        this.nextMessage = nextMessage;
    }

    public ChatMessage getPreviousMessage() {
        return previousMessage;
    }

    public void setPreviousMessage(ChatMessage previousMessage) {
        this.previousMessage = previousMessage;
    }
    @Override
    public String toString()
    {
        return rawText;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public String getRawText() {
        return rawText;
    }

    public int getIndexInSession() {
        return indexInSession;
    }

    public void setIndexInSession(int index) {
        this.indexInSession = index;
    }
    
    public boolean addTag(String tag)
    {
        // Returns false if the log has no tag server or the server refuses; the reason is stored
        // as the GlobalLog error message.
        return getSession().getGlobalLog().addUserTag(tag, this);
    }

    public ArrayList<TagInstance> getTags() {
        // May return null when the log holds no tag set, for example after a failed download.
        return getSession().getGlobalLog().getMessageTags(this);
    }
    
    public boolean removeTag(String tag) {
        return getSession().getGlobalLog().removeUserTag(tag, this);
    }

    /**
     * copy the time into a string and add in the line number to make a unique
     * key for this message in this log file
     */
    public String getTagKey() {

        return keyFormat.print(getTime()) + ":" + lineInFile;
    }
    public String getDisplayTime()
    {
        return displayFormatter.print(getTime());
    }
}
