package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A group of components which can be handled together. Groups can be used to create hierarchies
 * of components.
 */
public class Group extends Component {

    /**
     * Creates a new Group object.
     *
     * @param scene the scene to add the group to.
     */
    public Group(Scene scene) {
        super(scene);

        // A group draws nothing itself. It only holds children.
        mPaint = null;
    }

    @Override
    public void draw(Canvas canvas, float absX, float absY, DrawingState state) {
        // Only the children are drawn; the group's own onDraw is never called. A group not set to
        // visible hides all of its children.
        if (mSetToVisible) {
            if (mChildren != null) {
                drawChildren(canvas, absX, absY, state);
            }
        }
    }

    @Override
    public void prepareForDrawing() {
    }

    @Override
    public void move(float dx, float dy) {
        // The position is recorded before super so that the children move by the change super
        // actually applied, not by the arguments.
        float originalX = mX;
        float originalY = mY;

        super.move(dx, dy);

        moveChildren(mX - originalX, mY - originalY);
    }

    @Override
    public void moveZ(float dz) {
        // Children follow the change in depth in the same way.
        float originalZ = mZ;

        super.moveZ(dz);

        moveChildrenZ(mZ - originalZ);
    }

    @Override
    public void setPosition(float x, float y) {
        float originalX = mX;
        float originalY = mY;

        super.setPosition(x, y);

        moveChildren(mX - originalX, mY - originalY);
    }

    @Override
    public void setX(float x) {
        float originalX = mX;

        super.setX(x);

        moveChildren(mX - originalX, 0);
    }

    @Override
    public void setY(float y) {
        float originalY = mY;

        super.setY(y);

        moveChildren(0, mY - originalY);
    }

    @Override
    public void setZ(float z) {
        float originalZ = mZ;

        super.setZ(z);

        moveChildrenZ(mZ - originalZ);
    }

    @Override
    public void setPosition(float x, float y, float width, float height) {
        float originalX = mX;
        float originalY = mY;

        super.setPosition(x, y, width, height);

        moveChildren(mX - originalX, mY - originalY);
    }

    /**
     * Setting the background color of a Group is not supported.
     *
     * @param color not used.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void setBackgroundColor(int color) {
        // A group has no appearance of its own. Color, paint and alpha must be set on the
        // children.
        throw new UnsupportedOperationException();
    }

    /**
     * Setting the paint of a Group is not supported; the Group only acts as a container.
     *
     * @param paint not used.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void setPaint(Paint paint) {
        throw new UnsupportedOperationException();
    }

    /**
     * Setting the alpha of a Group is not supported. Apply the alpha to the child components
     * instead.
     *
     * @param alpha not used.
     * @throws UnsupportedOperationException always.
     */
    @Override
    public void setAlpha(float alpha) {
        throw new UnsupportedOperationException();
    }

    /**
     * Rotation, scaling, culling, clipping and camera settings are rejected for the same reason.
     * Only translation is passed on to the children.
     */
    @Override
    public void setRotation(float x, float y, float z) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScaling(float value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setScaling(float x, float y) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCullingEnabled(boolean cullingEnabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setClippingEnabled(boolean clippingEnabled) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCullDescendants(boolean cullDescendants) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCameraProjection(int cameraProjection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setCameraPerspective(float cameraPerspective) {
        throw new UnsupportedOperationException();
    }

}
