/*
 * Holds the ViewCamera handed in at construction; nothing here reads it.
 */
package app.model;

import kr.co.priralix.argeo.core.ViewCamera;

public class CoreWrapper {
    private ViewCamera core;

    public CoreWrapper(ViewCamera old) {
        core = old;
    }
}
