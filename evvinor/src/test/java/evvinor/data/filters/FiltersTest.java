/*
 * Tests session filters and Range on two sessions that share one GlobalLog whose TagSet receives
 * the test tags. night holds all ten NIGHT lines, and shortNight holds only the first and the
 * last. GlobalVis.useCaching is a static flag that the tests switch, so it is saved before each
 * test and put back after it.
 */
package evvinor.data.filters;

import static org.junit.Assert.*;

import evvinor.data.GlobalLog;
import evvinor.data.Session;
import evvinor.gui.GlobalVis;
import evvinor.gui.Gui;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import selroto.TagInstance;
import selroto.TagSet;

public class FiltersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private GlobalLog log = new GlobalLog("night");
    private TagSet tags = new TagSet();
    private Session night;
    private Session shortNight;
    private boolean caching;

    @Before
    public void readNights() throws Exception {
        // Saved so a test that changes the static flag cannot affect later tests.
        caching = GlobalVis.useCaching;
        log.setTagSet(tags);
        night = new Session(log);
        night.readFromFile(Gui.writeLog(folder.getRoot(), "a.log", Gui.NIGHT));
        shortNight = new Session(log);
        // Only NIGHT's first and last lines, so shortNight has 2 messages: begin and end.
        shortNight.readFromFile(Gui.writeLog(folder.getRoot(), "b.log", Gui.NIGHT[0], Gui.NIGHT[9]));
    }

    @After
    public void restoreCaching() {
        GlobalVis.useCaching = caching;
    }

    private void tag(Session session, int index, String user) {
        // Every instance gets tag "t"; different users on one message count as separate instances.
        tags.addTagInstance(new TagInstance(session.getMessage(index).getTagKey(), user, "t"));
    }

    @Test
    public void sessionSumsCountMessagesAndTagsWithTheirRange() {
        GlobalVis.useCaching = true;
        SessionCountFilter messages = new SessionCountFilter(new MessageCountFilter());
        SessionCountFilter tagCount = new SessionCountFilter(new TagCountFilter());
        tag(night, 3, "a");
        tag(night, 3, "b");
        tag(night, 5, "a");
        assertEquals("Sum of Message Count", messages.getName());
        assertEquals(10, (int) messages.filter(night));
        assertEquals(2, (int) messages.filter(shortNight));
        // Three instances in all: two on message 3 and one on message 5.
        assertEquals(3, (int) tagCount.filter(night));
        assertEquals(0, (int) tagCount.filter(shortNight));
        // The range covers the values the filter has produced so far: 2 for shortNight and 10 for
        // night.
        assertEquals(2, (int) messages.getRange().getMinimum());
        assertEquals(10, (int) messages.getRange().getMaximum());

        SessionRatioFilter ratio = new SessionRatioFilter(tagCount, messages);
        assertEquals("Sum of Tag Count / Sum of Message Count", ratio.getName());
        // 3 tags over 10 messages is 0.3, and shortNight gives 0 over 2, which is 0.
        assertEquals(0.3, ratio.filter(night), 1e-9);
        assertEquals(0.0, ratio.filter(shortNight), 0.0);
        assertEquals(0.0, ratio.getRange().getMinimum(), 0.0);
        assertEquals(0.3, ratio.getRange().getMaximum(), 1e-9);
    }

    @Test
    public void cachedValuesStayUntilRecalculatedUnlessCachingIsOff() {
        GlobalVis.useCaching = true;
        SessionCountFilter tagCount = new SessionCountFilter(new TagCountFilter());
        // The first call caches 0, so the tag added next is not seen until filter(night, true)
        // recalculates.
        assertEquals(0, (int) tagCount.filter(night));
        tag(night, 2, "a");
        assertEquals(0, (int) tagCount.filter(night));
        assertEquals(1, (int) tagCount.filter(night, true));

        GlobalVis.useCaching = false;
        tag(night, 2, "b");
        // With caching off the value is computed fresh (2), but switching caching back on returns
        // the cached 1 again.
        assertEquals(2, (int) tagCount.filter(night));
        GlobalVis.useCaching = true;
        assertEquals(1, (int) tagCount.filter(night));
    }

    @Test
    public void rangeKeepsTheSmallestAndLargestOffered() {
        Range<Integer> range = new Range<Integer>();
        // A new range has no bounds, so its maximum is null.
        assertNull(range.getMaximum());
        // A bound is accepted when none is set or when the offer extends the range; 2 does not
        // beat 3, and 0 does not go below -1.
        assertTrue(range.trySetMaximum(3));
        assertFalse(range.trySetMaximum(2));
        assertTrue(range.trySetMinimum(3));
        assertTrue(range.trySetMinimum(-1));
        assertFalse(range.trySetMinimum(0));
        assertEquals(3, (int) range.getMaximum());
        assertEquals(-1, (int) range.getMinimum());
    }
}
