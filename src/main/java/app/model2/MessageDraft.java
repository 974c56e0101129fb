/*
 * Mutable holder for a message's room, category, title, body and sender.
 */
package app.model2;

public class MessageDraft {
    public String room;
    public String category;
    public String title;
    public String body;
    public String sender;
}
