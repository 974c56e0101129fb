package app.map.overlay;

import java.util.ArrayList;

/**
 * A raw ArrayList, so element types are unchecked, carrying a label and a flag.
 */
public class StyleList extends ArrayList {
    public String label;
    public boolean flagged;

    public StyleList(String label) {
        this.label = label;
    }
}
