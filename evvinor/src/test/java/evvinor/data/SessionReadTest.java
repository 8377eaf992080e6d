/*
 * Checks that log files written into a temporary folder are read into Session and GlobalLog
 * objects. The first test covers every kind of line, the people signed in and the session
 * statistics. The second covers the error messages for bad lines, bad dates and a missing file.
 * The third reads a folder tree with logs combined per folder and then per file.
 */
package evvinor.data;

import static evvinor.gui.Gui.writeLog;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SessionReadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyLineKindIsReadWithWhoIsSignedIn() throws Exception {
        // Eight physical lines but seven entries: " message" has no timestamp, so it continues
        // bob's message.
        File log = writeLog(folder.getRoot(), "night.log",
                "2017-08-12T13:00:00 UTC -> Starting log.",
                "2017-08-12T13:00:05 UTC -> Got buddy alice from chat room1.",
                "2017-08-12T13:00:17 UTC -> alice in room1: hello",
                "2017-08-12T13:02:00 UTC -> bob in room1: a long",
                " message",
                "2017-08-12T13:03:00 UTC -> Lost buddy alice from chat room1.",
                "2017-08-12T13:04:00 UTC -> server restarted",
                "2017-08-12T13:05:00 UTC -> End of log.");
        Session session = new Session(new GlobalLog("test"));
        assertTrue(session.readFromFile(log));

        assertEquals(7, session.getMessageCount());
        MessageType[] types = {MessageType.LogBegin, MessageType.GotBuddy, MessageType.Chat,
            MessageType.Chat, MessageType.LostBuddy, MessageType.System, MessageType.LogEnd};
        String[] senders = {"System", "alice", "alice", "bob", "alice", "System", "System"};
        // A joining person is listed from their own GotBuddy line on, and a leaver is still listed
        // on their LostBuddy line. Bob is added when he first speaks, and the LogEnd line lists no
        // one.
        String[] signedIn = {"[]", "[alice]", "[alice]", "[alice, bob]", "[alice, bob]", "[bob]", "[]"};
        for (int i = 0; i < 7; i++) {
            ChatMessage message = session.getMessage(i);
            assertEquals(types[i], message.getMessageType());
            assertEquals(senders[i], message.getSender().getName());
            assertEquals(signedIn[i], message.getPeopleSignedIn().toString());
            // Only entry 3, bob's two-line message, is expected to be flagged.
            assertEquals(i == 3, message.isFlagged());
        }
        assertEquals("a long message", session.getMessage(3).getMessage());
        // A GotBuddy line is stored with rewritten text rather than its raw log wording.
        assertEquals("alice joined", session.getMessage(1).getMessage());
        assertEquals(2, session.getSimultaneousParticipants());
        // 13:00:00 to 13:05:00, from the first entry to the last, gives 300 seconds.
        assertEquals(300, session.getDuration().getStandardSeconds());
        // Visible people are alice and bob in that order; the System sender is not among them.
        assertEquals(Arrays.asList("alice", "bob"), Arrays.asList(
                session.getVisiblePeople().get(0).getName(), session.getVisiblePeople().get(1).getName()));
    }

    @Test
    public void malformedLinesAreReportedByEntry() throws Exception {
        Session session = new Session(new GlobalLog("test"));
        // "continued" joins entry 1, so the third file line is entry 2. The reported number
        // therefore counts entries, not file lines.
        assertFalse(session.readFromFile(writeLog(folder.getRoot(), "bad.log",
                "2017-08-12T13:00:00 UTC -> Starting log.",
                "continued",
                "2017-08-12T13:00:05 alice said hi")));
        assertEquals("Invalid line format on line 2", session.getErrorMessage());

        // Text glued to the timestamp gives a date error; startsWith is used because more detail
        // follows the line number.
        assertFalse(session.readFromFile(writeLog(folder.getRoot(), "date.log",
                "2017-08-12T13:00:00junk UTC -> Starting log.")));
        assertTrue(session.getErrorMessage().startsWith("Invalid date format on line 1"));

        // The same Session is reused; each failed read replaces the error message, which names the
        // missing file without its path.
        assertFalse(session.readFromFile(new File(folder.getRoot(), "missing.log")));
        assertEquals("File not found: missing.log", session.getErrorMessage());
    }

    @Test
    public void aFolderTreeGivesOneSessionPerFolderOrPerFile() throws Exception {
        // n1 holds two one-line logs and n2 holds one, so there are three messages in all.
        File root = folder.newFolder("logs");
        writeLog(new File(root, "n1"), "a.log", "2017-08-12T13:00:00 UTC -> Starting log.");
        writeLog(new File(root, "n1"), "b.log", "2017-08-12T14:00:00 UTC -> End of log.");
        writeLog(new File(root, "n2"), "c.log", "2017-08-13T13:00:00 UTC -> Starting log.");

        GlobalLog combined = new GlobalLog("logs");
        // Combining gives one session per folder: n1 and n2 make two.
        assertTrue(combined.readFromFile(root, true));
        assertEquals(2, combined.getSessionCount());
        int messages = combined.getSession(0).getMessageCount() + combined.getSession(1).getMessageCount();
        assertEquals(3, messages);

        GlobalLog separate = new GlobalLog("logs");
        assertTrue(separate.readFromFile(root, false));
        // Without combining, each of the three files becomes its own session.
        assertEquals(3, separate.getSessionCount());

        // For a failure inside a tree, the error names the bad file's absolute path as well as the
        // entry number.
        File bad = writeLog(new File(root, "n3"), "bad.log", "not a log line");
        GlobalLog failing = new GlobalLog("logs");
        assertFalse(failing.readFromFile(root, false));
        assertTrue(failing.getErrorMessage().contains(bad.getAbsolutePath()));
        assertTrue(failing.getErrorMessage().contains("Invalid line format on line 1"));
    }
}
