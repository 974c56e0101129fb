/*
 * Named model object holding rendered messages, attachment nodes, an untyped pending list and a
 * string-to-string extras map, plus public author, category, title and body fields. The getters
 * hand out the live lists, so anything a caller adds or removes through them changes this
 * conversation.
 */
package app.model2;

import app.math.Vector2;

import app.model.ModelNode;
import app.model.Renderable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Conversation extends Entity {
    private List<ModelNode> attachments;
    private List<Renderable> messages;
    private List pending;
    /**
     * putExtra overwrites any value already stored under the same key.
     */
    private HashMap<String, String> extras;
    public Vector2 author;
    public String category;
    public String title;
    public String body;

    public Conversation(String name) {
        super(name);
        this.attachments = new ArrayList<>();
        this.messages = new ArrayList<>();
        this.pending = new ArrayList();
        this.extras = new HashMap<>();
    }

    public void putExtra(String key, String value) {
        this.extras.put(key, value);
    }
    public void addMessage(Renderable message) { this.messages.add(message); }
    public void addMessages(List<Renderable> messages) {
        this.messages.addAll(messages);
    }
    public void clearMessages() {
        this.messages.clear();
    }
    /**
     * Returns null both for an absent key and for a stored null value; hasExtra tells the two
     * apart.
     */
    public String getExtra(String key) {
        return this.extras.get(key);
    }
    public List<ModelNode> getAttachments() {
        return this.attachments;
    }
    public List<Renderable> getMessages() {
        return this.messages;
    }
    public List getPending() { return this.pending; }
    public boolean hasExtra(String key) {
        return this.extras.containsKey(key);
    }
}
