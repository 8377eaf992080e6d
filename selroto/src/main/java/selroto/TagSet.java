package selroto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Holds a collection of tags.
 * 
 * Note: this is not thread safe!
 */
public class TagSet {

    /**
     * Every added instance goes into all three maps, each map keyed by one of its fields.
     */
    private HashMap<String, ArrayList<TagInstance>> tagsByKey;
    private HashMap<String, ArrayList<TagInstance>> tagsByTag;
    private HashMap<String, ArrayList<TagInstance>> tagsByUser;

    /**
     * Creates a new (empty) tag set.
     * 
     */
    public TagSet() {

        tagsByKey = new HashMap<String, ArrayList<TagInstance>>();
        tagsByTag = new HashMap<String, ArrayList<TagInstance>>();
        tagsByUser = new HashMap<String, ArrayList<TagInstance>>();
    }

    /**
     * Adds a single tag instance to this set.
     * 
     * @param tagInstance The tag instance to add.
     */
    public void addTagInstance(TagInstance tagInstance){

        // HashMap accepts a null key, so an instance with a null field is filed under null in that
        // map.
        addTagInstance(tagsByKey, tagInstance.getKey(), tagInstance);
        addTagInstance(tagsByTag, tagInstance.getTag(), tagInstance);
        addTagInstance(tagsByUser, tagInstance.getUser(), tagInstance);
    }

    /**
     * Removes a single tag instance from this set.
     * 
     * @param tagInstance Tag instance to remove.
     */
    public void removeTagInstance(TagInstance tagInstance) {

        // Removes only the first equal entry in each list, so an instance added twice needs two
        // removals.
        removeTagInstance(tagsByKey, tagInstance.getKey(), tagInstance);
        removeTagInstance(tagsByTag, tagInstance.getTag(), tagInstance);
        removeTagInstance(tagsByUser, tagInstance.getUser(), tagInstance);
    }

    /**
     * @return A list of tag instances that apply to the supplied key, or null
     * if there are none.
     */
    public ArrayList<TagInstance> getTagsForKey(String key) {

        // Returns the stored list itself. Changing it alters this index but not the other two.
        return tagsByKey.get(key);
    }

    /**
     * @return A list of tag instances which use the supplied tag, or null if
     * there are none.
     */
    public ArrayList<TagInstance> getTagsWithTag(String tag) {

        return tagsByTag.get(tag);
    }

    /**
     * @return A list of tag instances created by the supplied username, or
     * null if there are none.
     */
    public ArrayList<TagInstance> getTagsByUsername(String username) {

        return tagsByUser.get(username);
    }

    
    private void addTagInstance(
        HashMap<String, ArrayList<TagInstance>> tagsMap,
        String mapkey, TagInstance tagInstance) {
        
        if(!tagsMap.containsKey(mapkey)) {
            tagsMap.put(mapkey, new ArrayList<TagInstance>());
        }
        ArrayList<TagInstance> values = tagsMap.get(mapkey);
        values.add(tagInstance);
    }

    private void removeTagInstance(
        HashMap<String, ArrayList<TagInstance>> tagsMap,
        String mapKey, TagInstance tagInstance) {

        if(tagsMap.containsKey(mapKey)) {
            ArrayList<TagInstance> values = tagsMap.get(mapKey);
            // A list that becomes empty is dropped from the map, so the getters return null and
            // size() no longer counts its tag.
            values.remove(tagInstance);
            if(values.isEmpty()) {
                tagsMap.remove(mapKey);
            }
        }
    }

    /**
     * @return the number of unique tags (does not return the number of tag
     * instances).
     */
    public int size() {

        // Counts keys of tagsByTag. Adding instances tagged "a", "a" and "b" gives 2.
        return tagsByTag.size();
    }

    /**
     * Gets a set of all tags. This does not include tag instances, just tags.
     * 
     * @return Returns a set of all tags.
     */
    public Set<String> getTagsOnly() {

        // A live view of the map's keys. Removing a tag from it drops that tag's list from
        // tagsByTag only.
        return tagsByTag.keySet();
    }
}
