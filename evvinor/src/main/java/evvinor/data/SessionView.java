/*
 * Exposes a contiguous slice of another session as a session of its own; it is built only through
 * AbstractSession.setWindow.
 */
package evvinor.data;

public class SessionView extends AbstractSession{

    private AbstractSession session;
    private int firstVisible = -1;
    private int lastVisible = -1;

    SessionView(AbstractSession session, int first, int last) {
        this.session = session;
        this.firstVisible = first;
        this.lastVisible = last;
    }
    @Override
    public ChatMessage getMessage(int index)
    {
        // Window-relative index: with first 3 and last 5 the count is 3, and index 0 maps to
        // underlying message 3.
        return session.getMessage(index + getFirstVisibleIndex());
    }
    @Override
    public int getMessageCount()
    {
        return 1 + lastVisible - firstVisible;
    }
    @Override
    public int getFirstVisibleIndex()
    {
        return firstVisible;
    }
    @Override
    public int getLastVisibleIndex()
    {
        return lastVisible;
    }
}
