/*
 * Gives GUI tests a way to start the program, run steps on the event thread and wait for windows
 * to open. start clears the stored preferences once per JVM, then snapshots the open windows
 * before calling main, so the new window can be told apart. edt wraps invokeAndWait and hands back
 * the step's result, while opens fires an action with invokeLater and polls for a window absent
 * from a prior snapshot. find, button and openTagMenu locate and operate components, writeLog
 * creates log files, and one shared TagServer serves every test.
 */
package evvinor.gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import evvinor.widgets.JStarButton;

import tagserver.TagServer;

/**
 * Drives the program's windows from tests: everything that touches Swing runs on the event thread.
 */
public class Gui {

    /**
     * Static, so only the first start in a JVM wipes the preferences; later starts read what
     * earlier tests stored.
     */
    private static boolean preferencesCleared;
    private static TagServer tagServer;

    /** Starts the program as its main does and returns the new Session Loader. */
    public static GlobalVis start() throws Exception {
        if (!preferencesCleared) {
            Preferences preferences = Preferences.userNodeForPackage(GlobalVis.class);
            // The filters child node is removed separately, because clear only deletes this node's
            // own keys.
            preferences.node("filters").removeNode();
            preferences.clear();
            preferencesCleared = true;
        }
        // Windows from earlier tests may still exist, so the new GlobalVis is found by comparing
        // against this snapshot.
        Set<Window> before = new HashSet<>(Arrays.asList(Window.getWindows()));
        GlobalVis.main(new String[0]);
        return (GlobalVis) newWindow(before, GlobalVis.class);
    }

    /** One stand-in tag server for the whole run, so the 20 s sync never finds it gone. */
    public static String tagServerUrl() throws Exception {
        // Started lazily on first use and never stopped, so it outlives every test in the run.
        if (tagServer == null) {
            tagServer = TagServer.start(0);
        }
        return "http://127.0.0.1:" + tagServer.getPort() + "/";
    }

    public interface Step<T> {
        T run() throws Exception;
    }

    public static <T> T edt(Step<T> step) throws Exception {
        // A one-element array lets the lambda return its value, since the lambda can only capture
        // effectively final locals.
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = step.run();
            } catch (Exception e) {
                // Checked exceptions are wrapped here; invokeAndWait rethrows them wrapped again
                // in InvocationTargetException.
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    /** Runs an action that opens a window (a modal dialog blocks it) and returns that window. */
    public static <T extends Window> T opens(Class<T> type, Step<?> action) throws Exception {
        Set<Window> before = edt(() -> new HashSet<>(Arrays.asList(Window.getWindows())));
        // invokeLater, not invokeAndWait: a modal dialog blocks the action until it closes, so
        // waiting on it would hang the test.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return newWindow(before, type);
    }

    private static <T extends Window> T newWindow(Set<Window> before, Class<T> type) throws Exception {
        // Polls up to 200 times, 50 ms apart, so it gives up after roughly 10 seconds.
        for (int tries = 0; tries < 200; tries++) {
            T found = edt(() -> {
                for (Window w : Window.getWindows()) {
                    // A window must be showing and absent from the snapshot; the first match in
                    // getWindows order wins.
                    if (type.isInstance(w) && w.isShowing() && !before.contains(w)) {
                        return type.cast(w);
                    }
                }
                return null;
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        fail("no new " + type.getSimpleName() + " opened");
        // Unreachable, since fail throws, but required to compile.
        return null;
    }

    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // A JMenu keeps its items in its popup, not among its children, so they are read through
        // getMenuComponents.
        for (Component c : root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            // The search recurses into every container, matched ones included, and returns results
            // depth-first in order.
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** The button or menu item of the frame with this text. */
    public static AbstractButton button(Container root, String text) {
        List<AbstractButton> all = find(root, AbstractButton.class);
        // The frame's menu bar is searched as well. The first button whose text equals the given
        // text wins, so a button with null text never matches.
        if (root instanceof JFrame && ((JFrame) root).getJMenuBar() != null) {
            all.addAll(find(((JFrame) root).getJMenuBar(), AbstractButton.class));
        }
        for (AbstractButton b : all) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        fail("no button " + text);
        return null;
    }

    /** Clicks a message's star and returns the tag menu it opens. */
    public static JPopupMenu openTagMenu(JStarButton star) {
        for (MouseListener l : star.getMouseListeners()) {
            // The star's listeners are called directly with one click at (2, 2), not by posting an
            // event to the queue.
            l.mouseClicked(new MouseEvent(star, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false));
        }
        // The popup that the click opened is expected to be the first element of the current menu
        // selection path.
        return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
    }

    public static File writeLog(File dir, String name, String... lines) throws Exception {
        // Creates missing parent folders, so tests can write into subfolders that do not exist
        // yet.
        dir.mkdirs();
        File file = new File(dir, name);
        // Each line is written followed by the platform line separator, encoded as ISO-8859-1.
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        return file;
    }

    /** The night that the session window tests read. Search "alice" hits messages 1, 4 and 6. */
    public static final String[] NIGHT = {
        "2017-08-12T13:00:00 UTC -> Starting log.",
        "2017-08-12T13:00:05 UTC -> Got buddy alice from chat room1.",
        "2017-08-12T13:01:00 UTC -> Got buddy bob from chat room1.",
        "2017-08-12T13:02:00 UTC -> bob in room1: hi",
        "2017-08-12T13:05:00 UTC -> alice in room1: hello bob",
        "2017-08-12T13:10:00 UTC -> carol in room1: hey",
        "2017-08-12T13:20:00 UTC -> bob in room1: where is alice?",
        "2017-08-12T13:30:00 UTC -> bob in room1: ok",
        "2017-08-12T13:40:00 UTC -> Lost buddy bob from chat room1.",
        "2017-08-12T13:47:00 UTC -> End of log."
    };
}
