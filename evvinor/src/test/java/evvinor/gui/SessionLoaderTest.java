/*
 * Drives the Session Loader window end to end: each test starts the program, works its menus, file
 * choosers and dialogs, and reads results from labels, overview rows and painted pixels. Every
 * Swing access goes through edt, and actions that open a modal window go through Gui.opens, which
 * returns while the action is still blocked. The tag tests share one TagServer for the whole run,
 * so they remove the tags they add to leave the server empty for later tests.
 */
package evvinor.gui;

import static evvinor.gui.Gui.button;
import static evvinor.gui.Gui.edt;
import static evvinor.gui.Gui.find;
import static org.junit.Assert.*;

import evvinor.widgets.JStarButton;
import evvinor.widgets.OverviewPanel;
import evvinor.widgets.SessionVisualizer;
import evvinor.widgets.SessionWidget;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.RepaintManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selroto.SelroTo;

public class SessionLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set afresh before each test by a new start of the program.
     */
    GlobalVis loader;

    @Before
    public void startProgram() throws Exception {
        loader = Gui.start();
    }

    /** Picks a file in the chooser that the menu item opens. */
    private void choose(String menuItem, File file) throws Exception {
        // opens returns the chooser dialog while the menu action is still blocked inside it.
        JDialog dialog = Gui.opens(JDialog.class, () -> {
            button(loader, menuItem).doClick();
            return null;
        });
        edt(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            // Approving closes the chooser and lets the blocked menu action go on to read the
            // chosen file.
            chooser.approveSelection();
            return null;
        });
    }

    private File twoNights() throws Exception {
        File root = folder.newFolder("logs");
        // night1 gets the ten NIGHT lines and night2 four lines, so their message counts are 10
        // and 4.
        Gui.writeLog(new File(root, "night1"), "a.log", Gui.NIGHT);
        Gui.writeLog(new File(root, "night2"), "b.log",
                "2017-08-13T20:00:00 UTC -> Starting log.",
                "2017-08-13T20:01:00 UTC -> Got buddy dave from chat room1.",
                "2017-08-13T20:03:00 UTC -> dave in room1: anyone?",
                "2017-08-13T21:00:00 UTC -> End of log.");
        return root;
    }

    /** The texts of the overview's labels in the column with this tooltip, sorted. */
    private String column(String tooltip) throws Exception {
        return edt(() -> {
            TreeSet<String> texts = new TreeSet<>();
            for (JLabel label : find(loader, JLabel.class)) {
                // Hidden labels are skipped, so a switched-off column reads "[]". The TreeSet
                // sorts the texts as strings and drops duplicates.
                if (tooltip.equals(label.getToolTipText()) && label.isVisible()) {
                    texts.add(label.getText());
                }
            }
            return texts.toString();
        });
    }

    /** The overview row of the session that starts on this day ("yy/D"); call on the event thread. */
    private SessionWidget row(String day) {
        for (SessionWidget row : find(loader, SessionWidget.class)) {
            // A row's first child is its date label.
            if (((JLabel) row.getComponent(0)).getText().equals(day)) {
                return row;
            }
        }
        return null;
    }

    /**
     * The laid-out and the asked-for width of the row's tag-count bar. Read it after another
     * event-thread step, so the layout that a change queued has run.
     */
    private String tagCountBar(String day) throws Exception {
        return edt(() -> {
            // Three text labels, then a bar and a label per filter: the tag count is the second.
            Component bar = row(day).getComponent(5);
            // Compares the laid-out width with the requested width, so a stale layout shows as a
            // mismatch.
            return bar.getWidth() + " of " + bar.getPreferredSize().width + " px";
        });
    }

    private String dialogMessage(JDialog dialog) throws Exception {
        return edt(() -> {
            // The dialog is disposed after reading, so no modal dialog stays open for later steps.
            Object message = find(dialog, JOptionPane.class).get(0).getMessage();
            dialog.dispose();
            return message.toString();
        });
    }

    @Test
    public void openingAFolderShowsARowPerSessionThatOpensItsWindow() throws Exception {
        choose("Open Log Directory (may take a long time)", twoNights());
        // Sorted as strings, "10" comes before "4".
        assertEquals("[10, 4]", column("Sum of Message Count"));
        assertEquals("[0]", column("Sum of Tag Count"));
        assertEquals(2, edt(() -> find(loader, SessionWidget.class).size()).intValue());
        // Day of year: August 12 2017 is 212 + 12 = 224, and August 13 is 225.
        assertEquals("[17/224, 17/225]", edt(() -> {
            TreeSet<String> dates = new TreeSet<>();
            for (SessionWidget row : find(loader, SessionWidget.class)) {
                dates.add(((JLabel) row.getComponent(0)).getText());
            }
            return dates.toString();
        }));

        AbstractButton tagColumn = edt(() -> button(loader, "Sum of Tag Count"));
        edt(() -> {
            // The first click hides the column and stores false under its name in the filters
            // preference node; the second click shows it again.
            tagColumn.doClick();
            return null;
        });
        assertEquals("[]", column("Sum of Tag Count"));
        assertFalse(Preferences.userNodeForPackage(GlobalVis.class).node("filters").getBoolean("Sum of Tag Count", true));
        edt(() -> {
            tagColumn.doClick();
            return null;
        });
        assertEquals("[0]", column("Sum of Tag Count"));

        EvviNor window = Gui.opens(EvviNor.class, () -> {
            SessionWidget row = find(loader, SessionWidget.class).get(0);
            // A double click (click count 2) on a row opens an EvviNor window for that row's
            // session.
            row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
            return null;
        });
        assertSame(loader.getGlobalLog().getSession(0), window.getCurrentSession());
        edt(() -> {
            window.dispose();
            return null;
        });
    }

    @Test
    public void cachingAndCombiningAreKeptInThePreferences() throws Exception {
        // The targets are the opposites of the current values, so the clicks are sure to change
        // both settings.
        boolean caching = !GlobalVis.useCaching();
        boolean combine = !GlobalVis.isCombineLogs();
        edt(() -> {
            button(loader, "Use Caching").doClick();
            button(loader, "Combine logs for a single night").doClick();
            return null;
        });
        // The static flags are put back before restarting, so the new start has to take the values
        // from the preferences.
        GlobalVis.useCaching = !caching;
        GlobalVis.combineLogs = !combine;
        GlobalVis next = Gui.start();
        assertEquals(caching, GlobalVis.useCaching());
        assertEquals(combine, GlobalVis.isCombineLogs());
        assertEquals(combine, edt(() -> button(next, "Combine logs for a single night").isSelected()));
    }

    @Test
    public void openSessionCombinesTheFolderInNameOrder() throws Exception {
        // With combining on, choosing one file reads every log in its folder in name order, so
        // b.log follows a.log although it was written first.
        GlobalVis.setCombineLogs(true);
        File night = folder.newFolder("night");
        Gui.writeLog(night, "b.log", "2017-08-12T14:00:00 UTC -> bob in room1: later");
        File first = Gui.writeLog(night, "a.log", Gui.NIGHT);
        choose("Open Session (a single .log file or night)", first);
        EvviNor window = edt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof EvviNor && w.isShowing()) {
                    return (EvviNor) w;
                }
            }
            return null;
        });
        // 10 messages from a.log plus 1 from b.log; index 10 is b.log's message.
        assertEquals(11, window.getCurrentSession().getMessageCount());
        assertEquals("later", window.getCurrentSession().getMessage(10).getMessage());
        edt(() -> {
            window.dispose();
            return null;
        });
    }

    /** Fills in the dialog of Tags > Connect to a tag server and returns its OK button. */
    private AbstractButton connect(String server, String user) throws Exception {
        JDialog dialog = Gui.opens(TagServerConnectionDialog.class, () -> {
            button(loader, "Connect to a tag server").doClick();
            return null;
        });
        return edt(() -> {
            // The first text field is the server URL and the second the username.
            find(dialog, JTextField.class).get(0).setText(server);
            find(dialog, JTextField.class).get(1).setText(user);
            return button(dialog, "OK");
        });
    }

    /** Connects as a user does: fills in the dialog and clicks OK. */
    private void connectAs(String server, String user) throws Exception {
        AbstractButton ok = connect(server, user);
        edt(() -> {
            ok.doClick();
            return null;
        });
    }

    @Test
    public void anEmptyUsernameIsRefused() throws Exception {
        // The username is only spaces, so it counts as empty.
        AbstractButton ok = connect("http://127.0.0.1:1/", "  ");
        assertEquals("Username cannot be empty", dialogMessage(Gui.opens(JDialog.class, () -> {
            ok.doClick();
            return null;
        })));
    }

    @Test
    public void tagsDownloadedFromOtherUsersResizeEveryRowsBar() throws Exception {
        String url = Gui.tagServerUrl();
        SelroTo other = new SelroTo(url, "other");
        // Keys are the message's UTC time and its line in the file.
        String night1 = "2017-08-12T13:05:00.000Z:5";
        String night2 = "2017-08-13T20:03:00.000Z:3";
        assertTrue(other.addTag(night1, "topic"));
        connectAs(url, "tester");
        choose("Open Log Directory (may take a long time)", twoNights());
        // Only night1 has a tag, so the column reads 0 and 1.
        assertEquals("[0, 1]", column("Sum of Tag Count"));
        // With the largest value in the column, night1's bar takes the full 140 px.
        assertEquals("140 of 140 px", tagCountBar("17/224"));

        assertTrue(other.addTag(night2, "topic"));
        assertTrue(other.addTag(night2, "mood>sad"));
        // Connecting again downloads at once, as the 20 s sync does.
        connectAs(url, "tester");
        assertEquals("[1, 2]", column("Sum of Tag Count"));
        // night2 now has 2 tags, so night1's 1 tag fills half the width: 140 / 2 = 70 px.
        assertEquals("70 of 70 px", tagCountBar("17/224"));
        // The shared server is cleaned up so that later tests start from no tags.
        assertTrue(other.removeTag(night1, "topic"));
        assertTrue(other.removeTag(night2, "topic"));
        assertTrue(other.removeTag(night2, "mood>sad"));
    }

    private int redPixels(SessionVisualizer visualizer) {
        BufferedImage image = new BufferedImage(visualizer.getWidth(), visualizer.getHeight(), BufferedImage.TYPE_INT_RGB);
        visualizer.paint(image.getGraphics());
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // Counts pixels of exactly this colour; the test below expects none before tagging
                // and some after.
                count += image.getRGB(x, y) == 0xff963232 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void aTagAddedAndRemovedFromTheStarShowsEverywhereAtOnce() throws Exception {
        String url = Gui.tagServerUrl();
        // Grouping puts "mood>happy" under a "mood >" submenu of the tag menu.
        GlobalVis.setGroupTags(true);
        connectAs(url, "tester");
        choose("Open Log Directory (may take a long time)", twoNights());
        EvviNor window = Gui.opens(EvviNor.class, () -> {
            SessionWidget row = row("17/224");
            row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
            return null;
        });
        SessionVisualizer visualizer = find(window, SessionVisualizer.class).get(0);
        JStarButton star = find(window, JStarButton.class).get(4);
        Icon offIcon = star.getIcon();
        assertEquals(0, edt(() -> redPixels(visualizer)).intValue());

        JDialog input = Gui.opens(JDialog.class, () -> {
            // The first item of the tag menu opens the input dialog. The selection path is cleared
            // so the popup closes before the modal dialog blocks.
            JMenuItem newTag = (JMenuItem) Gui.openTagMenu(star).getComponent(0);
            MenuSelectionManager.defaultManager().clearSelectedPath();
            newTag.doClick();
            return null;
        });
        edt(() -> {
            // The surrounding spaces are expected to be trimmed, as the label check shows.
            find(input, JTextField.class).get(0).setText(" mood>happy ");
            button(input, "OK").doClick();
            return null;
        });
        JLabel tagLabel = edt(() -> {
            for (JLabel label : find(star.getParent(), JLabel.class)) {
                if (label.getText().contains("Tags:")) {
                    return label;
                }
            }
            return null;
        });
        assertEquals("<html>Tags: mood>happy</html>", edt(() -> tagLabel.getText()));
        assertNotSame(offIcon, star.getIcon());
        assertTrue(edt(() -> redPixels(visualizer)) > 0);
        assertEquals("[0, 1]", column("Sum of Tag Count"));
        // night1 is the only tagged session, so its bar takes the full width.
        assertEquals("140 of 140 px", tagCountBar("17/224"));
        // A tag change redraws the whole overview, so no cell keeps the pixels of its old value.
        OverviewPanel overview = find(loader, OverviewPanel.class).get(0);
        assertEquals(new Rectangle(edt(() -> overview.getSize())), edt(() -> {
            loader.refreshTagVisualizers();
            return RepaintManager.currentManager(overview).getDirtyRegion(overview);
        }));

        edt(() -> {
            JMenu group = null;
            for (JMenuItem item : find(Gui.openTagMenu(star), JMenuItem.class)) {
                if (item.getText().equals("mood >")) {
                    group = (JMenu) item;
                }
            }
            JMenuItem happy = (JMenuItem) group.getMenuComponent(0);
            // The item shows the tag's count and is selected because this user carries the tag;
            // clicking it removes the tag.
            assertEquals("happy ( 1 )", happy.getText());
            assertTrue(happy.isSelected());
            MenuSelectionManager.defaultManager().clearSelectedPath();
            happy.doClick();
            return null;
        });
        assertEquals("", edt(() -> tagLabel.getText()));
        assertSame(offIcon, star.getIcon());
        assertEquals(0, edt(() -> redPixels(visualizer)).intValue());
        assertEquals("[0]", column("Sum of Tag Count"));
        // The tag is gone from the server for any user, leaving the shared server empty.
        assertEquals(0, new SelroTo(url, "x").getAllTags().size());
        edt(() -> {
            window.dispose();
            return null;
        });
    }
}
