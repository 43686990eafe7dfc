package com.velnenor.flix.components;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of Component objects
 */
public class ComponentListeners {
    /**
     * The lists are final and created at once. Each has a counter that the notify loops use as
     * their bound.
     */
    protected final List<ChangeListener> mChangeListeners = new ArrayList<ChangeListener>();
    protected final List<HierarchyChangeListener> mHierarchyChangeListeners = new ArrayList<HierarchyChangeListener>();
    protected final List<VisibilityChangeListener> mVisibilityChangeListeners = new ArrayList<VisibilityChangeListener>();
    protected final List<BoundsChangeListener> mBoundsChangeListeners = new ArrayList<BoundsChangeListener>();
    
    /**
     * Each counter must equal its list's size. add increments it, and remove decrements it only
     * when an element was actually removed. A list changed without its counter makes the loops
     * skip listeners or index past the end.
     */
    protected int mNbrChangeListeners;
    protected int mNbrHierarchyChangeListeners;
    protected int mNbrVisibilityChangeListeners;
    protected int mNbrBoundsChangeListeners;
    
    /** Temporary list for collecting an added component and its descendants for recursive hierarchy change listeners. */
    protected List<Component> mAddedRecursiveQueue;
    
    /** Temporary list for collecting a removed component and its descendants for recursive hierarchy change listeners. */
    protected List<Component> mRemovedRecursiveQueue;
    
    /**
     * Add listener for notification of size changes of components.
     */
    public void addListener(BoundsChangeListener listener) {
        // Duplicates are allowed, and each entry is notified.
        mBoundsChangeListeners.add(listener);
        mNbrBoundsChangeListeners++;
    }
    
    /**
     * Add listener for notifying changes to components.
     * @param listener The listener to attach.
     */
    public void addListener(ChangeListener listener) {
        mChangeListeners.add(listener);
        mNbrChangeListeners++;
    }
    
    /**
     * Add listener for notifying changes in the scene graph structure.
     * <br>Any number of listeners can be attached.
     * 
     * @param listener Listener that should be notified of changes to the structure.
     */
    public void addListener(HierarchyChangeListener listener) {
        mHierarchyChangeListeners.add(listener);
        mNbrHierarchyChangeListeners++;
    }
    
    /**
     * Add listener for notification of visibility and culling changes of components.
     * @param listener The listener to attach.
     */
    public void addListener(VisibilityChangeListener listener) {
        mVisibilityChangeListeners.add(listener);
        mNbrVisibilityChangeListeners++;
    }
    
    /** Notify change listeners about the alpha of a component being changed. */
    void notifyAlphaChanged(Component component, float alpha) {
        for (int i=0; i<mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onAlphaChanged(component, alpha);
        }
    }
    
    /** Notify listener about a scene component being added. */
    protected void notifyComponentAdded(Component component, Component parent) {
        // Recursive listeners get the component and every descendant, each with a null parent.
        // Plain listeners get only the component and its parent.
        for (int i=0; i<mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            if (listener instanceof HierarchyChangeListener.Recursive) {
                notifyComponentAddedRecursive((HierarchyChangeListener.Recursive)listener,
                        component, parent);
                
            } else {
                listener.onComponentAdded(component, parent);
            }
        }
    }
    
    /** Notify recursive listener about a scene component and all its descendants being added. */
    protected void notifyComponentAddedRecursive(HierarchyChangeListener.Recursive listener,
            Component component, Component parent) {
        
        // The queue is created on the first recursive notification and reused afterwards.
        if (mAddedRecursiveQueue == null)
            mAddedRecursiveQueue = new ArrayList<Component>();
        
        // A non-empty queue means this call comes from a callback during an ongoing delivery. The
        // new components are then only appended, and the outer loop delivers them.
        boolean wasEmpty = mAddedRecursiveQueue.isEmpty();
        putInRecursiveQueue(component, mAddedRecursiveQueue);
        
        if (wasEmpty) {
            // size() is reread on each pass so that entries appended during callbacks are
            // delivered too.
            for (int i=0; i<mAddedRecursiveQueue.size(); i++) {
                listener.onComponentAdded(mAddedRecursiveQueue.get(i), null);
                mAddedRecursiveQueue.set(i, null); // null to not leak memory by keeping references
            }
            // The queue is left empty so the next notification starts a new delivery.
            mAddedRecursiveQueue.clear();
        }
    }
    
    /** Notify listener about a scene component being removed. */
    protected void notifyComponentRemoved(Component component, Component parent) {
        for (int i=0; i<mNbrHierarchyChangeListeners; i++) {
            HierarchyChangeListener listener = mHierarchyChangeListeners.get(i);
            if (listener instanceof HierarchyChangeListener.Recursive) {
                notifyComponentRemovedRecursive((HierarchyChangeListener.Recursive)listener,
                        component);
                
            } else {
                listener.onComponentRemoved(component, parent);
            }
        }
    }
    
    /** Notify recursive listener about a scene component and all its descendants being removed. */
    protected void notifyComponentRemovedRecursive(HierarchyChangeListener.Recursive listener,
            Component component) {
        
        if (mRemovedRecursiveQueue == null)
            mRemovedRecursiveQueue = new ArrayList<Component>();
        
        // The same re-entrancy rule applies as for added components. The queues are separate, so
        // an add made during a removal callback starts its own delivery.
        boolean wasEmpty = mRemovedRecursiveQueue.isEmpty();
        putInRecursiveQueue(component, mRemovedRecursiveQueue);
        
        if (wasEmpty) {
            for (int i=0; i<mRemovedRecursiveQueue.size(); i++) {
                // The former parent is not passed on, so recursive listeners always receive null
                // here.
                listener.onComponentRemoved(mRemovedRecursiveQueue.get(i), null);
                mRemovedRecursiveQueue.set(i, null); // null to not leak memory by keeping references
            }
            mRemovedRecursiveQueue.clear();
        }
    }
    
    /** Notify culling change to listeners */
    void notifyCullingChanged(Component component, boolean culled) {
        for (int i=0; i<mNbrVisibilityChangeListeners; i++) {
            mVisibilityChangeListeners.get(i).onCullingChanged(component, culled);
        }
    }
    
    /** Notify change listeners about the id of a component being changed. */
    void notifyIdChanged(Component component, int id) {
        for (int i=0; i<mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onIdChanged(component, id);
        }
    }
    
    /** Notify change listeners about the name of a component being changed. */
    void notifyNameChanged(Component component, String name) {
        for (int i=0; i<mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onNameChanged(component, name);
        }
    }
    
    /** Notify change listeners about the order of a component being set. */
    void notifyOrderSet(Component component, float order) {
        for (int i=0; i<mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onOrderChanged(component, order);
        }
    }
    
    /** Notify listeners about a property being removed. */
    void notifyPropertyRemoved(Component component, Object key, Object oldValue) {
        for (int i=0; i<mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onPropertyRemoved(component, key, oldValue);
        }
    }
    
    /** Notify listeners about a property being set. */
    void notifyPropertySet(Component component, Object key, Object value) {
        for (int i=0; i<mNbrChangeListeners; i++) {
            mChangeListeners.get(i).onPropertySet(component, key, value);
        }
    }
    
    /** Notify bounds change listeners about a component being resized. */
    void notifySizeChanged(Component component, float width, float height) {
        for (int i=0; i<mNbrBoundsChangeListeners; i++) {
            mBoundsChangeListeners.get(i).onSizeChanged(component, width, height);
        }
    }
    
    /** Notify listeners about visibility change */
    void notifyVisibilityChanged(Component component, boolean visible) {
        for (int i=0; i<mNbrVisibilityChangeListeners; i++) {
            mVisibilityChangeListeners.get(i).onVisibilityChanged(component, visible);
        }
    }
    
    protected void putInRecursiveQueue(Component component, List<Component> queue) {
        // Components are queued in pre-order, each before its descendants. A with children B
        // (itself with child D) and C yields A, B, D, C. Recursion depth follows tree depth.
        queue.add(component);
        for (int i=0, n=component.getNbrChildren(); i<n; i++) {
            putInRecursiveQueue(component.getChild(i), queue);
        }
    }
    
    /**
     * Remove listener for bounds change notifications.
     */
    public void removeListener(BoundsChangeListener listener) {
        // One occurrence is removed, and the counter drops only when something was removed.
        if (mBoundsChangeListeners.remove(listener)) {
            mNbrBoundsChangeListeners--;
        }
    }
    
    /**
     * Remove listener for hierarchy change notification.
     */
    public void removeListener(HierarchyChangeListener listener) {
        if (mHierarchyChangeListeners.remove(listener)) {
            mNbrHierarchyChangeListeners--;
        }
    }
    
    /**
     * Interface for notifying about changes to properties of components.
     */
    public interface ChangeListener {
        
        public void onAlphaChanged(Component component, float alpha);
        
        public void onIdChanged(Component component, int id);
        
        public void onNameChanged(Component component, String name);
        
        public void onOrderChanged(Component component, float order);
        
        /**
         * Property was removed from component 
         */
        public void onPropertyRemoved(Component component, Object key, Object oldValue);
        
        /**
         * Property was changed for component 
         */
        public void onPropertySet(Component component, Object key, Object value);
        
        /**
         * Helper class implementing all methods of ChangeListener as empty methods.
         */
        abstract class Adapter implements ChangeListener {
            
            @Override
            public void onAlphaChanged(Component component, float alpha) {
                // Do nothing
            }
            
            @Override
            public void onIdChanged(Component component, int id) {
                // Do nothing
            }
            
            @Override
            public void onNameChanged(Component component, String name) {
                // Do nothing
            }
            
            @Override
            public void onOrderChanged(Component component, float order) {
                // Do nothing
            }
            
            @Override
            public void onPropertyRemoved(Component component, Object key, Object oldValue) {
                // Do nothing
            }
            
            @Override
            public void onPropertySet(Component component, Object key, Object value) {
                // Do nothing
            }
        }
    }
    
    public interface BoundsChangeListener {
        
        public void onSizeChanged(Component component, float width, float height);
    }
    
    /**
     * Interface for notifying about changes to the scene structure.
     */
    public interface HierarchyChangeListener {
        
        public void onComponentAdded(Component added, Component parent);
        
        /**
         * @param removed The removed component.
         * @param parent The former parent, or null when notified as a recursive listener.
         */
        public void onComponentRemoved(Component removed, Component parent);
        
        /**
         * A recursive hierarchy change listener gets notified for the added or
         * removed component and all of its descendants, with a null parent.
         */
        public interface Recursive extends HierarchyChangeListener {
        }
    }
    
    /**
     * Interface for notifying about visibility and culling changes of components.
     */
    public interface VisibilityChangeListener {
        
        public void onCullingChanged(Component component, boolean isCulled);
        
        public void onVisibilityChanged(Component component, boolean isVisible);
    }
}
