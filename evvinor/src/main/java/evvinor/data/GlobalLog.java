package evvinor.data;

import evvinor.gui.GlobalVis;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JOptionPane;

import selroto.SelroTo;
import selroto.TagInstance;
import selroto.TagSet;

/**
 * A GlobalLog holds the data from reading one or more log files. Each log file
 * defines its own {@link Session}. The log stores global structures that are
 * constant across {@link Session}s such as {@link Person}s, and {@link ChatMessage}.
 * It also connects to a tag server and maintains a mirror of tags, and communicates
 * changes to and from the server.
 * 
 */
public class GlobalLog {

    private String name;
    private String rootDirectory;
    private ArrayList<Person> people = new ArrayList();
    private ArrayList<Person> visiblePeople = new ArrayList();
    /**
     * One Person per name. Adding another person with the same name replaces this entry but not
     * the list entries.
     */
    private HashMap<String, Person> namesToPeople = new HashMap();
    private HashMap<String, ChatMessage> keysToMessages = new HashMap();
    private String errorMessage;
    private ArrayList<Session> sessions = new ArrayList<>();
    /**
     * Null means not connected. A failed download also sets it back to null.
     */
    SelroTo tagServer = null;
    /**
     * This becomes null after a failed download. Tag methods check it before use.
     */
    private TagSet onlineTagSet = new TagSet();
    private GlobalVis globalVis;

    public GlobalLog(String name) {
        this.name = name;
    }

    public ArrayList<Person> getPeople() {
        return people;
    }

    public ArrayList<Person> getVisiblePeople() {
        return visiblePeople;
    }


    /**
     * There is no duplicate check. Visibility is read once here, so later changes to it do not
     * move the person between lists.
     */
    public void addPerson(Person person) {
        people.add(person);

        if (person.isVisible()) {
            visiblePeople.add(person);
        }
        namesToPeople.put(person.getName(), person);
    }

    public Person getPerson(String name) {
        // These two names are created hidden, so they stay out of visiblePeople. This applies only
        // when the person is first created.
        if (name.equals("System") || name.equals("aic9000")) {
            return getPerson(name, false);
        }
        return getPerson(name, true);
    }

    /**
     * Get a person object for a person with this name. If none exists, create a
     * new one and set the color. Add anyone not found to the Global log (once).
     *
     * @param name
     * @param show
     */
    public Person getPerson(String name, boolean show) {
        // An existing person is returned as is, whatever show is.
        if (namesToPeople.containsKey(name)) {
            return namesToPeople.get(name);
        }

        // set a color
        float step = 5f / 12f;
        // The hue is shared by every GlobalLog and grows without bound. getHSBColor uses only the
        // fractional part, so 5/12, 10/12, 15/12 give 5/12, 10/12, 3/12. The 13th person gets the
        // 1st colour again.
        float hue = Person.lastHueUsed + step;
        Person.lastHueUsed = hue;

        // the modulo of hue of step size 5/12 starting at zero will produce
        // these 12 equally spaced values around the HSV 360 circle without repeating
        Color color = Color.getHSBColor(hue, 0.7f, 0.7f);
        // Only the hue varies; saturation and brightness are fixed at 0.7.
        Person p = new Person(name, color, show);
        addPerson(p);

        return p;
    }

    /**
     * Will add all files as the same session
     *
     * @param toCombine
     */
    private boolean combineReadFromFile(ArrayList<File> toCombine) {
        // An empty group is not an error. It returns true and adds no session.
        if (toCombine.size() > 0) {
            Session session = new Session(this);
            if (session.readFromFiles(toCombine)) {
                addSession(session);
                return true;
            }
            // This names the first file of the group, not necessarily the one that failed. The
            // HTML form is for display in Swing.
            setErrorMessage("<html>Error reading file near: " + toCombine.get(0).getAbsolutePath()
                    + "<br>" + session.getErrorMessage() + "</html>");
            return false;
        }
        return true;
    }


    /**
     * Read a file as its own session, or a directory and its subdirectories.
     * 
     * @param top the file or directory to open
     * @param combine if true, the files directly in a directory are combined into one session
     * @return true is successful
     */
    private boolean recursiveReadFromFile(File top, boolean combine) {
        // A plain file is always its own session, even when combine is true.
        if (top.isFile()) {
            Session session = new Session(this);
            if (session.readFromFile(top)) {
                addSession(session);
                return true;
            }
            setErrorMessage("<html>Error reading file: " + top.getAbsolutePath() + "<br>"
                    + session.getErrorMessage() + "</html>");
            return false;
        }

        //it's a directory
        File[] files = top.listFiles();
        // A path that does not exist or a directory that cannot be read gives no list.
        if (files == null) {
            setErrorMessage("Error reading directory: " + top.getAbsolutePath());
            return false;
        }
        ArrayList<File> toExpand = new ArrayList();
        // listFiles gives no guaranteed order, so combined files are read in whatever order the
        // platform returns.
        if (combine) {
            // separate the files from the directories
            ArrayList<File> toCombine = new ArrayList();
            for (int f = 0; f < files.length; f++) {
                if (files[f].isFile()) {
                    toCombine.add(files[f]);
                } else {
                    toExpand.add(files[f]);
                }
            }
            //combine the text files and turn them into a single session
            if (!combineReadFromFile(toCombine)) {
                return false;
            }

        } else {
            // put all of the files to be expanded in the list
            for (int f = 0; f < files.length; f++) {
                toExpand.add(files[f]);
            }
        }
        // expand all the files/directories in the list if necessary
        for (int f = 0; f < toExpand.size(); f++) {
            // The first failure stops the whole walk. Sessions already added stay.
            if (!recursiveReadFromFile(toExpand.get(f), combine)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Open a "root" log directory; read in and parse all appropriate files in
     * subdirectories. If there is an error, it will be stored in errorMessage
     *
     * @return true if OK or false if there was an error
     */
    public boolean readFromFile(File top, boolean combine) {
        if (recursiveReadFromFile(top, combine)) {
            System.out.println("Finished expanding " + top.getAbsolutePath());
            return true;
        }
        System.out.println(getErrorMessage());
        return false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }

    private void addSession(Session session) {
        sessions.add(session);
    }

    public int getSessionCount() {
        return sessions.size();
    }

    public Session getSession(int i) {
        return sessions.get(i);
    }

    public void setTagServer(SelroTo tagServer) {
        this.tagServer = tagServer;
    }

    /**
     * Downloads all tags from the tag server and rebuilds the tag registry counts
     * 
     * @return false if not connected or the download failed
     */
    public boolean downloadTags() {
        if (tagServer != null) {
            TagSet newTags = tagServer.getAllTags();
            if (newTags != null) {
                // The local mirror is replaced wholesale, and the registry is rebuilt from scratch
                // so its counts match the server.
                onlineTagSet = newTags;
                // update tag Registry with counts
                
                TagRegistry.clear();
                
                // for each logged tags, get all tagged messages
                for (String tag : onlineTagSet.getTagsOnly()) {
                    ArrayList<TagInstance> tags = onlineTagSet.getTagsWithTag(tag);
                    // The count is the number of tag instances, so two users tagging one message
                    // count twice.
                    TagRegistry.increment(tag, tags.size());
                }
                
                return true;
            } else {
                // A failed download disconnects. Add and remove then report "Not connected" until
                // setTagServer is called again.
                JOptionPane.showMessageDialog(globalVis, tagServer.getErrorMessage(),
                        "Error getting tags", JOptionPane.ERROR_MESSAGE);
                tagServer = null;
                onlineTagSet = null;
                TagRegistry.clear();
                return false;
            }
        }
        // Without a server, nothing is changed.
        return false;
    }

    public String getTagUser() {
        if (tagServer != null) {
            return tagServer.getUser();
        }
        return null;
    }

    /**
     * Add this message to the Hashmap that maps message keys to
     * ChatMessage objects
     * @param message 
     */
    public void addMessage(ChatMessage message) {
        // A message with an existing key replaces the earlier one.
        keysToMessages.put(message.getTagKey(), message);
        
    }

    
    public TagSet getTagSet() {
        return onlineTagSet;
    }

    /**
     * Have the TagServer add the tag and associate it with this message. The
     * message and its user tag are added to the local (cached) TagSet.
     * 
     * @param tag
     * @param chat
     * @return true if the tag server saved the tag
     */
    boolean addUserTag(String tag, ChatMessage chat) {
        if (tagServer != null && onlineTagSet != null) {
            String key = chat.getTagKey();
            boolean result = tagServer.addTag(key, tag);
            if (result) {
                // The registry and mirror change only after the server confirms, so a rejected tag
                // leaves local state as it was.
                TagRegistry.increment(tag);
                
                // add tag to the local TagSet
                onlineTagSet.addTagInstance(new TagInstance(key, tagServer.getUser(), tag));
                
                // tell visualizers that something changed and they need to
                // look at the TagSet 
                if (globalVis != null) {
                    // This runs after the mirror is updated, so visualizers read the new tag.
                    globalVis.refreshTagVisualizers();
                }
                return true;
            } else {
                setErrorMessage("Error saving change. Try restarting the program.");
                return false;
            }
        } else {
            setErrorMessage("Not connected to tag server");
            return false;
        }
    }

    /**
     * Get all tags associated with the global TagSet
     * 
     * @param chat
     */
    ArrayList<TagInstance> getMessageTags(ChatMessage chat) {
        if (onlineTagSet != null) {
            // Callers get null when not connected.
            return onlineTagSet.getTagsForKey(chat.getTagKey());
        }
        return null;
    }

    /**
     * Remove the tag from this instance and update the registry
     *
     * @param tag
     * @param chat
     * @return true if this tag is not associated with this message anymore
     */
    boolean removeUserTag(String tag, ChatMessage chat) {
        if (tagServer != null && onlineTagSet != null) {
            String key = chat.getTagKey();
            boolean result = tagServer.removeTag(key, tag);
            if (result) {
                // The tag must already be counted in TagRegistry. decrement fails on a missing
                // count.
                TagRegistry.decrement(tag);
                // The instance is built with the current server user.
                onlineTagSet.removeTagInstance(new TagInstance(key, tagServer.getUser(), tag));
                if (globalVis != null) {
                    globalVis.refreshTagVisualizers();
                }
                return true;
            } else {
                setErrorMessage("Error saving change. Try restarting the program.");
                return false;
            }
        } else {
            setErrorMessage("Not connected to tag server");
            return false;
        }
    }


    public void setGlobalVis(GlobalVis globalVis) {
        this.globalVis = globalVis;
    }

    public SelroTo getTagServer()
    {
        return tagServer;
    }
    public void setTagSet (TagSet tagSet)
    {
        // This replaces the mirror without rebuilding TagRegistry counts.
        this.onlineTagSet = tagSet;
    }
    
    
}
