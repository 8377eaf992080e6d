/*
 * Drives one EvviNor session window through search, copy, selection, the visualizer, the view
 * menu, filtering and the info dialog. Before each test, a log is read into a fresh Session, one
 * tag is added and a window is opened on it. Most steps run on the event thread and act through
 * key bindings, key listeners, dispatched mouse events and buttons found by their labels. Results
 * are read back from the session's selection model, the window's search results, the row widgets
 * and offscreen paints. The loader is started once for the class, and the preferences test starts
 * it again to check that view settings are read back.
 */
package evvinor.widgets;

import static evvinor.gui.Gui.button;
import static evvinor.gui.Gui.edt;
import static evvinor.gui.Gui.find;
import static org.junit.Assert.*;

import evvinor.data.GlobalLog;
import evvinor.data.Session;
import evvinor.data.TagRegistry;
import evvinor.gui.EvviNor;
import evvinor.gui.GlobalVis;
import evvinor.gui.Gui;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selroto.TagInstance;
import selroto.TagSet;

public class SessionWindowTest {

    /**
     * Gives each test its own directory for the log file and removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set once in startProgram and shared by every test; the other fields are rebuilt for each
     * test in openWindow.
     */
    static GlobalVis loader;
    Session session;
    EvviNor window;
    MessagePanel messages;
    SessionVisualizer visualizer;
    JTextField searchField;

    @BeforeClass
    public static void startProgram() throws Exception {
        loader = Gui.start();
    }

    @Before
    public void openWindow() throws Exception {
        GlobalLog log = new GlobalLog("night");
        TagSet tags = new TagSet();
        log.setTagSet(tags);
        session = new Session(log);
        // Reading must succeed before anything else, because the tag below needs the key of
        // message 4.
        assertTrue(session.readFromFile(Gui.writeLog(folder.getRoot(), "night.log", Gui.NIGHT)));
        // Gives message 4 one tag by bob, which the view-menu test finds as "(topic)" on that row
        // and the filter test counts as the one tag inside the window 3..6.
        tags.addTagInstance(new TagInstance(session.getMessage(4).getTagKey(), "bob", "topic"));
        // The lambda asks the loader for a window on this session; the test keeps the EvviNor that
        // this opens.
        window = Gui.opens(EvviNor.class, () -> {
            loader.createNewEvviNor(session);
            return null;
        });
        // Each lookup takes the first match, so the search box is the first text field found in
        // the window.
        messages = find(window, MessagePanel.class).get(0);
        visualizer = find(window, SessionVisualizer.class).get(0);
        searchField = find(window, JTextField.class).get(0);
    }

    @After
    public void closeWindow() throws Exception {
        // Disposal runs on the event thread, like every Swing call in these tests.
        edt(() -> {
            window.dispose();
            return null;
        });
    }

    /**
     * Rows of the message panel are its child components in order, so index i is message i only
     * while no filter is active.
     */
    private ChatMessageWidget row(int index) {
        return (ChatMessageWidget) messages.getComponent(index);
    }

    private int selected() {
        return session.getSelectionModel().getMinSelectionIndex();
    }

    private String selection() {
        return selected() + ".." + session.getSelectionModel().getMaxSelectionIndex();
    }

    /**
     * Runs the action bound to the key stroke in the given input map, without focus or event
     * dispatch; a stroke with no binding makes the lookup or the action null, and the call fails.
     */
    private static void key(JComponent on, int condition, int keyCode, int modifiers) {
        Object name = on.getInputMap(condition).get(KeyStroke.getKeyStroke(keyCode, modifiers));
        on.getActionMap().get(name).actionPerformed(new ActionEvent(on, ActionEvent.ACTION_PERFORMED, null));
    }

    /**
     * Hands a KEY_PRESSED event straight to each registered KeyListener, so only listeners react;
     * key bindings in input maps are not reached.
     */
    private static void typeKey(Component on, int keyCode, int modifiers) {
        KeyEvent e = new KeyEvent(on, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : on.getKeyListeners()) {
            l.keyPressed(e);
        }
    }

    /**
     * Dispatches a mouse event at x = 5 and the given y, with a click count of 1, through the
     * component's normal event handling.
     */
    private static void mouse(Component on, int id, int y, int modifiers) {
        on.dispatchEvent(new MouseEvent(on, id, 0, modifiers, 5, y, 1, false));
    }

    /**
     * Paints the label into an ARGB image of its own size and reports whether any pixel has
     * exactly the colour tested below; a label of zero width or height makes the image constructor
     * throw.
     */
    private static boolean highlighted(HighlightLabel label) {
        BufferedImage image = new BufferedImage(label.getWidth(), label.getHeight(), BufferedImage.TYPE_INT_ARGB);
        label.paint(image.getGraphics());
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (image.getRGB(x, y) == 0x96ffc000) {
                    return true;
                }
            }
        }
        return false;
    }

    private int sum(List<Integer> counts) {
        int sum = 0;
        for (int count : counts) {
            sum += count;
        }
        return sum;
    }

    /**
     * Paints the visualizer into a throwaway image of its size; the filter test reads
     * visualizer.messageCounts and tagCounts after calling this.
     */
    private void paintVisualizer() {
        visualizer.paint(new BufferedImage(visualizer.getWidth(), visualizer.getHeight(),
                BufferedImage.TYPE_INT_RGB).getGraphics());
    }

    @Test
    public void searchStepsThroughHitsFromTheSelectionAndWraps() throws Exception {
        edt(() -> {
            // Previous as the first step lands on the hit just before the selection.
            session.getSelectionModel().setSelectionInterval(5, 5);
            searchField.setText("alice");
            // With the selection at 5, Shift+Enter moves back to 4, the nearest hit before 5.
            key(searchField, JComponent.WHEN_FOCUSED, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(4, selected());

            session.getSelectionModel().setSelectionInterval(3, 3);
            searchField.setText("alice");
            // Starting at 3, Enter goes forward to 4, then 6, then wraps from the last hit to the
            // first, 1.
            int[] expected = {4, 6, 1};
            for (int hit : expected) {
                key(searchField, JComponent.WHEN_FOCUSED, KeyEvent.VK_ENTER, 0);
                assertEquals(hit, selected());
            }
            // From 1, Shift+Enter wraps backward to the last hit, 6; the two buttons then move
            // back to 4 and forward to 6.
            key(searchField, JComponent.WHEN_FOCUSED, KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK);
            assertEquals(6, selected());
            button(window, "\u25b2").doClick();
            assertEquals(4, selected());
            button(window, "\u25bc").doClick();
            assertEquals(6, selected());
            assertEquals(3, window.getSearchResults().size());
            // Label 1 of a row is highlighted for a hit (row 4) and not for a row without one (row
            // 3).
            assertTrue(highlighted(find(row(4), HighlightLabel.class).get(1)));
            assertFalse(highlighted(find(row(3), HighlightLabel.class).get(1)));

            // Escape empties the field, sets the search results to null and removes the highlight.
            key(searchField, JComponent.WHEN_FOCUSED, KeyEvent.VK_ESCAPE, 0);
            assertEquals("", searchField.getText());
            assertNull(window.getSearchResults());
            assertFalse(highlighted(find(row(4), HighlightLabel.class).get(1)));
            return null;
        });
    }

    @Test
    public void copyPutsTheSelectedRawLinesOnTheClipboard() throws Exception {
        String copied = edt(() -> {
            // Seeds the clipboard so the first Ctrl+C, made with nothing selected, can be seen to
            // leave it unchanged.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("before"), null);
            key(window.getRootPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
            assertEquals("before", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            session.getSelectionModel().setSelectionInterval(2, 2);
            session.getSelectionModel().addSelectionInterval(4, 4);
            key(window.getRootPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        });
        String n = System.lineSeparator();
        assertEquals(Gui.NIGHT[2] + n + Gui.NIGHT[3] + n + Gui.NIGHT[4] + n, copied);
    }

    @Test
    public void clicksDragsAndKeysSelectMessages() throws Exception {
        edt(() -> {
            // A press and release on row 2 selects it and sets the anchor used by the Shift-click
            // below.
            mouse(row(2), MouseEvent.MOUSE_PRESSED, 5, 0);
            mouse(row(2), MouseEvent.MOUSE_RELEASED, 5, 0);
            assertEquals("2..2", selection());
            assertTrue(row(2).isSelected());
            // Shift-click on 5 extends from the anchor 2, giving 2..5.
            mouse(row(5), MouseEvent.MOUSE_PRESSED, 5, InputEvent.SHIFT_DOWN_MASK);
            mouse(row(5), MouseEvent.MOUSE_RELEASED, 5, InputEvent.SHIFT_DOWN_MASK);
            assertEquals("2..5", selection());
            // Pressing on 6, entering 8 and releasing there replaces the earlier selection with
            // the dragged range 6..8.
            mouse(row(6), MouseEvent.MOUSE_PRESSED, 5, 0);
            mouse(row(8), MouseEvent.MOUSE_ENTERED, 5, 0);
            mouse(row(8), MouseEvent.MOUSE_RELEASED, 5, 0);
            assertEquals("6..8", selection());
            assertFalse(row(2).isSelected());
            assertTrue(row(7).isSelected());
            // Down reduces 6..8 to the single message 7, then Shift+Up extends it back to 6..7.
            typeKey(messages, KeyEvent.VK_DOWN, 0);
            assertEquals("7..7", selection());
            typeKey(messages, KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK);
            assertEquals("6..7", selection());
            // Shift+PageUp extends the range up to message 0, giving 0..7; a plain PageUp then
            // leaves only 0 selected.
            typeKey(messages, KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_DOWN_MASK);
            assertEquals("0..7", selection());
            typeKey(messages, KeyEvent.VK_PAGE_UP, 0);
            assertEquals("0..0", selection());
            return null;
        });
    }

    @Test
    public void theVisualizerSelectsTheMessageAtAClicksTime() throws Exception {
        edt(() -> {
            int height = visualizer.getHeight();
            long start = session.getStartTime().getMillis();
            double duration = session.getDuration().getMillis();
            int[] y = new int[10];
            for (int i = 0; i < 10; i++) {
                // Maps each message time to a pixel row in proportion to the session's duration,
                // rounded up plus one so the click falls inside that message; for example, a
                // message at a quarter of the duration on a 400-pixel visualizer gives y = 101.
                y[i] = (int) Math.ceil((session.getMessage(i).getTime().getMillis() - start) / duration * height) + 1;
            }
            mouse(visualizer, MouseEvent.MOUSE_PRESSED, y[4], 0);
            assertEquals("4..4", selection());
            mouse(visualizer, MouseEvent.MOUSE_DRAGGED, y[6], 0);
            mouse(visualizer, MouseEvent.MOUSE_RELEASED, y[6], 0);
            assertEquals("4..6", selection());
            typeKey(visualizer, KeyEvent.VK_DOWN, 0);
            assertEquals("5..5", selection());
            // Turns pixel row y[7] back into milliseconds by undoing the plus one, divides by 1000
            // to get seconds and adds one more, and expects indexOfTimeAt to find message 7 there.
            assertEquals(7, session.getWindow().indexOfTimeAt((y[7] - 1) * duration / height / 1000 + 1));
            return null;
        });
    }

    @Test
    public void viewMenuChangesTheRowsAndIsKeptInThePreferences() throws Exception {
        Preferences preferences = Preferences.userNodeForPackage(GlobalVis.class);
        // Each expected value is the opposite of the current one, because each menu item below is
        // clicked once.
        boolean spaceOut = !GlobalVis.isSpaceOut();
        boolean showOthers = !GlobalVis.isShowOthers();
        boolean groupTags = !GlobalVis.isGroupTags();
        boolean keyTagging = !GlobalVis.isUseKeyTagging();
        // Registers the tag so that it appears in the tag menu, and it is removed again after the
        // window work.
        TagRegistry.increment("mood>happy");
        edt(() -> {
            int before = row(4).getPreferredSize().height;
            button(window, "Space Out Messages").doClick();
            int after = row(4).getPreferredSize().height;
            // Spacing out adds 270 pixels to the row's preferred height; turning it off takes them
            // away.
            assertEquals(spaceOut ? 270 : -270, after - before);

            button(window, "Show Others' Tags").doClick();
            HighlightLabel tagLabel = find(row(4), HighlightLabel.class).get(3);
            // Label 3 of row 4 lists bob's "(topic)" tag only when others' tags are shown, and the
            // star icon follows the same setting.
            assertEquals(showOthers, tagLabel.getText().contains("(topic)"));
            assertEquals(showOthers ? JStarButton.onIcon : JStarButton.offIcon,
                    find(row(4), JStarButton.class).get(0).getIcon());

            button(window, "Group Tags").doClick();
            button(window, "Tag Using Keys").doClick();
            JPopupMenu popup = Gui.openTagMenu(find(row(4), JStarButton.class).get(0));
            boolean grouped = false;
            for (JMenuItem item : find(popup, JMenuItem.class)) {
                if (item instanceof JMenu && item.getText().equals("mood >")) {
                    grouped = true;
                    assertEquals(keyTagging ? KeyEvent.VK_M : 0, item.getMnemonic());
                }
                if (item.getText().startsWith("mood>happy")) {
                    assertEquals(keyTagging ? KeyEvent.VK_M : 0, item.getMnemonic());
                }
            }
            assertEquals(groupTags, grouped);
            popup.setVisible(false);

            // The swatch's parent holds the presence bars: Hidden makes it 0 wide, and Normal
            // makes it 30 pixels per simultaneous participant.
            JPanel bars = (JPanel) find(row(4), PresenceBarSwatch.class).get(0).getParent();
            button(window, "Hidden").doClick();
            assertEquals(0, bars.getPreferredSize().width);
            button(window, "Normal").doClick();
            assertEquals(30 * session.getSimultaneousParticipants(), bars.getPreferredSize().width);
            return null;
        });
        TagRegistry.decrement("mood>happy");
        // The stored preference is read with the opposite value as its default, so it passes only
        // if a value was really written.
        assertEquals(spaceOut, preferences.getBoolean("spaceOut", !spaceOut));
        assertEquals(30, preferences.getInt("presenceBarMode", 0));

        // Sets spaceOut to the wrong value in memory, so the next assertion passes only if
        // Gui.start reads it back from the preferences.
        GlobalVis.spaceOut = !spaceOut;
        Gui.start();
        assertEquals(spaceOut, GlobalVis.isSpaceOut());
        assertEquals(showOthers, GlobalVis.isShowOthers());
        assertEquals(groupTags, GlobalVis.isGroupTags());
        assertEquals(keyTagging, GlobalVis.isUseKeyTagging());
        assertEquals(EvviNor.PRESENCE_BARS_NORMAL, GlobalVis.getPresenceBarMode());
    }

    @Test
    public void filterAndRestoreKeepTheVisualizerToTheWindow() throws Exception {
        edt(() -> {
            searchField.setText("alice");
            key(searchField, JComponent.WHEN_FOCUSED, KeyEvent.VK_ENTER, 0);
            // With nothing selected, the first Enter lands on the first hit, 1.
            assertEquals(1, selected());
            session.getSelectionModel().setSelectionInterval(3, 6);
            // Filtering to the selection 3..6 leaves four rows, so row i now stands for message 3
            // + i.
            button(window, "Filter").doClick();
            assertEquals(4, messages.getComponentCount());
            paintVisualizer();
            assertEquals(4, sum(visualizer.messageCounts));
            assertEquals(1, sum(visualizer.tagCounts));
            // Inside the window only hits 4 and 6 remain: Enter from 1 goes to 4, then to 6.
            key(searchField, JComponent.WHEN_FOCUSED, KeyEvent.VK_ENTER, 0);
            key(searchField, JComponent.WHEN_FOCUSED, KeyEvent.VK_ENTER, 0);
            assertEquals(6, selected());
            assertEquals(2, window.getSearchResults().size());
            // Up from the window's first message selects one outside the window.
            mouse(row(0), MouseEvent.MOUSE_PRESSED, 5, 0);
            mouse(row(0), MouseEvent.MOUSE_RELEASED, 5, 0);
            // Row 0 is message 3, so Up selects message 2, which the filtered panel does not show.
            typeKey(messages, KeyEvent.VK_UP, 0);
            assertEquals("2..2", selection());
            assertFalse(row(0).isSelected());
            paintVisualizer();

            // Restore brings back all ten rows and all three hits, and the visualizer again counts
            // ten messages.
            button(window, "Restore").doClick();
            assertEquals(10, messages.getComponentCount());
            paintVisualizer();
            assertEquals(10, sum(visualizer.messageCounts));
            assertEquals(3, window.getSearchResults().size());
            return null;
        });
    }

    @Test
    public void sessionInfoListsEachVisibleParticipant() throws Exception {
        // Waits for the dialog that the Session Info button opens.
        JDialog dialog = Gui.opens(JDialog.class, () -> {
            button(window, "Session Info").doClick();
            return null;
        });
        String info = edt(() -> {
            // Joins the dialog title and its HTML message into one string, so the assertions below
            // check both.
            String text = (String) find(dialog, JOptionPane.class).get(0).getMessage();
            dialog.dispose();
            return dialog.getTitle() + text;
        });
        assertTrue(info.startsWith("Session Info<html>"));
        assertTrue(info.contains("<td>alice</td><td>2 messages</td>"));
        assertTrue(info.contains("<td>bob</td><td>5 messages</td>"));
        assertTrue(info.contains("<td>carol</td><td>1 messages</td>"));
        // The participant table has no "System" entry.
        assertFalse(info.contains("System"));
    }
}
