package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;

/**
 * A "Mock" test container view that keeps track of all component-views (mocks) and component-text-views (mocks).
 * <p>
 * This is a {@link android.widget.FrameLayout} used to provide a screen representation of
 * a {@link com.velnenor.flix.components.Scene} that only contains component+id
 * mirror views {@link ProxyView}, component+text mirror TextView {@link ProxyTextView}
 * and/or component+name mirror TextView {@link ProxyTextView}.
 * <p>
 * The component types that is mirrored by the mock container view can be specified by the
 * component types bit mask (see {@link #ProxyViewRoot(Context,Scene,int)}).
 * <p>
 * The existing components of the scene are mirrored on construction, and the component
 * hierarchy event mechanism is used to add/remove component-views and component-text-views
 * when the scene changes.
 */
public class ProxyViewRoot extends FrameLayout {
    
    /**
     * The component types to create corresponding proxies for
     */
    protected final int mComponentTypes;
    
    
    /**
     * Create a mock root view for the scene, mirroring components with id and text components
     * @param context The context to use for creating new views
     * @param scene The scene which root is the root mock view for.
     */
    public ProxyViewRoot(final Context context, final Scene scene) {
        // 3 is flags 1 and 2, covering components with an id and text components.
        this(context, scene, 3);
    }
    
    /**
     * Create a mock root view for the scene
     * @param context The context to use for creating new views
     * @param scene The scene which root is the root mock view for. Changing scene not allowed.
     * @param componentTypes Bitmask to say which component types to create mirrors for
     * (1: components with id, 2: text components, 4: components with name, -1: all components).
     * @see TestProxy
     */
    public ProxyViewRoot(final Context context, final Scene scene, int componentTypes) {
        super(context);
        mComponentTypes = componentTypes;
        
        // The listener mirrors later changes, while the traversal below mirrors the components
        // already in the scene, including the scene itself.
        scene.getListeners().addListener(new ComponentListeners.HierarchyChangeListener() {

            @Override
            public void onComponentAdded(Component component, Component parent) {
                addProxyViewsForTree(component);
            }

            @Override
            public void onComponentRemoved(Component component, Component parent) {
                removeProxyViewsForTree(component);
            }
        });
        
        addProxyViewsForTree(scene);
        
        // Nothing is drawn; draw and dispatchDraw are empty as well.
        setWillNotCacheDrawing(true);
        setWillNotDraw(true);
    }

    /**
     * @param component A component
     * @return True if the component has an id, otherwise false
     */
    protected static boolean isComponentWithId(final Component component) {
        // -1 means no id is assigned.
        return component.getId() != -1;
    }
    
    /**
     * @param component A component
     * @return True if the component has a non-empty name, otherwise false
     */
    protected static boolean isComponentWithName(final Component component) {
        return component.getName() != null && component.getName().length() > 0;
    }
    
    /**
     * @param component A component
     * @return True if the component is a {@link Component.TextComponent}
     * otherwise false
     */
    protected static boolean isTextComponent(final Component component) {
        return component instanceof Component.TextComponent;
    }
    
    /**
     * Create a proxy view for the component and add it to the mock container view
     * @param component The component to create and add mock view for
     * @return The proxy view created and added, or null if nothing was created.
     */
    protected View addProxyView(final Component component) {
        View proxyView = onCreateProxyView(getContext(), component);
        if (proxyView != null) {
            proxyView.setId(component.getId());
            ((TestProxy)proxyView).onAddedForComponent(component);
            addView(proxyView);
        }
        return proxyView;
    }
    
    /**
     * Add a proxy view for all proxyable components and all it's proxyable descendants in the hierarchy
     * @param component The root of the traversed subtree
     */
    protected void addProxyViewsForTree(final Component component) {
        // Visits the whole subtree parent first; children are visited even when their parent gets
        // no proxy.
        addProxyView(component);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            addProxyViewsForTree(component.getChild(i));
        }
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Do nothing
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Do nothing
    }
    
    /**
     * Find a proxy view mapped against the given component
     * @param component The component to find the proxy for.
     * @return The proxy view, or null if it was not found 
     */
    protected View findProxyView(final Component component) {
        int nbrViews = this.getChildCount();
        for (int i = 0; i < nbrViews; i++) {
            View t = this.getChildAt(i);
            // Matches by identity and returns the first proxy found; the search is linear in the
            // number of child views.
            if (t instanceof TestProxy && ((TestProxy)t).getComponent() == component) {
                return t;
            }
        }
        return null;
    }
    
    /**
     * Create a view based on the information inside the component and context supplied.
     * The view returned is then added by {@link #addProxyView(Component)}.
     * <p>
     * Specially treated component variants:
     *   <li>{@link Component.TextComponent},<br>
     *       which componentTypes flag 2 is next checked</li>
     *   <li>all components with id != -1,<br>
     *       which componentTypes flag 1 is next checked</li>
     *   <li>all components with valid name,<br>
     *       which componentTypes flag 4 is next checked</li>
     * <p>
     * Remaining components not specially treated:
     *   <li>all other components<br>
     *       which componentTypes must be -1 to be included</li>
     * <p>
     * @param context The context to use for the view
     * @param component The component to create the view for
     * @return The created view, or null if nothing should be added for this component.
     */
    protected View onCreateProxyView(final Context context, final Component component) {
        View view = null;
        // Checks run in this order and the first matching kind decides. A TextComponent with flag
        // 2 unset gets no proxy even if it has an id and flag 1 is set. A component with both an
        // id and a name gets a ProxyView under flag 1, or nothing if only flag 4 is set.
        if (isTextComponent(component)) {
            if ((mComponentTypes & 2) != 0) {
                view = new ProxyTextView(context, component);
            }
        } else if (isComponentWithId(component)) {
            if ((mComponentTypes & 1) != 0) {
                view = new ProxyView(context, component);
            }
        } else if (isComponentWithName(component)) {
            if ((mComponentTypes & 4) != 0) {
                view = new ProxyTextView(context, component);
            }
        } else if (mComponentTypes == -1) {
            view = new ProxyView(context, component);
        }
        return view;
    }
    
    /**
     * Remove a proxy view mapped against the given component
     * @param component The component to remove the proxy for.
     * @return The removed proxy view or null if nothing was removed 
     */
    protected View removeProxyView(final Component component) {
        // Only the first proxy found for the component is removed.
        View proxyView = findProxyView(component);
        if (proxyView != null) {
            removeView(proxyView);
        }
        return proxyView;
    }
    
    /**
     * Remove all proxies for all proxyable components and all it's proxyable descendants in the hierarchy
     * @param component The root of the traversed subtree
     */    
    protected void removeProxyViewsForTree(final Component component) {
        // Removes proxies for the whole subtree, mirroring addProxyViewsForTree; components
        // without a proxy are passed over.
        removeProxyView(component);
        int nbrChildren = component.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            removeProxyViewsForTree(component.getChild(i));
        }
    }
}
