package selroto;

import java.util.ArrayList;

/**
 * Represents one answer of the tag server, as read from its JSON body.
 */
public class SelroToResponse {

    private boolean success; // true iff the server carried out the request
    private String message; // the server's explanation, mostly for failures
    private ArrayList<TagInstance> data; // tag instances, sent with "get" only

    /**
     * @return true iff the server carried out the request.
     */
    public boolean isSuccess() {

        return success;
    }

    /**
     * @return The message sent by the server.
     */
    public String getMessage() {

        return message;
    }

    /**
     * @return The tag instances sent by the server, or null if none were sent.
     */
    public ArrayList<TagInstance> getData() {

        return data;
    }
}
