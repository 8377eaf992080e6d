package selroto;

/**
 * Represents an instance of a tag made by a user against a key (such as a URL, 
 * email, whatever). There is not necessarily a server associated with this
 * instance.
 */
public class TagInstance {

    private String key; // the tag's key (e.g. URL, email)
    private String user; // owner of the tag
    private String tag; // the tag text

    /**
     * Creates a new instance of a tag.
     * 
     * @param key the tag's key (e.g. URL, email)
     * @param user owner of the tag
     * @param tag the tag text
     */
    public TagInstance(String key, String user, String tag) {

        this.key = key;
        this.user = user;
        this.tag = tag;
    }

    /**
     * @return the tag's key
     */
    public String getKey() {

        return key;
    }

    /**
     * 
     * @return The tag text.
     */
    public String getTag() {

        return tag;
    }

    /**
     * @return the user who created the tag
     */
    public String getUser() {

        return user;
    }

    /**
     * Two instances are equal when key, user and tag all match, and a null field matches only
     * null. getClass rules out subclasses. TagSet removal depends on this to find list entries.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final TagInstance other = (TagInstance) obj;
        if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
            return false;
        }
        if ((this.user == null) ? (other.user != null) : !this.user.equals(other.user)) {
            return false;
        }
        if ((this.tag == null) ? (other.tag != null) : !this.tag.equals(other.tag)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Uses the same fields as equals, so equal instances hash alike. A null field counts as 0,
        // so an all-null instance hashes to 3*29*29*29 = 73167.
        hash = 29 * hash + (this.key != null ? this.key.hashCode() : 0);
        hash = 29 * hash + (this.user != null ? this.user.hashCode() : 0);
        hash = 29 * hash + (this.tag != null ? this.tag.hashCode() : 0);
        return hash;
    }
}
