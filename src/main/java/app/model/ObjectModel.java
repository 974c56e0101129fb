/*
 * Loads an asset model the same way as ModelLoader.loadModel but as an ObjectModel, giving null
 * when loadModel fails; scale only defers to the parent.
 */
package app.model;

import android.content.Context;

public class ObjectModel extends ModelNode {
    public static ObjectModel load(Context context, String filename) {
        String path = ModelLoader.ensureObjectExtracted(context, filename);
        ObjectModel obj = new ObjectModel();
        if(obj.loadModel(path)) {
            return obj;
        }
        return null;
    }

    @Override
    public void scale(float scale) {
        super.scale(scale);
    }
}
