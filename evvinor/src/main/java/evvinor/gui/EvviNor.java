/*
 * Builds and drives the main window of a chat log viewer: a search bar on top, a split pane with a
 * session overview and a scrolling message list, and a filter and people strip along the bottom.
 * Menu items and radio groups copy display settings into the static settings on GlobalVis, then
 * push them to the message panel or the visualizer. Everything shown depends on the Session passed
 * to setCurrentSession, whose selection model is the one shared notion of "selected" for
 * filtering, copying and search. The inner SearchManager keeps the search results and a cursor
 * into them; editing the search text marks that state stale, and the next navigation runs a fresh
 * search.
 */
package evvinor.gui;

import evvinor.data.ChatMessage;
import evvinor.data.Person;
import evvinor.data.Session;
import evvinor.widgets.ChatMessageWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The window does nothing with a log until setCurrentSession is called; filtering, copying, search
 * navigation and session info all read currentSession.
 */
public class EvviNor extends javax.swing.JFrame {

    /**
     * Null until setCurrentSession gets a session; the filter, restore, copy, search and session
     * info handlers dereference it without a check.
     */
    private Session currentSession;
    /**
     * Kept only for getGlobalVis; every setting in this class is read and written through
     * GlobalVis's static methods, not through this instance.
     */
    private GlobalVis globalVis;
    /**
     * Created in the field initializer, so it already exists when the constructor body runs
     * addBindings and hands it to the visualizer.
     */
    private SearchManager searchManager = new SearchManager();
    /**
     * Each of these values is both the stored presence bar mode and the width passed to
     * messagePanel.setPresenceBarWidth, so changing one changes the other.
     */
    public static final int PRESENCE_BARS_HIDDEN = 0;
    public static final int PRESENCE_BARS_COMPACT = 8;
    public static final int PRESENCE_BARS_NORMAL = 30;
    /**
     * Bound to Ctrl+C in addBindings; it copies the raw text of the selected message range, not
     * widget text.
     */
    private CopyMessagesAction copyMessagesAction = new CopyMessagesAction();

    /** Creates new form EvviNor */
    public EvviNor() {
        
        // Must run first: every later step in the constructor uses components that initComponents
        // creates.
        initComponents();
        
        // Needs initComponents done, since it rebinds keys on searchField and replaces the actions
        // of the arrow buttons.
        addBindings();
        
        // Any edit to the search text makes the stored results stale, so Next or Previous runs
        // doSearch again before moving.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                searchManager.setSearching(false);
            }
            public void removeUpdate(DocumentEvent e) {
                searchManager.setSearching(false);
            }
            public void changedUpdate(DocumentEvent e) {
                searchManager.setSearching(false);
            }            
        });
        
        // The visualizer gets every scroll of the message list, and keeps the scroll pane and
        // search manager so it can show the visible range and search hits.
        messageScrollPane.getVerticalScrollBar().addAdjustmentListener(sessionVisualizer);
        sessionVisualizer.setScrollPane(messageScrollPane);
        sessionVisualizer.setSearchManager(searchManager);

        // Paints the viewport area that the message panel does not cover, such as below the last
        // message.
        messageScrollPane.getViewport().setBackground(Color.white);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        presenceBarButtonGroup = new javax.swing.ButtonGroup();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        searchField = new javax.swing.JTextField();
        prevButton = new javax.swing.JButton();
        nextButton = new javax.swing.JButton();
        jSplitPane2 = new javax.swing.JSplitPane();
        sessionVisualizer = new evvinor.widgets.SessionVisualizer();
        messageScrollPane = new javax.swing.JScrollPane();
        messagePanel = new evvinor.widgets.MessagePanel();
        jPanel1 = new javax.swing.JPanel();
        controlPanel = new javax.swing.JPanel();
        filterButton = new javax.swing.JButton();
        unFilterButton = new javax.swing.JButton();
        peopleList = new javax.swing.JPanel();
        jMenuBar1 = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        sessionStatsMenuItem = new javax.swing.JMenuItem();
        viewMenu = new javax.swing.JMenu();
        spaceOutCheckMenuItem = new javax.swing.JCheckBoxMenuItem();
        showOthersCheckMenuItem = new javax.swing.JCheckBoxMenuItem();
        groupTagsCheckMenuItem = new javax.swing.JCheckBoxMenuItem();
        useKeyTaggingCheckMenuItem = new javax.swing.JCheckBoxMenuItem();
        jMenu1 = new javax.swing.JMenu();
        normalPresenceBars = new javax.swing.JRadioButtonMenuItem();
        compactPresenceBars = new javax.swing.JRadioButtonMenuItem();
        hiddenPresenceBars = new javax.swing.JRadioButtonMenuItem();
        helpMenu = new javax.swing.JMenu();
        helpMenuItem = new javax.swing.JMenuItem();

        // Closing disposes only this frame, so other frames of the program stay open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("ChatViz");
        setLocationByPlatform(true);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jLabel1.setText("Search");
        jPanel2.add(jLabel1);

        searchField.setColumns(20);
        searchField.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                searchFieldKeyPressed(evt);
            }
        });
        jPanel2.add(searchField);

        // Arrow glyphs for previous and next; addBindings puts them back after installing the
        // search actions, which would otherwise replace the text.
        prevButton.setText("\u25b2");
        jPanel2.add(prevButton);

        nextButton.setText("\u25bc");
        jPanel2.add(nextButton);

        getContentPane().add(jPanel2, BorderLayout.NORTH);

        jSplitPane2.setDividerSize(10);
        // Gives 7% of any extra width to the overview and the rest to messages: widening the split
        // by 100 pixels adds 7 to the left and 93 to the right.
        jSplitPane2.setResizeWeight(0.07);

        sessionVisualizer.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(153, 153, 153)));
        // An explicit preferred size takes precedence over the one the GroupLayout below computes
        // from its gaps.
        sessionVisualizer.setPreferredSize(new java.awt.Dimension(100, 500));

        GroupLayout sessionVisualizerLayout = new GroupLayout(sessionVisualizer);
        sessionVisualizer.setLayout(sessionVisualizerLayout);
        // The layout holds no child components; its single gaps only set minimum zero and let the
        // visualizer stretch in both directions.
        sessionVisualizerLayout.setHorizontalGroup(
            sessionVisualizerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 36, Short.MAX_VALUE)
        );
        sessionVisualizerLayout.setVerticalGroup(
            sessionVisualizerLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 317, Short.MAX_VALUE)
        );

        jSplitPane2.setLeftComponent(sessionVisualizer);

        messageScrollPane.setPreferredSize(new java.awt.Dimension(500, 500));

        // Stacks message widgets top to bottom; search navigation and refreshAllTags rely on child
        // order matching the order of messages in the window.
        messagePanel.setLayout(new javax.swing.BoxLayout(messagePanel, javax.swing.BoxLayout.Y_AXIS));
        messageScrollPane.setViewportView(messagePanel);

        jSplitPane2.setRightComponent(messageScrollPane);

        getContentPane().add(jSplitPane2, BorderLayout.CENTER);

        jPanel1.setLayout(new GridBagLayout());

        controlPanel.setPreferredSize(new java.awt.Dimension(100, 100));
        controlPanel.setLayout(new GridBagLayout());

        filterButton.setText("Filter");
        filterButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                filterButtonActionPerformed(evt);
            }
        });

        // Filter sits in the first cell; with weighty 0.5 on both buttons they split the panel
        // height evenly and fill their cells.
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 0.5;
        c.insets = new Insets(2,2,2,2);
        controlPanel.add(filterButton, c);

        unFilterButton.setText("Restore");
        unFilterButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                unFilterButtonActionPerformed(evt);
            }
        });
        // Restore goes directly below Filter in the same column.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 0.5;
        c.insets = new Insets(2,2,2,2);
        controlPanel.add(unFilterButton, c);

        // No weightx here, so the control panel keeps its preferred width and the people list
        // takes all spare width.
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        jPanel1.add(controlPanel, c);

        peopleList.setPreferredSize(new java.awt.Dimension(500, 100));
        peopleList.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // Fills the rest of the bottom strip; setupPeopleList fills it with one swatch and name
        // per person.
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        jPanel1.add(peopleList, c);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        fileMenu.setText("Session");

        sessionStatsMenuItem.setText("Session Info");
        sessionStatsMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sessionStatsMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(sessionStatsMenuItem);

        jMenuBar1.add(fileMenu);

        viewMenu.setText("View");

        // These defaults only hold until setGlobalVis copies the current GlobalVis values onto the
        // menu items.
        spaceOutCheckMenuItem.setSelected(true);
        spaceOutCheckMenuItem.setText("Space Out Messages");
        spaceOutCheckMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                spaceOutCheckMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(spaceOutCheckMenuItem);

        showOthersCheckMenuItem.setSelected(true);
        showOthersCheckMenuItem.setText("Show Others' Tags");
        showOthersCheckMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showOthersCheckMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(showOthersCheckMenuItem);

        groupTagsCheckMenuItem.setSelected(true);
        groupTagsCheckMenuItem.setText("Group Tags");
        groupTagsCheckMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                groupTagsCheckMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(groupTagsCheckMenuItem);

        useKeyTaggingCheckMenuItem.setSelected(true);
        useKeyTaggingCheckMenuItem.setText("Tag Using Keys");
        useKeyTaggingCheckMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                useKeyTaggingCheckMenuItemActionPerformed(evt);
            }
        });
        viewMenu.add(useKeyTaggingCheckMenuItem);

        jMenu1.setText("Presence Bars");

        // The button group keeps exactly one presence bar option selected;
        // presenceBarSelectionChanged reads which.
        presenceBarButtonGroup.add(normalPresenceBars);
        normalPresenceBars.setSelected(true);
        normalPresenceBars.setText("Normal");
        normalPresenceBars.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                presenceBarSelectionChanged(evt);
            }
        });
        jMenu1.add(normalPresenceBars);

        presenceBarButtonGroup.add(compactPresenceBars);
        compactPresenceBars.setText("Compact");
        compactPresenceBars.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                presenceBarSelectionChanged(evt);
            }
        });
        jMenu1.add(compactPresenceBars);

        presenceBarButtonGroup.add(hiddenPresenceBars);
        hiddenPresenceBars.setText("Hidden");
        hiddenPresenceBars.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                presenceBarSelectionChanged(evt);
            }
        });
        jMenu1.add(hiddenPresenceBars);

        viewMenu.add(jMenu1);

        jMenuBar1.add(viewMenu);

        helpMenu.setText("Help");

        helpMenuItem.setText("Instructions");
        helpMenuItem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                helpMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(helpMenuItem);

        jMenuBar1.add(helpMenu);

        setJMenuBar(jMenuBar1);

        // Sizes the frame from the preferred sizes set above, about 100 plus 500 pixels wide for
        // the split and 500 high.
        pack();
    }

    private void helpMenuItemActionPerformed(ActionEvent evt) {
        // JOptionPane renders a string starting with <html> as HTML, so the tags give the numbered
        // and nested lists.
        String helpMessage =
            "<html>"
            +"<p>Open a chat log file in EvviNor to read it more easily:</p>"
            + "<ol>"
            + "<li>Messages are spaced out in time, making conversations easier to understand.</li>"
            + "<li>People in the chat room is tracked using colored bars.</li>"
            + "<li>You can select and copy lines from the log just like from the original file</li>"
            + "<li>There is an overview of the chat log on the left of the screen, showing:<ol>"
            + "<li>The frequency of messages over time</li>"
            + "<li>Who is in the chat room</li>"
            + "<li>Who is saying stuff over time</li>"
            + "</ol>"
            + "<li>Lastly, under \"Session Info\" there is a useful key of who's who.</li>"
            + "</ol>";
        JOptionPane.showMessageDialog(this, helpMessage, "Instructions", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * The key of who's who: a swatch in each person's colour, the name and the message count, for
     * the same people that setupPeopleList shows.
     */
    private void sessionStatsMenuItemActionPerformed(ActionEvent evt) {
        // Both lists come from the session; a participant is listed only if the visible list also
        // holds an equal Person.
        ArrayList<Person> visiblePeople = currentSession.getVisiblePeople();
        ArrayList<Person> people = currentSession.getParticipants();
        String infoMessage = "<html><table>";
        for (int i = 0; i < people.size(); i++) {
            Person person = people.get(i);
            if (visiblePeople.contains(person)) {
                // getRGB packs alpha into the top byte; masking keeps the colour and %06x pads to
                // six hex digits, so Color(0, 128, 255) gives 0xff0080ff, then 0x0080ff, then
                // "#0080ff".
                String color = String.format("#%06x", person.getColor().getRGB() & 0xffffff);
                infoMessage += "<tr><td bgcolor=\"" + color + "\">&nbsp;&nbsp;&nbsp;</td>"
                    + "<td>" + person.getName() + "</td>"
                    + "<td>" + person.getMessageCount() + " messages</td></tr>";
            }
        }
        infoMessage += "</table>";
        JOptionPane.showMessageDialog(this, infoMessage, "Session Info", JOptionPane.INFORMATION_MESSAGE);
    }

    private void spaceOutCheckMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Acts only when the menu state differs from the stored setting, so a click that changes
        // nothing does not reset the panel.
        if (spaceOutCheckMenuItem.isSelected() != GlobalVis.isSpaceOut()) {
            GlobalVis.setSpaceOut(spaceOutCheckMenuItem.isSelected());
            messagePanel.setSpaceOut(spaceOutCheckMenuItem.isSelected());
        }
    }

    private void filterButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The window becomes the span from the lowest to the highest selected row, including
        // unselected rows between: rows 3 and 7 selected gives a window of 3 to 7.
        ListSelectionModel selection = getCurrentSession().getSelectionModel();
        int first = selection.getMinSelectionIndex();
        int last = selection.getMaxSelectionIndex();
        // Selection is cleared before the window changes, and after the two indices are read.
        selection.clearSelection();
        getCurrentSession().setWindow(first, last);
        messagePanel.refreshMessages();
        messagePanel.revalidate();
        // Rebuilds histogram, tags and any active search for the new window.
        refreshWindowInVisualizer();
    }

    private void unFilterButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Restoring sets the window to the whole session, index 0 through message count minus one.
        getCurrentSession().setWindow(0, getCurrentSession().getMessageCount()-1);
        messagePanel.refreshMessages();
        messagePanel.revalidate();        
        refreshWindowInVisualizer();
    }

    private void showOthersCheckMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
        // Hiding or showing others' tags changes both the message widgets and the tag marks drawn
        // by the visualizer, so both are refreshed.
        if (showOthersCheckMenuItem.isSelected() != GlobalVis.isShowOthers()) {
            GlobalVis.setShowOthers(showOthersCheckMenuItem.isSelected());
            messagePanel.setShowOthers(showOthersCheckMenuItem.isSelected());
            sessionVisualizer.updateTags();
            sessionVisualizer.repaint();
        }
    }

    private void searchFieldKeyPressed(java.awt.event.KeyEvent evt) {
    }

    private void presenceBarSelectionChanged(ActionEvent evt) {
        // Each branch applies a mode only when its radio item is selected and differs from the
        // stored mode, so re-choosing the current option does nothing.
        if (compactPresenceBars.isSelected() && GlobalVis.getPresenceBarMode() != PRESENCE_BARS_COMPACT) {
            GlobalVis.setPresenceBarMode(PRESENCE_BARS_COMPACT);
            messagePanel.setPresenceBarWidth(PRESENCE_BARS_COMPACT);
        } else if (hiddenPresenceBars.isSelected() && GlobalVis.getPresenceBarMode() != PRESENCE_BARS_HIDDEN) {
            GlobalVis.setPresenceBarMode(PRESENCE_BARS_HIDDEN);
            messagePanel.setPresenceBarWidth(PRESENCE_BARS_HIDDEN);
        } else if (normalPresenceBars.isSelected() && GlobalVis.getPresenceBarMode() != PRESENCE_BARS_NORMAL) {
            GlobalVis.setPresenceBarMode(PRESENCE_BARS_NORMAL);
            messagePanel.setPresenceBarWidth(PRESENCE_BARS_NORMAL);
        }
    }

    private void groupTagsCheckMenuItemActionPerformed(ActionEvent evt) {
        // Only the stored setting changes; nothing is redrawn here.
        if (groupTagsCheckMenuItem.isSelected() != GlobalVis.isGroupTags()) {
            GlobalVis.setGroupTags(groupTagsCheckMenuItem.isSelected());
        }
    }

    private void useKeyTaggingCheckMenuItemActionPerformed(ActionEvent evt) {
        // Only the stored setting changes; the message widgets or the visualizer are not told
        // here.
        if (useKeyTaggingCheckMenuItem.isSelected() != GlobalVis.isUseKeyTagging()) {
            GlobalVis.setUseKeyTagging(useKeyTaggingCheckMenuItem.isSelected());
        }
    }


    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Picks Nimbus if the runtime has it installed; if none matches, the default look and feel
        // stays.
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Any failure to set the look and feel is logged and start-up continues with the
            // default one.
            java.util.logging.Logger.getLogger(EvviNor.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(EvviNor.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(EvviNor.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(EvviNor.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Runs on the event dispatch thread, as Swing components must be built and shown
            // there; the frame starts without a session.
            public void run() {
                new EvviNor().setVisible(true);                
            }
        });
    }
    /**
     * Two-digit year, a slash, then the day of the year with no padding, used for the window
     * title.
     */
    static DateTimeFormatter pathFormat = DateTimeFormat.forPattern("yy/D");
    
    /**
     * Sets the session for message panel, visualizer and people list together, since they all read
     * the same session.
     */
    public void setCurrentSession(Session session) {
        currentSession = session;
        if (session != null) {
            messagePanel.setSession(currentSession);    
            sessionVisualizer.setSession(session);
            setupPeopleList();
            setTitle("Session: " + pathFormat.print(session.getStartTime()));
        } else {
            // With no session only the message widgets are removed; the visualizer, people list
            // and title keep what the previous session put there.
            messagePanel.removeAll();
        }
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    public GlobalVis getGlobalVis() {
        return globalVis;
    }

    /**
     * Copies GlobalVis settings onto the menu items; setSelected fires no action events, so the
     * handlers above do not run and nothing is reapplied to the panels.
     */
    public void setGlobalVis(GlobalVis vis) {
        globalVis = vis;
        spaceOutCheckMenuItem.setSelected(GlobalVis.isSpaceOut());
        showOthersCheckMenuItem.setSelected(GlobalVis.isShowOthers());
        groupTagsCheckMenuItem.setSelected(GlobalVis.isGroupTags());
        useKeyTaggingCheckMenuItem.setSelected(GlobalVis.isUseKeyTagging());
        
        int presenceBarMode = GlobalVis.getPresenceBarMode();
        if (presenceBarMode == PRESENCE_BARS_COMPACT) {
            compactPresenceBars.setSelected(true);
        } else if (presenceBarMode == PRESENCE_BARS_HIDDEN) {
            hiddenPresenceBars.setSelected(true);
        } else { // default to normal
            // Any mode other than compact or hidden selects Normal.
            normalPresenceBars.setSelected(true);
        }
    }

    /**
     * Each message widget redraws its own tags, then the visualizer rebuilds and repaints its tag
     * marks.
     */
    public void refreshAllTags() {
        int numChildren = messagePanel.getComponentCount();
        for (int i = 0; i < numChildren; i++) {
            // Relies on every child of messagePanel being a ChatMessageWidget; any other component
            // would throw ClassCastException here.
            ChatMessageWidget child = (ChatMessageWidget)messagePanel.getComponent(i);
            child.refreshTagDisplay();
        }
        refreshTagsInVisualizer();
    }
    
    /**
     * Search hits and histogram bins belong to the session window, so both are rebuilt when the
     * window changes.
     */
    private void refreshWindowInVisualizer() {
        // Rerunning the search resets the result cursor to the first hit at or after the
        // selection.
        if (isSearching()) {
            searchManager.doSearch();
        }
        sessionVisualizer.computeMessageFrequencies();
        refreshTagsInVisualizer();
    }

    /**
     * updateTags must come before repaint so the repaint draws the new tag marks.
     */
    public void refreshTagsInVisualizer() {
        sessionVisualizer.updateTags();
        sessionVisualizer.repaint();
    }

    /**
     * This adds one swatch and name per participant who is also in the visible list, in
     * participant order. Entries of an earlier session are removed first.
     */
    private void setupPeopleList() {
        // Without this, entries from an earlier session would stay beside the new ones.
        peopleList.removeAll();
        ArrayList<Person> visiblePeople = currentSession.getVisiblePeople();
        ArrayList<Person> people = currentSession.getParticipants();
        for (int i = 0; i < people.size(); i++) {
            Person person = people.get(i);
            if (visiblePeople.contains(person)) {
                JPanel panel = new JPanel();
                JLabel colorSwatch = new JLabel();
                JLabel nameLabel = new JLabel();
                panel.setOpaque(false);
                panel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
                colorSwatch.setBackground(person.getColor());
                colorSwatch.setOpaque(true);
                colorSwatch.setPreferredSize(new Dimension(15, 15));
                // The border has the swatch colour too, so the swatch shows as a solid 15 by 15
                // pixel square.
                colorSwatch.setBorder(BorderFactory.createMatteBorder(2, 2, 2, 2, person.getColor()));
                panel.add(colorSwatch);
                nameLabel.setText(person.getName());
                panel.add(nameLabel);

                peopleList.add(panel);
            }
        }
        // Children were added after layout, so revalidate lays them out again and repaint clears
        // removed entries.
        peopleList.revalidate();
        peopleList.repaint();
    }

    private boolean isSearching() {
        return searchManager.isSearching();
    }

    public ArrayList<ChatMessage> getSearchResults() {
        return searchManager.getSearchResults();
    }

    /**
     * Ctrl+F and Ctrl+C go on the root pane so they work wherever focus is in the window; Enter,
     * Shift+Enter and Escape work only while the search field has focus.
     */
    protected void addBindings() {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT bindings are checked after the focused component's
        // own bindings, so a focused text field that binds Ctrl+C handles it first.
        InputMap globalInputs = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap globalActions = getRootPane().getActionMap();
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK);
        globalInputs.put(key, "SearchAction");
        globalActions.put("SearchAction", searchManager.searchAction);

        key = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        globalInputs.put(key, "CopyMessages");
        globalActions.put("CopyMessages", copyMessagesAction);
        
        // The field's default input map applies only while it has focus; the new keys replace any
        // bindings it had for them.
        InputMap searchFieldInputs = searchField.getInputMap();
        ActionMap searchFieldActions = searchField.getActionMap();

        key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        searchFieldInputs.put(key, "NextAction");
        searchFieldActions.put("NextAction", searchManager.nextResultAction);

        key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
        searchFieldInputs.put(key, "PrevAction");
        searchFieldActions.put("PrevAction", searchManager.prevResultAction);
        
        key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        searchFieldInputs.put(key, "ClearAction");
        searchFieldActions.put("ClearAction", searchManager.clearSearchAction);

        // setAction takes the button text from the action's name, so the arrow glyph is saved and
        // set again afterwards.
        String label;
        label = nextButton.getText();
        nextButton.setAction(searchManager.nextResultAction);
        nextButton.setText(label);

        label = prevButton.getText();
        prevButton.setAction(searchManager.prevResultAction);
        prevButton.setText(label);
    }

    /**
     * Copies the raw text of every message from the lowest to the highest selected session index,
     * one per line, to the system clipboard.
     */
    class CopyMessagesAction extends AbstractAction {

        /**
         * Fetched once when the action is built, which happens with the frame.
         */
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        /**
         * "%n" gives the platform line separator, so copied lines end the way local text does.
         */
        final String newLine = String.format("%n");
        public void actionPerformed(ActionEvent e) {
            int minSelectionIndex = currentSession.getSelectionModel().getMinSelectionIndex();
            int maxSelectionIndex = currentSession.getSelectionModel().getMaxSelectionIndex();
            // Both indices are -1 when nothing is selected; then the clipboard is left unchanged.
            if (minSelectionIndex != -1 && maxSelectionIndex != -1) {
                StringBuilder builder = new StringBuilder();
                // The upper test stops at the session's last message even if the selection runs
                // past it; rows between min and max are copied whether or not they are selected.
                for (int i=minSelectionIndex; i<= maxSelectionIndex && i<currentSession.getMessageCount(); i++) {
                    ChatMessage msg = currentSession.getMessage(i);
                    builder.append(msg.getRawText()).append(newLine);
                }
                StringSelection stringSelection = new StringSelection(builder.toString());
                // The StringSelection is both contents and owner, so this class gets no callback
                // when another program takes the clipboard.
                clipboard.setContents(stringSelection, stringSelection);
            }
        }
    }

    /**
     * Holds search state for the frame: the results from the message panel, a flag saying they
     * match the current text, and a cursor into them that Next and Previous move with wrap-around.
     */
    public class SearchManager {

        /**
         * False after any edit to the search text or a clear; navigation then calls doSearch
         * before moving.
         */
        private boolean searching;
        /**
         * Null before the first search and after a clear; getSearchResults passes that null on.
         */
        private ArrayList<ChatMessage> searchResults;
        /**
         * Position of the last shown result; -1 means before the first one, so Next lands on
         * result 0.
         */
        private int searchIndex = -1;
        /**
         * Ctrl+F only moves focus to the search field; the search runs on Enter or an arrow
         * button.
         */
        Action searchAction = new AbstractAction("Search") {

            public void actionPerformed(ActionEvent e) {
                searchField.requestFocus();
            }
        };
        /**
         * Moves to the next result, selects that message in the session and scrolls its widget
         * into view.
         */
        Action nextResultAction = new AbstractAction("Next Result") {

            public void actionPerformed(ActionEvent e) {
                if (!isSearching()) {
                    doSearch();
                }
                if (searchResults.size() > 0) {

                    // Wraps past the end: with 3 results and the cursor on 2, 2 + 1 >= 3 resets it
                    // to -1 and the increment below gives 0.
                    if (searchIndex + 1 >= searchResults.size()) {
                        // we're at the end, start over.
                        searchIndex = -1;
                    }
                    searchIndex++;
                    ChatMessage message = searchResults.get(searchIndex);
                    int index = message.getIndexInSession();
                    currentSession.getSelectionModel().setSelectionInterval(index, index);

                    // Turns a session index into a child position in the message panel: message 42
                    // in a window starting at 40 is child 2.
                    index -= currentSession.getWindow().getFirstVisibleIndex();
                    
                    // Only the upper bound is checked, so a result before the window's first index
                    // would give a negative position here.
                    if (index < messagePanel.getComponentCount()) {
                        ChatMessageWidget widget = (ChatMessageWidget) messagePanel.getComponent(index);
                        Rectangle msgBounds = widget.getBounds();
                        if (msgBounds != null) {
                            messagePanel.scrollRectToVisible(msgBounds);
                        }
                    }
                }
            }
        };
        /**
         * Same as Next but moves backward, selecting and scrolling to the result before the
         * cursor.
         */
        Action prevResultAction = new AbstractAction("Previous Result") {

            public void actionPerformed(ActionEvent e) {
                // A new search leaves the cursor one before the chosen result, for Next. Moving it
                // onto that result makes this step land on the result before it.
                if (!isSearching()) {
                    doSearch();
                    searchIndex++;
                }
                if (searchResults.size() > 0) {
                    // Wraps before the start: with 3 results and the cursor on 0, it is set to 3
                    // and the decrement gives 2, the last result.
                    if (searchIndex - 1 < 0) {
                        // we're at the start, wrap around to the end.
                        searchIndex = searchResults.size();
                    }
                    searchIndex--;
                    ChatMessage message = searchResults.get(searchIndex);
                    int index = message.getIndexInSession();
                    currentSession.getSelectionModel().setSelectionInterval(index, index);
                    index -= currentSession.getWindow().getFirstVisibleIndex();

                    if (index < messagePanel.getComponentCount()) {
                        ChatMessageWidget widget = (ChatMessageWidget) messagePanel.getComponent(index);
                        Rectangle msgBounds = widget.getBounds();
                        if (msgBounds != null) {
                            messagePanel.scrollRectToVisible(msgBounds);
                        }
                    }
                }
            }
        };
        /**
         * Resets everything search-related: field text, highlights in the panel, stored results
         * and the flag, then repaints the visualizer so hit marks vanish.
         */
        Action clearSearchAction = new AbstractAction("Clear Search") {

            public void actionPerformed(ActionEvent e) {
                // Emptying the text also fires the document listener, which clears the searching
                // flag again.
                searchField.setText(null);
                messagePanel.clearSearch();
                searchResults = null;
                setSearching(false);
                sessionVisualizer.repaint();
            }
        };

        /**
         * Runs the search on the panel, then places the cursor just before the first result at or
         * after the lowest selected message.
         */
        private void doSearch() {
            searchResults = messagePanel.search(searchField.getText());

            // Stays 0 when nothing is selected or no result lies at or after the selection, so
            // Next then starts at the first result.
            int selectedIndex = 0;
            int minSelectionIndex = currentSession.getSelectionModel().getMinSelectionIndex();
            if (minSelectionIndex != -1) {
                for (int i = 0; i < searchResults.size(); i++) {
                    ChatMessage msg = searchResults.get(i);
                    // Results with session indices 5, 12 and 30 and a selection starting at 10
                    // choose result 1, the message at 12; a selection starting at 40 keeps 0, the
                    // message at 5.
                    if (msg.getIndexInSession() >= minSelectionIndex) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            setSearching(true);
            // One before the chosen result, so the following Next moves onto it; with no results
            // this is -1 and both navigation actions skip their work.
            searchIndex = selectedIndex - 1;
            sessionVisualizer.repaint();
        }

        /**
         * Only the document listener and clearSearchAction clear the flag; only doSearch sets it.
         */
        private void setSearching(boolean searching) {
            this.searching = searching;
        }

        /**
         * May return null; the list comes straight from messagePanel.search and is returned as is.
         */
        public ArrayList<ChatMessage> getSearchResults() {
            return searchResults;
        }

        public boolean isSearching() {
            return searching;
        }
    }
    private javax.swing.JCheckBoxMenuItem groupTagsCheckMenuItem;
    private javax.swing.JRadioButtonMenuItem compactPresenceBars;
    private javax.swing.JPanel controlPanel;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JButton filterButton;
    private javax.swing.JMenu helpMenu;
    private javax.swing.JMenuItem helpMenuItem;
    private javax.swing.JRadioButtonMenuItem hiddenPresenceBars;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JSplitPane jSplitPane2;
    /**
     * Its children are placed by the session window: child i shows the message whose session index
     * is the window's first visible index plus i.
     */
    private evvinor.widgets.MessagePanel messagePanel;
    private javax.swing.JScrollPane messageScrollPane;
    private javax.swing.JButton nextButton;
    private javax.swing.JRadioButtonMenuItem normalPresenceBars;
    private javax.swing.JPanel peopleList;
    private javax.swing.ButtonGroup presenceBarButtonGroup;
    private javax.swing.JButton prevButton;
    private javax.swing.JTextField searchField;
    private javax.swing.JMenuItem sessionStatsMenuItem;
    private evvinor.widgets.SessionVisualizer sessionVisualizer;
    private javax.swing.JCheckBoxMenuItem showOthersCheckMenuItem;
    private javax.swing.JCheckBoxMenuItem spaceOutCheckMenuItem;
    private javax.swing.JButton unFilterButton;
    private javax.swing.JCheckBoxMenuItem useKeyTaggingCheckMenuItem;
    private javax.swing.JMenu viewMenu;
}
