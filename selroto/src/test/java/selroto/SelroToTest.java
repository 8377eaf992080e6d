/*
 * Runs the SelroTo client against an in-memory TagServer on a free local port, which is started
 * once for the class and stopped after it, and also tests TagSet and TagInstance directly. The
 * client tests check adding, reading back and removing tags, the server's failure message and the
 * error when nothing listens. The TagSet test checks that its key, tag and user indexes stay in
 * step as instances are added and removed.
 */
package selroto;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tagserver.TagServer;

public class SelroToTest {

    static TagServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the server answers on any path, including
        // /tags.
        server = TagServer.start(0);
        url = "http://127.0.0.1:" + server.getPort() + "/tags";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void addedTagsComeBackIndexedByKeyTagAndUser() {
        SelroTo alice = new SelroTo(url, "alice");
        SelroTo bob = new SelroTo(url, "bob");
        assertTrue(alice.addTag("msg&1", "mood>happy"));
        // The server keeps repeats, so the same tag added twice gives two instances for "msg&1";
        // the & and the space check that keys are encoded in the request.
        assertTrue(alice.addTag("msg&1", "mood>happy"));
        assertTrue(bob.addTag("msg 2", "topic"));

        TagSet tags = bob.getAllTags();
        // size counts distinct keys: three instances on "msg&1" and "msg 2" give 2.
        assertEquals(2, tags.size());
        assertEquals(2, tags.getTagsForKey("msg&1").size());
        assertEquals(new TagInstance("msg 2", "bob", "topic"), tags.getTagsWithTag("topic").get(0));
        assertEquals(2, tags.getTagsByUsername("alice").size());

        // Removal takes away only one of the two equal instances.
        assertTrue(alice.removeTag("msg&1", "mood>happy"));
        assertEquals(1, alice.getAllTags().getTagsForKey("msg&1").size());
    }

    @Test
    public void removingATagThatIsNotThereGivesTheServersMessage() {
        SelroTo carol = new SelroTo(url, "carol");
        assertFalse(carol.removeTag("nothing", "here"));
        // The server's failure text names the tag, the user and the key, so it contains "here".
        assertTrue(carol.getErrorMessage().contains("here"));
    }

    @Test
    public void noServerGivesAConnectionError() throws Exception {
        // Starts and stops a server to get a port where nothing listens, so the client's request
        // fails to connect.
        TagServer gone = TagServer.start(0);
        String goneUrl = "http://127.0.0.1:" + gone.getPort() + "/";
        gone.stop();
        SelroTo client = new SelroTo(goneUrl, "dave");
        assertNull(client.getAllTags());
        assertEquals("Connection error. Check URL", client.getErrorMessage());
        assertFalse(client.addTag("k", "t"));
    }

    @Test
    public void tagSetKeepsItsThreeIndexesInStep() {
        TagSet set = new TagSet();
        TagInstance a = new TagInstance("k1", "u1", "a");
        set.addTagInstance(a);
        set.addTagInstance(new TagInstance("k1", "u2", "a"));
        set.addTagInstance(new TagInstance("k2", "u1", "b"));
        assertEquals(2, set.size());
        assertEquals(2, set.getTagsWithTag("a").size());

        set.removeTagInstance(new TagInstance("k1", "u1", "a"));
        assertEquals(1, set.getTagsForKey("k1").size());
        assertEquals(1, set.getTagsWithTag("a").size());
        assertEquals(new ArrayList<TagInstance>(set.getTagsByUsername("u1")),
                set.getTagsForKey("k2"));
        // A key that was never added gives null, not an empty list.
        assertNull(set.getTagsForKey("k3"));

        // Removing the last instance for key k2 and tag b removes those entries, so their lookups
        // give null and b leaves getTagsOnly.
        set.removeTagInstance(new TagInstance("k2", "u1", "b"));
        assertEquals(1, set.size());
        assertFalse(set.getTagsOnly().contains("b"));
        assertNull(set.getTagsWithTag("b"));
        assertNull(set.getTagsForKey("k2"));
    }

    @Test
    public void tagInstancesAreEqualOnlyWhenAllFieldsMatch() {
        TagInstance a = new TagInstance("k", null, "t");
        // Equality and the hash code accept a null user on both sides.
        assertEquals(a, new TagInstance("k", null, "t"));
        assertEquals(a.hashCode(), new TagInstance("k", null, "t").hashCode());
        assertNotEquals(a, new TagInstance("k", "u", "t"));
        assertNotEquals(a, new TagInstance("k", null, "x"));
        assertNotEquals(a, new TagInstance("j", null, "t"));
        assertNotEquals(a, "k");
    }
}
