/*
 * Runs the main window: main loads saved settings from java.util.prefs into static fields, then
 * builds the frame on the event thread, where menu actions open a log directory into the shared
 * GlobalLog or open one session in its own EvviNor window. Static setters write each changed
 * setting back to the preferences node and flush it. The static instance field lets setStatus and
 * the progress methods reach the frame, so they and the setters work only after main and the
 * constructor have run. Open EvviNor windows are kept in a list so that tag downloads, including a
 * 20-second repeating sync, can refresh each of them and the overview panel.
 */
package evvinor.gui;

import evvinor.data.ChatMessage;
import evvinor.data.GlobalLog;
import evvinor.data.Session;
import evvinor.data.filters.Filter;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import selroto.SelroTo;

/**
 * The main window that is shown when the program is started.
 * Displays a visualization showing all the sessions the user has chosen
 * to load.
 */
public class GlobalVis extends javax.swing.JFrame {
    //settings that are saved in preferences
    private static HashMap<String,Boolean> filtersEnabled = new HashMap<String,Boolean>();
    /**
     * Static, so every EvviNor window and other class reads the same values through the static
     * getters; main fills them before any window exists.
     */
    private static boolean showOthers;
    private static int presenceBarMode;
    private static boolean groupTags;
    private static boolean useKeyTagging;
    //other settings
    private GlobalLog globalLog;
    /**
     * These initial values hold only until main runs. There, spaceOut and useCaching are replaced
     * with the stored value or a default of false, and combineLogs with a default of true.
     */
    public static String defaultFolder = null;
    public static boolean spaceOut = true;
    public static boolean combineLogs = true;
    public static String defaultTagServer = null;
    public static String defaultTagUser = null;
    public static boolean useCaching = true;
    /**
     * Set only in main. Every setter writes through this node, so calling a setter before main has
     * run throws a NullPointerException.
     */
    private static Preferences preferences;
    /**
     * Assigned in the constructor. The static status and progress methods use it, so they need a
     * constructed window.
     */
    private static GlobalVis instance;
    /**
     * Holds only windows that are currently shown. registerEvviNor removes a window when it is
     * hidden, so tag refreshes skip closed windows.
     */
    private ArrayList<EvviNor> evviNorWindows = new ArrayList<EvviNor>();
    ArrayList<Filter<ChatMessage, Integer>> baseFilters = new ArrayList<Filter<ChatMessage, Integer>>();
    /**
     * Replaced on each successful tag-server connection. The old timer is stopped first so that
     * only one timer polls at a time.
     */
    private Timer syncTimer;
    /**
     * Creates new form GlobalVis
     */
    public GlobalVis() {
        // The widgets must exist before the statements below configure them.
        initComponents();
        // The viewport paints the area behind the panel, so it is coloured separately from the
        // scroll pane's own background, which initComponents sets.
        jScrollPane1.getViewport().setBackground(Color.white);
        instance = this;
        // A placeholder log that is current until a directory is opened.
        // openSessionMenuItemActionPerformed attaches new sessions to whichever log is current.
        globalLog = new GlobalLog("default");
        globalLog.setGlobalVis(this);
        // Overrides the checked state of true that initComponents gives both boxes, so the menu
        // shows the stored settings.
        combineLogsCheckBox.setSelected(isCombineLogs());
        useCachingCheckBox.setSelected(useCaching());
        overviewVisualizer.setGlobalVis(this);
        // Filters must be generated before the loop below, since each filter gets a menu item
        // built from its name and enabled state.
        overviewVisualizer.generateFilters();
        for(final Filter filter: overviewVisualizer.getFilters()) {
            final JCheckBoxMenuItem filterBox = new JCheckBoxMenuItem();
            // A filter with no stored state shows as checked, because getFilterEnabled defaults to
            // true.
            filterBox.setSelected(getFilterEnabled(filter));
            filterBox.setText(filter.getName());
            filterBox.addActionListener(new ActionListener() {
                
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The state is read when the click arrives, so the stored value always matches
                    // what the user now sees. Recalculating redraws the overview with the changed
                    // filter set.
                    boolean selected = filterBox.isSelected();
                    setFilterEnabled(filter, selected);
                    overviewVisualizer.recalculate();
                }
            });
            filtersMenu.add(filterBox);
        }
    }

    public GlobalLog getGlobalLog() {
        return globalLog;
    }

    /**
     * Swaps the log that getGlobalLog returns. The caller must then tell the overview panel, as
     * openLogDirMenuItemActionPerformed does.
     */
    private void setCurrentLog(GlobalLog log) {
        globalLog = log;
    }

    public static String getDefaultFolder() {
        return defaultFolder;
    }

    /**
     * Preferences.put rejects null, so the folder must not be null. If the flush fails, the
     * exception is ignored: the in-memory value and the unflushed preference still change. The
     * other setters follow the same pattern.
     */
    public static void setDefaultFolder(String defaultFolder) {
        GlobalVis.defaultFolder = defaultFolder;
        preferences.put("defaultFolder",defaultFolder);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    /**
     * Updates the cache and the "filters" child node under the same key. The cache is what
     * getFilterEnabled reads, and the node is what main reloads next time.
     */
    public static void setFilterEnabled(Filter filter,boolean enabled) {
        String filterKey = filter.getFilterKey();
        filtersEnabled.put(filterKey,enabled);
        preferences.node("filters").putBoolean(filterKey,enabled);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    public static boolean getFilterEnabled(Filter filter) {
        String filterKey = filter.getFilterKey();
        // A key that was never stored counts as enabled, so new filters start visible.
        if(!filtersEnabled.containsKey(filterKey)) return true;
        return filtersEnabled.get(filterKey);
    }
    public static boolean isSpaceOut() {
        return spaceOut;
    }

    public static void setSpaceOut(boolean spaceOut) {
        GlobalVis.spaceOut = spaceOut;
        preferences.putBoolean("spaceOut", spaceOut);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    /**
     * Package-private, unlike the other setters, so only classes in this package can change the
     * mode.
     */
    static void setPresenceBarMode(int presenceBarMode) {
        GlobalVis.presenceBarMode = presenceBarMode;
        preferences.putInt("presenceBarMode", presenceBarMode);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    public static int getPresenceBarMode() {
        return presenceBarMode;
    }

    public static boolean isGroupTags() {
        return groupTags;
    }

    public static void setGroupTags(boolean groupTags) {
        GlobalVis.groupTags = groupTags;
        preferences.putBoolean("groupTags", groupTags);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    public static boolean isUseKeyTagging() {
        return useKeyTagging;
    }

    public static void setUseKeyTagging(boolean useKeyTagging) {
        GlobalVis.useKeyTagging = useKeyTagging;
        preferences.putBoolean("useKeyTagging", useKeyTagging);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    public static boolean isShowOthers() {
        return showOthers;
    }

    public static void setShowOthers(boolean showOthers) {
        GlobalVis.showOthers = showOthers;
        preferences.putBoolean("showOthers", showOthers);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    public static boolean useCaching() {
        return useCaching;
    }

    public static void setUseCaching(boolean useCaching) {
        GlobalVis.useCaching = useCaching;
        preferences.putBoolean("useCaching", useCaching);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }

    public static boolean isCombineLogs() {
        return combineLogs;
    }

    public static void setCombineLogs(boolean combineLogs) {
        GlobalVis.combineLogs = combineLogs;
        preferences.putBoolean("combineLogs", combineLogs);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }
    
    public static String getDefaultTagServer() {
        return defaultTagServer;
    }

    /**
     * Like setDefaultFolder, this needs a non-null value, because Preferences.put throws on null.
     */
    public static void setDefaultTagServer(String defaultTagServer) {
        GlobalVis.defaultTagServer = defaultTagServer;
        preferences.put("defaultTagServer", defaultTagServer);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }
    
    public static String getDefaultTagUser() {
        return defaultTagUser;
    }

    public static void setDefaultTagUser(String defaultTagUser) {
        GlobalVis.defaultTagUser = defaultTagUser;
        preferences.put("defaultTagUser", defaultTagUser);
        try {
            preferences.flush();
        } catch (BackingStoreException ex) {}
    }
    /**
     * Show a message in the status bar of the window.
     * @param status the text to show
     */
    public static void setStatus(String status) {
        instance.statusBar.setText(status);
    }

    /**
     * Display the progress bar and set its value to 0
     */
    public static void showProgressBar() {
        // The bar stays in the layout at all times. Showing and hiding only enable or disable it
        // and reset the value to 0.
        setProgress(0);
        instance.progressBar.setEnabled(true);
    }

    /**
     * Hide the progress bar
     */
    public static void hideProgressBar() {
        setProgress(0);
        instance.progressBar.setEnabled(false);
    }

    public static void setProgress(int value) {
        // With the JProgressBar default range of 0 to 100, a value such as 50 fills half the bar.
        instance.progressBar.setValue(value);
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        statusPanel = new javax.swing.JPanel();
        statusBar = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        jScrollPane1 = new javax.swing.JScrollPane();
        overviewVisualizer = new evvinor.widgets.OverviewPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        openLogDirMenuItem = new javax.swing.JMenuItem();
        openSessionMenuItem = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        exitMenuItem = new javax.swing.JMenuItem();
        viewMenu = new javax.swing.JMenu();
        combineLogsCheckBox = new javax.swing.JCheckBoxMenuItem();
        filtersMenu = new javax.swing.JMenu();
        useCachingCheckBox = new javax.swing.JCheckBoxMenuItem();
        tagsMenu = new javax.swing.JMenu();
        tagServerConnectButton = new javax.swing.JMenuItem();
        helpMenu = new javax.swing.JMenu();
        aboutMenuItem = new javax.swing.JMenuItem();

        // Closing this window ends the JVM, including every EvviNor window. The Exit menu item
        // instead disposes each window.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Session Loader");

        // Stacks a dark one-pixel top line over a white one, so the status area gets an etched
        // divider above it.
        statusPanel.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, SystemColor.controlDkShadow), javax.swing.BorderFactory.createMatteBorder(1, 0, 0, 0, new java.awt.Color(255, 255, 255))));
        statusPanel.setLayout(new java.awt.BorderLayout());

        statusBar.setText("Ready");
        statusBar.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 4, 2, 2));
        statusPanel.add(statusBar, java.awt.BorderLayout.WEST);

        progressBar.setEnabled(false);
        statusPanel.add(progressBar, java.awt.BorderLayout.EAST);

        getContentPane().add(statusPanel, java.awt.BorderLayout.SOUTH);

        jScrollPane1.setBackground(new java.awt.Color(255, 255, 255));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(500, 500));

        overviewVisualizer.setBackground(new java.awt.Color(255, 255, 255));
        // Stacks the panel's children vertically inside the scroll pane.
        overviewVisualizer.setLayout(new javax.swing.BoxLayout(overviewVisualizer, javax.swing.BoxLayout.Y_AXIS));
        jScrollPane1.setViewportView(overviewVisualizer);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        fileMenu.setText("File");

        openLogDirMenuItem.setText("Open Log Directory (may take a long time)");
        openLogDirMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openLogDirMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(openLogDirMenuItem);

        openSessionMenuItem.setText("Open Session (a single .log file or night)");
        openSessionMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openSessionMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(openSessionMenuItem);
        fileMenu.add(jSeparator1);

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        jMenuBar1.add(fileMenu);

        viewMenu.setText("View");

        // This checked state is temporary. The constructor replaces it with the stored setting
        // right after initComponents returns, and the same happens to the caching box.
        combineLogsCheckBox.setSelected(true);
        combineLogsCheckBox.setText("Combine logs for a single night");
        combineLogsCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                combineLogsCheckBoxActionPerformed(evt);
            }
        });
        viewMenu.add(combineLogsCheckBox);

        // Left empty here. The constructor adds one checkbox per overview filter to this menu.
        filtersMenu.setText("Display");
        viewMenu.add(filtersMenu);

        useCachingCheckBox.setSelected(true);
        useCachingCheckBox.setText("Use Caching");
        useCachingCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                useCachingCheckBoxActionPerformed(evt);
            }
        });
        viewMenu.add(useCachingCheckBox);

        jMenuBar1.add(viewMenu);

        tagsMenu.setText("Tags");

        tagServerConnectButton.setText("Connect to a tag server");
        tagServerConnectButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tagServerConnectButtonActionPerformed(evt);
            }
        });
        tagsMenu.add(tagServerConnectButton);

        jMenuBar1.add(tagsMenu);

        helpMenu.setText("Help");

        aboutMenuItem.setText("About");
        aboutMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aboutMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(aboutMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        // Sizes the frame from the scroll pane's preferred size of 500 by 500 plus the menu bar
        // and status panel.
        pack();
    }

    private void openLogDirMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // A null default folder, as on a first run, makes JFileChooser open in the user's default
        // directory.
        JFileChooser chooser = new JFileChooser(getDefaultFolder());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            // Remembers the chosen directory itself, so the next chooser starts there. A cancel
            // still stores the folder that was being browsed.
            setDefaultFolder(chooser.getSelectedFile().getAbsolutePath());
            File fileToOpen = chooser.getSelectedFile();
            GlobalLog log = new GlobalLog(fileToOpen.getName());
            log.setGlobalVis(this);
            // A failed read leaves the current log and the overview as they were, and only shows
            // the log's error message.
            if(!log.readFromFile(fileToOpen, isCombineLogs())) {
                JOptionPane.showMessageDialog(this, log.getErrorMessage(),"Error",JOptionPane.ERROR_MESSAGE);
            } else {
                // Copies the tag server and tag set from the log being replaced, so an existing
                // connection survives opening a new directory. With no server connected, the new
                // log starts without one.
                SelroTo tagServer = getGlobalLog().getTagServer();
                if(tagServer != null) {
                    log.setTagServer(tagServer);
                    log.setTagSet(getGlobalLog().getTagSet());
                }
                setCurrentLog(log);
                overviewVisualizer.sessionsChanged();
            }
        } else {
            setDefaultFolder(chooser.getCurrentDirectory().getAbsolutePath());
        }
    }

    private void openSessionMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser(getDefaultFolder());
        int returnVal = chooser.showOpenDialog(this);
        // Stored before the result check, so even a cancelled dialog remembers the folder that was
        // browsed.
        setDefaultFolder(chooser.getCurrentDirectory().getAbsolutePath());
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File fileToOpen = chooser.getSelectedFile();
            // The session is tied to whichever log is current, and stays tied to it if a directory
            // opened later replaces that log.
            Session session = new Session(getGlobalLog());
            if(isCombineLogs()) {
                // In combine mode, the chosen file only marks the directory. Every regular file
                // beside it is read, including files that may not be logs.
                File[] siblings = fileToOpen.getParentFile().listFiles();
                // listFiles returns null when the parent can't be listed, for example on an I/O
                // error. In that case no session is read.
                if(siblings == null) {
                    JOptionPane.showMessageDialog(this, "Error reading directory: " + fileToOpen.getParent(),"Error",JOptionPane.ERROR_MESSAGE);
                    return;
                }
                ArrayList<File> toCombine = new ArrayList<File>();
                for(int i = 0; i < siblings.length; i++) {
                    if(siblings[i].isFile()) {
                        toCombine.add(siblings[i]);
                    }
                }
                // Sorts by plain String.compareTo, which is case-sensitive and compares character
                // by character. For example, "10.log" sorts before "2.log", because '1' is less
                // than '2'.
                Collections.sort(toCombine,new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                // A window opens only when every step succeeds. On failure, the session's error
                // message is shown and the session is discarded.
                if(!session.readFromFiles(toCombine)) {
                    JOptionPane.showMessageDialog(this, session.getErrorMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                } else {
                    createNewEvviNor(session);
                }
            } else {
                if(!session.readFromFile(fileToOpen)) {
                    JOptionPane.showMessageDialog(this, session.getErrorMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                } else {
                    createNewEvviNor(session);
                }
            }
        }
    }

    private void combineLogsCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        setCombineLogs(combineLogsCheckBox.isSelected());
    }

    /**
     * Returns what GlobalLog.downloadTags reports, but refreshes every window and the overview
     * whatever that result is. The timer below stops itself when this returns false.
     */
    private boolean downloadTags() {
        boolean success = false;
        if(getGlobalLog().downloadTags()) {
            success = true;
        }
        // Uses an index loop over evviNorWindows. A window that is hidden meanwhile is only
        // removed later, when its queued hidden event arrives.
        for(int i = 0; i < evviNorWindows.size(); i++) {
            EvviNor vis = evviNorWindows.get(i);
            vis.refreshAllTags();
        }
        overviewVisualizer.recalculate();
        return success;
    }
    /**
     * Redraws tags in every open window and the overview without downloading anything.
     */
    public void refreshTagVisualizers() {
        for(int i = 0; i < evviNorWindows.size(); i++) {
            EvviNor vis = evviNorWindows.get(i);
            vis.refreshTagsInVisualizer();
        }
        overviewVisualizer.recalculate();
    }
    private void tagServerConnectButtonActionPerformed(java.awt.event.ActionEvent evt) {
        TagServerConnectionDialog dialog = new TagServerConnectionDialog(this,true);
        dialog.setServer(getDefaultTagServer());
        dialog.setUser(getDefaultTagUser());
        dialog.setVisible(true);
        if(dialog.getResponse()) {
            String server = dialog.getServer();
            String user = dialog.getUser();
            // Surrounding spaces are removed before the checks, so a username made only of spaces
            // counts as empty.
            server = server.trim();
            user = user.trim();
            if(user.length() == 0) {
                JOptionPane.showMessageDialog(this, "Username cannot be empty","Error",JOptionPane.ERROR_MESSAGE);
            } else {
                try{
                    // Parsing into a URI checks only the syntax of the server text. The parsed
                    // value is discarded, and nothing is contacted at this step.
                    new URI(server);
                    // The server and user are saved as defaults before the connection is made, so
                    // the dialog shows them next time even if later downloads fail.
                    setDefaultTagServer(server);
                    setDefaultTagUser(user);
                    SelroTo tagServer = new SelroTo(server,user);
                    // The server is set on the current log only. openLogDirMenuItemActionPerformed
                    // carries it over to any log opened later.
                    getGlobalLog().setTagServer(tagServer);
                    downloadTags();
                    if(syncTimer != null && syncTimer.isRunning()) {
                        syncTimer.stop();
                    }
                    // A javax.swing.Timer fires on the event thread every 20000 ms, which is 20
                    // seconds, so each download and the window refreshes run there. The first
                    // failed download stops it until the next successful connection.
                    syncTimer = new Timer(20000,new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            if(!downloadTags()) {
                                syncTimer.stop();
                            }
                        }
                    });
                    syncTimer.start();
                }catch(URISyntaxException ex){
                    // An unparsable server string stops everything: no default is saved, no server
                    // is set, and no timer starts.
                    JOptionPane.showMessageDialog(this, "Invalid URL","Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    private void useCachingCheckBoxActionPerformed(java.awt.event.ActionEvent evt) {
        setUseCaching(useCachingCheckBox.isSelected());
    }

    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Hiding a window queues a component-hidden event that removes it from evviNorWindows. The
        // event isn't delivered during this loop, so the indices stay valid.
        for(int i = 0; i < evviNorWindows.size(); i++) {
            evviNorWindows.get(i).setVisible(false);
            evviNorWindows.get(i).dispose();
        }
        setVisible(false);
        dispose();
    }

    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        String version = "1.21";
        JOptionPane.showMessageDialog(this, "EvviNor version "+version, "About EvviNor",JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Settings must be loaded before the window is built, because the constructor reads
     * combineLogs, useCaching and the filter states to set up its menus.
     */
    public static void main(String[] args) {
    /*
     * If Nimbus is not available, stay with the default look and feel.
     */
    try {
        for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
            if ("Nimbus".equals(info.getName())) {
                javax.swing.UIManager.setLookAndFeel(info.getClassName());
                break;
            }
        }
    } catch (ClassNotFoundException ex) {
        java.util.logging.Logger.getLogger(GlobalVis.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (InstantiationException ex) {
        java.util.logging.Logger.getLogger(GlobalVis.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (IllegalAccessException ex) {
        java.util.logging.Logger.getLogger(GlobalVis.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (javax.swing.UnsupportedLookAndFeelException ex) {
        java.util.logging.Logger.getLogger(GlobalVis.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    }

        // Prints the JVM's memory limits in whole megabytes. Integer division truncates, so
        // 268435456 bytes prints as 256MB, and anything under 1048576 bytes prints as 0MB.
        long maxMemoryBytes = Runtime.getRuntime().maxMemory();
        long totalMemoryBytes = Runtime.getRuntime().totalMemory();
        long freeMemoryBytes = Runtime.getRuntime().freeMemory();
        long megaBytes = 1024*1024;
        System.out.println("Total Memory: " + totalMemoryBytes/megaBytes + "MB");
        System.out.println("Free Memory: " + freeMemoryBytes/megaBytes + "MB");
        System.out.println("Max Memory: " + maxMemoryBytes/megaBytes + "MB");

        preferences = Preferences.userNodeForPackage(GlobalVis.class);
        defaultFolder = preferences.get("defaultFolder",null);
        spaceOut = preferences.getBoolean("spaceOut", false);
        combineLogs = preferences.getBoolean("combineLogs", true);
        defaultTagServer = preferences.get("defaultTagServer",null);
        defaultTagUser = preferences.get("defaultTagUser",null);
        useCaching = preferences.getBoolean("useCaching",false);
        showOthers = preferences.getBoolean("showOthers", true);
        // Without a stored value, the mode falls back to EvviNor.PRESENCE_BARS_COMPACT.
        presenceBarMode = preferences.getInt("presenceBarMode", EvviNor.PRESENCE_BARS_COMPACT);
        groupTags = preferences.getBoolean("groupTags", true);
        useKeyTagging = preferences.getBoolean("useKeyTagging", false);
        // Copies every stored filter flag into the cache. If the keys can't be read, the cache
        // stays empty, and getFilterEnabled then treats every filter as enabled.
        Preferences filterPrefs = preferences.node("filters");
        try{
            String[] filterKeys = filterPrefs.keys();
            for(int i = 0; i < filterKeys.length; i++) {
                filtersEnabled.put(filterKeys[i], filterPrefs.getBoolean(filterKeys[i],true));
            }
        } catch (BackingStoreException ex) {}
        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The frame is created and shown on the event thread, as Swing needs. Its
                // constructor also sets the static instance field.
                new GlobalVis().setVisible(true);
            }
        });
    }

    /**
     * Sets this window as the EvviNor's owner and adds it to the refresh list.
     */
    private void registerEvviNor(final EvviNor evviNor) {
        evviNor.setGlobalVis(this);
        evviNorWindows.add(evviNor);
        evviNor.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                evviNorWindows.remove(evviNor);
            }
        });
    }
    /**
     * Create and show a EvviNor window for the given session
     * @param session the session to display
     */
    public void createNewEvviNor(Session session) {
        EvviNor evviNor = new EvviNor();
        // Registration comes before the session is set and the window is shown, so the window
        // already has its GlobalVis and is already in the refresh list at that point.
        registerEvviNor(evviNor);
        evviNor.setCurrentSession(session);
        evviNor.setVisible(true);
    }

    // Variables declaration - do not modify                     
    private javax.swing.JMenuItem aboutMenuItem;
    private javax.swing.JCheckBoxMenuItem combineLogsCheckBox;
    private javax.swing.JMenuItem exitMenuItem;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenu filtersMenu;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JMenuItem openLogDirMenuItem;
    private javax.swing.JMenuItem openSessionMenuItem;
    /**
     * The scrolled panel in the centre of the frame. The constructor gives it this window and
     * builds the Display menu from its filters, and the tag and log actions tell it to
     * recalculate.
     */
    private evvinor.widgets.OverviewPanel overviewVisualizer;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel statusBar;
    private javax.swing.JPanel statusPanel;
    private javax.swing.JMenuItem tagServerConnectButton;
    private javax.swing.JMenu tagsMenu;
    private javax.swing.JCheckBoxMenuItem useCachingCheckBox;
    private javax.swing.JMenu viewMenu;
    // End of variables declaration                   
}
