/*
 * A map feature whose visibility is only a recorded flag; setVisible draws and removes nothing.
 */
package app.map.overlay;

public class ActiveFeature extends MapFeature {
    public ActiveFeature(String name, String id, String fill, String border, FillPattern pattern, String textColor)
    {
        super(name, id, fill, border, pattern, textColor);
    }

    @Override
    public void setVisible(boolean active)
    {
        visible = active;
    }
}
