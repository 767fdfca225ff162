/*
 * Holds a quote's id, tag and peer, the fields MessageSender searches, tags and filters on.
 */
package app.dialer.session;

public class QuoteEntry
{
    public String id;
    public String peer;
    public String tag;

    public QuoteEntry(String id, String tag, String peer, String groupID, boolean isIncoming) {
        this.id = id;
        this.tag = tag;
        this.peer = peer;
    }
}
