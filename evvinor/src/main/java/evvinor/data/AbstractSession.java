package evvinor.data;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Interval;

/**
 * Subclasses supply the message list and an inclusive visible index range. The times and duration
 * here come from the first and last messages of that list.
 */
public abstract class AbstractSession {

    private SessionView window;
    public Duration getDuration() {
        return new Duration(getStartTime(), getStopTime());
    }
    public ChatMessage getFirstVisible() {
        return getMessage(0);
    }
    public abstract int getFirstVisibleIndex();

    public ChatMessage getLastVisible() {
        // On an empty list this asks for getMessage(-1).
        return getMessage(getMessageCount() - 1);
    }
    public abstract int getLastVisibleIndex();
    public abstract ChatMessage getMessage(int index);
    public abstract int getMessageCount();
    
    public DateTime getStartTime()
    {
        return getFirstVisible().getTime();
    }
    public DateTime getStopTime()
    {
        return getLastVisible().getTime();
    }
    public boolean isVisible(int index) {
        // Both bounds are inclusive.
        return (index >= getFirstVisibleIndex() && index <= getLastVisibleIndex());
    }
    public boolean isVisible(ChatMessage msg) {
        return isVisible(msg.getIndexInSession());
    }
    /**
     * Only the most recent window is kept. Each call replaces the stored SessionView.
     */
    public SessionView setWindow(int first, int last) {
        window = new SessionView(this, first, last);
        return window;
    }
    public SessionView getWindow() {
        return window;
    }

    /**
     * Find the message index that starts at or right after timeSeconds
     *
     * @param timeSeconds Seconds from the beginning of the session
     */
    public int indexOfTimeAt(double timeSeconds) {
        // The offset is truncated to whole milliseconds held in an int, so 1.2345 s becomes 1234
        // ms. Offsets above about 2,147,483 s do not fit.
        DateTime searchTime = getStartTime().plusMillis((int) (timeSeconds * 1000));
        return indexedBinarySearch(searchTime);
    }

    /**
     * This finds a key time in an ordered list of messages
     *
     * @return return the index of the last chat that starts within the interval
     * before the key time, or the index of the next message after the interval, and then negating this
     */
    private int indexedBinarySearch(DateTime key) {
        // Each message covers [its time, next message's time). The search assumes messages are in
        // time order.
        int low = 0;
        int high = getMessageCount() - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows.
            int mid = (low + high) >>> 1;
            ChatMessage midVal = getMessage(mid);

            DateTime midTime = midVal.getTime();
            // if there's no next, make an empty interval after midValue; the last message then
            // covers its own time and everything after it
            Interval midInterval = new Interval(midTime, midTime);
            if (midVal.getNextMessage() != null) {
                DateTime nextTime = midVal.getNextMessage().getTime();
                midInterval = new Interval(midTime, nextTime);
            }
            if (midInterval.isBefore(key) && midVal.getNextMessage() != null) {
                low = mid + 1;
            } else if (midInterval.isAfter(key)) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // A miss returns -(insertion point + 1). For example, a key before the first message gives
        // -1.
        return -(low + 1);
    }
}
