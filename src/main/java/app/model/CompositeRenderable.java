/*
 * Groups renderables and forwards each Renderable operation to every child in list order, so the
 * group can be drawn, picked, scaled or recoloured as one item. The bounding box is rebuilt on
 * each call by merging the children's boxes.
 */
package app.model;

import app.math.Color2;
import app.math.Vector3;
import java.util.ArrayList;
import java.util.List;

public class CompositeRenderable extends Renderable {
    protected ArrayList<Renderable> children;

    public CompositeRenderable(List<Renderable> children) {
        // The list is copied, so later changes to the caller's list do not add or remove children.
        this.children = new ArrayList<>(children);
    }

    @Override
    public void draw() {
        for(Renderable r: children) {
            // Each child is drawn through setWireframe with the composite's own selection flag, so
            // the wireframe state follows the group, not the child.
            r.setWireframe(isSelected());
        }
    }

    @Override
    public void setWireframe(boolean enabled) {
        for(Renderable r: children) {
            r.setWireframe(enabled);
        }
    }

    @Override
    public boolean intersects(Vector3 screenPos) {
        for(Renderable r: children) {
            // Stops at the first child hit, so only that child may write a depth into screenPos.
            if(r.intersects(screenPos))
                return true;
        }
        return false;
    }

    @Override
    public BoundingBox getBoundingBox() {
        BoundingBox bb = new BoundingBox();
        for(Renderable r: children) {
            bb.extend(r.getBoundingBox());
        }
        return bb;
    }

    @Override
    public void bindProgram(int program) {
        for(Renderable r: children) {
            r.bindProgram(program);
        }
    }

    @Override
    public void scale(float scale) {
        for(Renderable r: children) {
            r.scale(scale);
        }
    }

    @Override
    public void normalize(Vector3 position, float size) {
        for(Renderable r: children) {
            r.normalize(position, size);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        for(Renderable r: children) {
            r.setAlpha(alpha);
        }
    }

    @Override
    public void setColor(Color2 color) {
        for(Renderable r: children) {
            r.setColor(color);
        }
    }
}
