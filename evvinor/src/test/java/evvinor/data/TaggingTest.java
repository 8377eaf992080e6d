/*
 * Tests tagging messages through a GlobalLog connected to a local TagServer, and the static
 * TagRegistry of tag counts. Because TagRegistry is static, counts carry over between tests run in
 * the same JVM; the registry-only test clears it first. Each test reads Gui.NIGHT into a fresh
 * Session tied to the GlobalLog it passes in.
 */
package evvinor.data;

import static org.junit.Assert.*;

import evvinor.gui.Gui;

import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selroto.SelroTo;
import selroto.TagInstance;

import tagserver.TagServer;

public class TaggingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Session readNight(GlobalLog log) throws Exception {
        Session session = new Session(log);
        assertTrue(session.readFromFile(Gui.writeLog(folder.getRoot(), "night.log", Gui.NIGHT)));
        return session;
    }

    private static ArrayList<String> registeredTags() {
        ArrayList<String> tags = new ArrayList<String>();
        // The registry lists tag names only; collecting them makes contains and toString checks
        // easy.
        for (Iterator<String> i = TagRegistry.getTagsIterator(); i.hasNext(); ) {
            tags.add(i.next());
        }
        return tags;
    }

    @Test
    public void messagesAreTaggedOnTheServerAndInTheRegistry() throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one chosen.
        TagServer server = TagServer.start(0);
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        GlobalLog log = new GlobalLog("night");
        ChatMessage message = readNight(log).getMessage(4);
        // No message has this key, yet bob's tags on it still count in the registry once they are
        // downloaded.
        String key = "elsewhere";
        log.setTagServer(new SelroTo(url, "alice"));
        SelroTo bob = new SelroTo(url, "bob");
        assertTrue(bob.addTag(key, "topic"));
        assertTrue(bob.addTag(key, "mood>happy"));
        // Downloading pulls every user's tags into the registry: "topic" is counted once.
        assertTrue(log.downloadTags());
        assertEquals(1, TagRegistry.getCount("topic"));

        SelroTo carol = new SelroTo(url, "carol");
        assertTrue(message.addTag("mood>happy"));
        // Adding the same tag twice succeeds both times and stores two instances. The registry
        // reaches 3 for "mood>happy" (bob's one plus these two), and carol sees both on the
        // server.
        assertTrue(message.addTag("mood>happy"));
        // Instances are attributed to alice, the user of the SelroTo that the log was given.
        assertEquals(new TagInstance(message.getTagKey(), "alice", "mood>happy"), message.getTags().get(0));
        assertEquals(2, message.getTags().size());
        assertEquals(3, TagRegistry.getCount("mood>happy"));
        assertEquals(2, carol.getAllTags().getTagsForKey(message.getTagKey()).size());

        // Removal drops one of the two instances, here and on the server, and the registry falls
        // from 3 to 2.
        assertTrue(message.removeTag("mood>happy"));
        assertEquals(1, message.getTags().size());
        assertEquals(2, TagRegistry.getCount("mood>happy"));
        assertEquals(1, carol.getAllTags().getTagsForKey(message.getTagKey()).size());

        // Removing a tag the message does not carry fails and leaves an error message on the log.
        assertFalse(message.removeTag("topic"));
        assertEquals("Error saving change. Try restarting the program.", log.getErrorMessage());

        assertTrue(bob.removeTag(key, "topic"));
        // After bob removes "topic" on the server, a fresh download drops it from the registry,
        // while alice's and bob's "mood>happy" still count 2.
        assertTrue(log.downloadTags());
        assertFalse(registeredTags().contains("topic"));
        assertEquals(2, TagRegistry.getCount("mood>happy"));
        assertEquals(1, message.getTags().size());
        server.stop();
    }

    @Test
    public void withoutATagServerNothingIsTagged() throws Exception {
        GlobalLog log = new GlobalLog("night");
        ChatMessage message = readNight(log).getMessage(3);
        // With no tag server, adding fails with its own message, and getTags stays null rather
        // than an empty list.
        assertFalse(message.addTag("topic"));
        assertEquals("Not connected to tag server", log.getErrorMessage());
        assertFalse(message.removeTag("topic"));
        assertNull(message.getTags());
        assertFalse(log.downloadTags());
    }

    @Test
    public void theRegistryCountsTagsAndListsThemSorted() {
        // Cleared first because the registry is static and shared with the other tests.
        TagRegistry.clear();
        TagRegistry.increment("b");
        TagRegistry.increment("a", 2);
        TagRegistry.increment("c>x");
        TagRegistry.increment("b");
        TagRegistry.decrement("a");
        TagRegistry.decrement("c>x");
        // a is 2 - 1 = 1 and b is 2. c>x falls to 0 and is no longer listed, and the names come
        // back sorted.
        assertEquals("[a, b]", registeredTags().toString());
        assertEquals(1, TagRegistry.getCount("a"));
        assertEquals(2, TagRegistry.getCount("b"));
    }
}
