package evvinor.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Static helper to keep track of which tags are in the file, and allow the
 * iteration over a tag set (like a legend)
 */
public class TagRegistry {
    /**
     * Static and shared by all logs. Every key here is also in sortedTags.
     */
    static HashMap<String, Integer> tagRegistry = new HashMap();
    static TreeSet<String> sortedTags = new TreeSet();

    /**
     * @param tag
     * @param count the number of messages that have this tag
     */
    public static void increment(String tag, int count) {
        if (!tagRegistry.containsKey(tag)) {
            tagRegistry.put(tag, 0);
            sortedTags.add(tag);
        }
        // A count of 0 still registers the tag.
        tagRegistry.put(tag, tagRegistry.get(tag) + count);

    }

    public static void increment(String tag) {
        increment(tag, 1);
    }

    static public void decrement(String tag) {
        // it had better be in the registry...
        // decrement it. If it goes to zero remove it from the registry
        int count = tagRegistry.get(tag) - 1;
        // Only exactly zero removes the tag. A tag registered with 0 drops to -1 and stays.
        if (count == 0) {
            tagRegistry.remove(tag);
            sortedTags.remove(tag);
        } else {
            tagRegistry.put(tag, count);
        }
    }

    /**
     * Return the tags in sorted order, not the order in which they were
     * added to the registry
     */
    public static Iterator<String> getTagsIterator() {
        // A live iterator: changing the registry while iterating throws
        // ConcurrentModificationException.
        return sortedTags.iterator();
    }

    static void clear() {
        sortedTags.clear();
        tagRegistry.clear();
    }

    public static int getCount(String tag) {
        // Unboxing fails for an unknown tag.
        return tagRegistry.get(tag);
    }
}
