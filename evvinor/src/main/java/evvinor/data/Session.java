package evvinor.data;

import evvinor.parsing.LogParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.InputMismatchException;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A {@link Session} stores the individual log files in the order that they were
 * decoded. All messages from a particular session are stored in an ArrayList.
 * Variables are also stored for when the session starts and ends, as well as
 * the total duration of the {@link Session}.
 */
public class Session extends AbstractSession{

    private ArrayList<ChatMessage> messages = new ArrayList();

    private DateTime startTime;
    private DateTime stopTime;
    private String logPath;
    private String errorMessage;
    private GlobalLog globalLog;
    private ArrayList<Person> participants = new ArrayList();
    private int maxSimultaneousParticipants = 0;
    private ListSelectionModel selectionModel;
    private ListSelectionListener selectionListener;
    protected EventListenerList listenerList = new EventListenerList();

    public Session(GlobalLog globalLog) {
        this.globalLog = globalLog;
        selectionModel = new DefaultListSelectionModel();
        // Before any message the window is 0..0. That view reports one message on an empty
        // session.
        setWindow(0, 0);
    }

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }


    @Override
    public int getFirstVisibleIndex()
    {
        // A Session always exposes all of its messages.
        return 0;
    }
    @Override
    public int getLastVisibleIndex()
    {
        // This is -1 when empty.
        return messages.size()-1;
    }
    @Override
    public ChatMessage getMessage(int index)
    {
        return messages.get(index);
    }
    
    @Override
    public int getMessageCount() {
        return messages.size();
    }

    private class ListSelectionHandler implements ListSelectionListener, Serializable {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // The selection model can report indices outside the message list, so the range is
            // clamped to it. When empty, last is -1.
            int first = Math.max(0, e.getFirstIndex());
            int last = Math.min(messages.size() - 1, e.getLastIndex());
            fireSelectionValueChanged(first, last, e.getValueIsAdjusting());
        }
    }

    /*
     * Notify listeners that the selection has changed.
     */
    protected void fireSelectionValueChanged(int firstIndex, int lastIndex,
            boolean isAdjusting) {
        Object[] listeners = listenerList.getListenerList();
        ListSelectionEvent e = null;
        // EventListenerList stores (class, listener) pairs, so the loop walks pairs backwards.
        // Later listeners are notified first. One event is created lazily and shared.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ListSelectionListener.class) {
                if (e == null) {
                    e = new ListSelectionEvent(this, firstIndex, lastIndex,
                            isAdjusting);
                }
                ((ListSelectionListener) listeners[i + 1]).valueChanged(e);
            }
        }
    }

    /**
     * Add a listener to the list that's notified each time a change to the selection
     * occurs.
     *
     * @param listener  the {@code ListSelectionListener} to add
     * @see #getSelectionModel
     */
    public void addSelectionListener(ListSelectionListener listener) {
        // The handler is attached once, on the first listener. Removing listeners does not detach
        // it.
        if (selectionListener == null) {
            selectionListener = new ListSelectionHandler();
            getSelectionModel().addListSelectionListener(selectionListener);

        }
        listenerList.add(ListSelectionListener.class, listener);
    }

    /**
     * Remove a listener from the list that is notified each time a
     * change to the selection occurs.
     *
     * @see #addSelectionListener
     * @see #getSelectionModel
     */
    public void removeSelectionListener(ListSelectionListener listener) {
        listenerList.remove(ListSelectionListener.class, listener);
    }

    public int getSimultaneousParticipants() {
        return maxSimultaneousParticipants;
    }

    public GlobalLog getGlobalLog() {
        return globalLog;
    }

    /**
     * The start time is set when reading in the file to be the time of the
     * first message received.
     * @return the time of the first chat in this session
     */
    @Override
    public DateTime getStartTime() {
        // This is null before the first message. It overrides the base version, which reads the
        // first message.
        return startTime;
    }

    /**
     * The stop time is set when reading in the file to be the time of the 
     * last chat received.
     * @return the time of the last chat in this session.
     */
    @Override
    public DateTime getStopTime() {
        return stopTime;
    }

    @Override
    public Duration getDuration() {
        // Joda treats null instants as now, so an empty session gives a zero duration.
        return new Duration(startTime, stopTime);
    }

    public Person getPerson(String name) {
        return getGlobalLog().getPerson(name);
    }

    public ArrayList<Person> getParticipants() {
        return participants;
    }

    /**
     * Parse a log file into this session
     *
     * @param fileToOpen
     * @return true if successful; otherwise the error message is set
     */
    public boolean readFromFile(File fileToOpen) {

        // Set before parsing, so it names the failing file. After several files it holds the last
        // one read.
        setLogPath(fileToOpen.getAbsolutePath());
        // use LogParser to load and parse the log file
        try {
            LogParser.processLogFile(this, fileToOpen);
            return true;
        } catch (FileNotFoundException e) {
            String name = fileToOpen.getName();
            setErrorMessage("File not found: " + name);
            return false;
        } catch (InputMismatchException e) {
            // The parser's message is shown as is. Other exceptions show their class name too.
            setErrorMessage(e.getMessage());
            return false;
        } catch (Exception e) {
            setErrorMessage(e.toString());
            return false;
        }
    }

    public boolean readFromFiles(ArrayList<File> toCombine) {
        // Stops at the first failing file. Files read earlier stay in this session.
        for (int i = 0; i < toCombine.size(); i++) {
            if (!readFromFile(toCombine.get(i))) {
                return false;
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }


    /**
     * Messages must arrive in time order, because binary search and per-message durations rely on
     * it. Each add replaces the window, so SessionView objects obtained earlier keep their old
     * range.
     */
    public void addMessage(ChatMessage message) {
        // do some stuff to link previous and next messages in a doubly linked list
        if (messages.size() > 0) {
            ChatMessage prev = messages.get(messages.size() - 1);
            message.setPreviousMessage(prev);
            prev.setNextMessage(message);
        } else {
            startTime = message.getTime();
        }
        // Set before adding, so it equals the list position.
        message.setIndexInSession(messages.size());
        messages.add(message);
        getGlobalLog().addMessage(message);
        stopTime = message.getTime();
        addParticipants(message.getPeopleSignedIn());
        // The maximum is the largest signed-in list on any single message.
        if (message.getPeopleSignedIn().size() > maxSimultaneousParticipants) {
            maxSimultaneousParticipants = message.getPeopleSignedIn().size();
        }
        // update the window to the whole new log
        setWindow(0, messages.size() - 1);
    }

    /**
     * retrieve the set of currently visible GLOBAL participants in a Session
     * Excludes system
     *
     * Implementation detail: Uses GlobalLog visiblePeople list (only exclude aic9000, system,
     * others ignored)
     *
     * @return a pointer to the local ArrayList; don't modify
     */
    public ArrayList<Person> getVisiblePeople() {
        return getGlobalLog().getVisiblePeople();
    }

    private void addParticipants(ArrayList<Person> peopleSignedIn) {
        for (int i = 0; i < peopleSignedIn.size(); i++) {
            Person p = peopleSignedIn.get(i);
            // This is a reference comparison and a linear scan per person.
            if (!participants.contains(p)) {
                participants.add(p);
            }
        }
    }
}
