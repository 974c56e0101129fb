/*
 * Abstract base giving every model object a public, mutable name.
 */
package app.model2;

public abstract class Entity {
    public String name;

    public Entity(String name) {
        this.name = name;
    }
}
