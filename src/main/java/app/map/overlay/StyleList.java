package app.map.overlay;

import java.util.ArrayList;

/**
 * A group of map layers in the layer list, carrying a label and a flag.
 */
public class StyleList extends ArrayList<MapFeature> {
    public String label;
    public boolean flagged;

    public StyleList(String label) {
        this.label = label;
    }
}
