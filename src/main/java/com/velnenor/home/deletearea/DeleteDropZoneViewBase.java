package com.velnenor.home.deletearea;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.xmarshmallow.home.R;

/**
 * Base component of the delete area, holding the drop zone that items can be dropped on.
 */
public abstract class DeleteDropZoneViewBase extends Component {
    /**
     * The component that receives drops. Subclasses size and place it.
     */
    protected final Component mDropZone;

    /**
     * Creates a new DeleteArea component.
     *
     * @param scene the scene.
     */
    public DeleteDropZoneViewBase(Scene scene) {
        super(scene);
        mDropZone = new Component(scene);
        mDropZone.setId(R.id.delete_dropzone);
        setId(R.id.delete_dropzone_container);
        // The drop zone is a child of this container, so it moves and hides with it.
        addChild(mDropZone);
    }

    /** Updates the drop zone size, for example if screen orientation changed */
    public void updateConfiguration() {
    }

    /** Get the drop zone component */
    public Component getDropZone() {
        return mDropZone;
    }
}
