package selroto;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Represents an abstract SelroTo object. Able to read, add and remove tags
 * on a server given a url, username.
 */
public class SelroTo {

    // username owning tags
    private String user;
    // server url
    private String url;
    // last error message recorded
    private String errorMessage;

    /**
     * Creates new instance of a SelroTo object.
     *
     * @param url URL of server.
     * @param user username used when adding or removing tags.
     */
    public SelroTo(String url, String user) {

        this.user = user;
        this.url = url;
    }

    /**
     * @return The username of tags on this server.
     */
    public String getUser() {

        return user;
    }

    /**
     * @return The URL of this server.
     */
    public String getUrl() {

        return url;
    }

    /**
     * @return The most recent error message recorded for this server or null.
     */
    public String getErrorMessage() {

        return errorMessage;
    }

    /**
     * Sets the error message for this object.
     *
     * @param msg The error message to set.
     */
    private void setErrorMessage(String msg) {

        errorMessage = msg;
    }

    /**
     * Adds a new tag instance to the server.
     *
     * @param key resource key (e.g. URL, email)
     * @param tag The tag to add.
     *
     * @return Returns true iff transmission is success.
     */
    public boolean addTag(String key, String tag) {

        // A new client per call, so parameters from one request never carry over into the next.
        SimpleHttpClient client = new SimpleHttpClient(getUrl());
        client.addParameter("action", "add");
        client.addParameter("user", getUser());
        client.addParameter("key", key);
        client.addParameter("tag", tag);
        // Null here covers connection and URI failures and any HTTP status of 300 or above.
        String result = client.submit();
        if(result==null) {
            setErrorMessage("Connection error. Check URL");
            return false;
        }


        // check result.
        Gson gson = new Gson();
        // The body must be JSON matching SelroToResponse, with a success flag, a message and,
        // for "get", a data list.
        SelroToResponse resp = gson.fromJson(result, SelroToResponse.class);
        if(resp.isSuccess()==false) {
            // The error message is written only on failure, so after a successful call it still
            // holds the last failure's text.
            setErrorMessage(resp.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Remove a tag from the server.
     *
     * @param key resource key (e.g. URL, email)
     * @param tag tag to remove.
     *
     * @return Returns true iff transmission is success.
     */
    public boolean removeTag(String key, String tag) {

        SimpleHttpClient client = new SimpleHttpClient(getUrl());
        client.addParameter("action", "remove");
        client.addParameter("user", getUser());
        client.addParameter("key", key);
        client.addParameter("tag", tag);
        String result = client.submit();
        if(result==null) {
            setErrorMessage("Connection error. Check URL");
            return false;
        }
        
        // check result.
        Gson gson = new Gson();
        SelroToResponse resp = gson.fromJson(result, SelroToResponse.class);
        if(resp.isSuccess()==false) {
            setErrorMessage(resp.getMessage());
            return false;
        }

        return true;
        
    }

    /**
     * Retrieves all of the tags on the server.
     * 
     * @return a set of all tags, or null if there was an error.
     */
    public TagSet getAllTags() {

        SimpleHttpClient client = new SimpleHttpClient(getUrl());
        // No user or key is sent, so the set holds the tags of every user on the server.
        client.addParameter("action", "get");
        String result = client.submit();
        if(result==null) {
            setErrorMessage("Connection error. Check URL");
            return null;
        }

        Gson gson = new Gson();
        SelroToResponse resp = gson.fromJson(result, SelroToResponse.class);
        if(resp.isSuccess()==false) {
            setErrorMessage(resp.getMessage());
            return null;
        }

        // Each returned instance is indexed by key, tag and user. Repeated entries are kept as
        // separate instances.
        TagSet allTags = new TagSet();
        ArrayList<TagInstance> taglist = resp.getData();
        
        for(int i=0; i<taglist.size(); i++) {
                allTags.addTagInstance(taglist.get(i));
        }

        return allTags;
    }
}
