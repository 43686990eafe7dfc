/*
 * Drives the customization UI as a stack of grid menus, each a CuiGridView bound to a CuiGridModel
 * through a CuiGridAdapter and added under a host component. Clicking a category item pushes a new
 * menu, and back pops one. Clicking a leaf item either hands an app, shortcut or widget to
 * CuiCallbackHandler for placement on the desktop or applies a wallpaper. A long press starts a
 * drag whose result comes back through one shared DragSource. Animated pushes and pops disable
 * scene touch until their animations finish. Package and configuration changes rebuild every
 * stacked menu with fresh models and no animation, and onDestroy unregisters the package listener
 * before tearing all menus down.
 */
package com.velnenor.home.desktop.cui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.cui.CuiGridAdapter;
import com.velnenor.home.cui.CuiGridAppModel;
import com.velnenor.home.cui.CuiGridHandler;
import com.velnenor.home.cui.CuiGridItem;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.cui.CuiGridMainMenuModel;
import com.velnenor.home.cui.CuiGridModel;
import com.velnenor.home.cui.CuiGridShortcutModel;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.cui.CuiGridWallpaperItem;
import com.velnenor.home.cui.CuiGridWallpaperModel;
import com.velnenor.home.cui.CuiGridWidgetFirstLevelModel;
import com.velnenor.home.cui.CuiGridWidgetGroupItem;
import com.velnenor.home.cui.CuiGridWidgetLeafItem;
import com.velnenor.home.cui.CuiGridWidgetSecondLevelModel;
import com.velnenor.home.cui.CuiWidgetLoadHelper;
import com.velnenor.home.cui.HeaderView;
import com.velnenor.home.cui.WallpaperProvider;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopPreferences;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.xmarshmallow.home.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

/**
 * Contains business logic related to the presentation of the CustomizeUi.
 * It serves as the presenter in a Model-View-Presenter (MVP) pattern.
 * <p>
 * For the CustomizeUi this class acts as an stateful object that in combination with a set of
 * gridmodels and views are retaining the state of the ui, independent of the type of component
 * it's being presented on (desktop etc).
 */
public class CuiPresenter {
    /**
     * Minimum spacing between two applied wallpaper changes. Requests that arrive inside this
     * window are merged into one delayed apply by setWallpaper.
     */
    private static final int WALLPAPER_APPLY_INTERVAL_MS = 1000;
    /**
     * Open menus in push order, with the visible, active menu on top. Each entry keeps its view,
     * its model and the focused item saved when a newer menu covered it.
     */
    private final Stack<CuiMenu> mMenuStack = new Stack<CuiMenu>();

    private final Context mContext;
    private final Scene mScene;
    private final ResourceHandler mResourceHandler;
    private final PackageHandler mPackageHandler;
    private final TransferHandler mTransferHandler;
    private final CuiCallbackHandler mCuiCallbackHandler;
    private final KeyboardFocusManager mKeyboardFocusManager;
    private final Handler mMainThreadHandler;
    /**
     * Host component that every grid view is added to and removed from, reached through
     * getHostView.
     */
    private final Component mLayer;
    private final UserSettings mUserSettings;
    private final IntentHandler mIntentHandler;
    private final DesktopPreferences mDesktopPreferences;
    private final String mDesktopPageViewName;
    private final ShortcutManager mShortcutManager;
    /**
     * Set to true in the constructor and changed only by updateOrientation. readConfiguration
     * reads it to choose the padding edge, so grid sizes reflect a new orientation only after the
     * next updateConfiguration.
     */
    private boolean mIsPortrait;
    /**
     * Resource flag read in readConfiguration. Combined with mIsPortrait in isMenuHorizontal, it
     * decides whether menus sit along the bottom edge or the right edge.
     */
    private boolean mHasHorizontalMenuInLandscape;
    /**
     * The open and close animations run push and pop transitions; the show and hide animations
     * slide the top menu in or out. Each is kept in a field so it can be stopped or removed before
     * a competing one starts.
     */
    private ComponentAnimation mOpenAnimation;
    private ComponentAnimation mCloseAnimation;
    private ComponentAnimation mShowAnimation;
    private ComponentAnimation mHideAnimation;
    /**
     * Latest wallpaper item chosen by click or drop. The delayed runnable reads this field when it
     * fires, so a burst of choices ends with the most recent one.
     */
    private CuiGridWallpaperItem mSelectedWallpaperItem;
    /**
     * Uptime of the last applied wallpaper change. Its initial value of zero lets the first change
     * apply at once.
     */
    private long mLastWallpaperChangeTime;
    /**
     * Both heights include a system offset added in readConfiguration. In the vertical layout they
     * are used as the grid width instead.
     */
    private float mGridViewHeightSmall = 0;
    private float mGridViewHeightLarge = 0;
    private int mGridHeaderIconWidth = 0;
    private int mGridHeaderIconHeight = 0;
    private boolean mShowGridHeader = false;
    /**
     * Stays at 200 only until readConfiguration, called from the constructor, replaces it with the
     * resource value.
     */
    private long mCuiOpenGridViewTransitionDuration = 200;
    /**
     * Each listener gets onLongPressItem every time a drag is started from a grid item.
     */
    private final List<CuiPresenterListener> mListeners = new ArrayList<CuiPresenterListener>();
    /**
     * Screen density, used to turn the 8 dp drag-preview padding into pixels.
     */
    private final float mDensity;
    /**
     * Desktop cell size in pixels. It is multiplied by a widget's span to size the drag preview.
     */
    private int mCellWidth;
    private int mCellHeight;
    private final OnPackageChangeListener mOnPackageChangeListener;

    /**
     * One drag source shared by every drag started in handleGridItemLongPressed. A completed drop
     * is tracked by item type and announced for accessibility, except a wallpaper drop, which
     * applies the wallpaper instead. A canceled drop does nothing.
     */
    private final DragSource mDragSource = new DragSource() {
        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // The cast holds because handleGridItemLongPressed only ever starts transfers with
            // CuiTransferable instances.
            CuiGridItem cuiItem = ((CuiTransferable)transferable).getCuiItem();

            if (cuiItem != null) {
                Item item = cuiItem.getItem();
                switch (cuiItem.getGridItemType()) {
                    case ITEM_SHORTCUT_LEAF:
                        if (item instanceof ShortcutItem) {
                            TrackingUtil.sendEvent("CUI", "ShortcutAddedByDrag",
                                    TrackingUtil.getTrackingName(item),
                                    0L);
                        }
                        announceItemAddedToDesktop();
                        break;
                    case ITEM_APP_LEAF:
                        if (item instanceof ActivityItem) {
                            TrackingUtil.sendEvent("CUI", "AppAddedByDrag",
                                    TrackingUtil.getTrackingName(item),
                                    0L);
                        }
                        announceItemAddedToDesktop();
                        break;
                    case ITEM_WIDGET_LEAF:
                        if (item != null) {
                            if (item instanceof CuiGridWidgetLeafItem) {
                                TrackingUtil.sendEvent("CUI", "WidgetAddedByDrag",
                                        TrackingUtil.getTrackingName(item),
                                        0L);
                            }
                        }
                        announceItemAddedToDesktop();
                        break;
                    case ITEM_WALLPAPER_LEAF:
                        // A dropped wallpaper becomes the selected item and goes through the same
                        // throttled setWallpaper path as a click.
                        mSelectedWallpaperItem = (CuiGridWallpaperItem)cuiItem;
                        setWallpaper((CuiGridWallpaperItem)cuiItem);
                        String imagePath = mSelectedWallpaperItem.getImagePath();
                        // A null image path is tracked under a fixed label instead of the path.
                        TrackingUtil.sendEvent("CUI", "WallpaperChangedByDrag",
                                imagePath == null ? "unknown image path" : imagePath,
                                0L);
                        break;
                    case ITEM_MAIN_MENU_SETTINGS:
                    case ITEM_MAIN_MENU_THEMES:
                    case ITEM_MAIN_MENU_WALLPAPERS:
                    case ITEM_MAIN_MENU_WIDGETS_AND_APPS:
                    case ITEM_WIDGETS_GROUP:
                    case ITEM_WIDGETS_MORE_APP_GROUP:
                    case ITEM_WIDGETS_MORE_SHORTCUT_GROUP:
                    case ITEM_WALLPAPERS_MORE_PICKER:
                    // Category items end up here and are only announced. Long pressing them
                    // creates no transferable, so no drag of them is started here.
                    default:
                        announceItemAddedToDesktop();
                        break;
                }
            }
        }

        @Override
        public void onTransferCanceled(Transferable transferable) {
        }

        // Sends the spoken "added to home screen" announcement only while scene accessibility is
        // enabled.
        private void announceItemAddedToDesktop() {
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_added_to_home_screen));
            }
        }
    };

    /**
     * Passed to every CuiGridAdapter built in addMenuAtTop. It routes clicks and long presses from
     * any grid item back into this presenter.
     */
    private final CuiGridItemView.CuiGridItemEventListener mGridItemEventListener =
            new CuiGridItemView.CuiGridItemEventListener() {
        @Override
        public void onGridItemClicked(CuiGridItem cuiGridItem) {
            handleGridItemClicked(cuiGridItem);
        }

        @Override
        public void onGridItemLongPressed(CuiGridItemView cuiItemview, float x, float y) {
            handleGridItemLongPressed(cuiItemview, x, y);
        }
    };

    private final HeaderView.CuiHeaderViewEventListener mGridHeaderEventListener =
            new HeaderView.CuiHeaderViewEventListener() {
        @Override
        public void onHeaderClicked() {
            handleGridHeaderClicked();
        }
    };

    /**
     * Gets the shortcut produced after addShortcut's intent completes and hands it to the callback
     * handler as a 1 by 1 item. A failed shortcut is ignored.
     */
    private final ShortcutManager.OnShortcutCreatedListener mOnShortcutEventListener =
            new ShortcutManager.OnShortcutCreatedListener() {

        @Override
        public void onShortcutCreated(ShortcutItem shortcut) {
            mCuiCallbackHandler.onItemClicked(shortcut, 1, 1);
        }

        @Override
        public void onShortcutFailed() {
        }
    };

    /**
     * Posted on the scene handler by setWallpaper when a change falls inside the throttle window.
     * When it runs, it re-enters setWallpaper with whatever item is selected at that moment.
     */
    private final Runnable mDelayedWallpaperChangeRunnable =
            new Runnable() {
        @Override
        public void run() {
            setWallpaper(mSelectedWallpaperItem);
        }
    };

    /**
     * Model listener for animated pushes. It waits for the model to finish loading before binding
     * the adapter and starting the open transition, so the new grid slides in already filled.
     */
    private class AnimationModelListener implements CuiGridModel.CuiGridModelListener {
        private final CuiGridView mOpenGridView;
        private final CuiGridAdapter mAdapter;
        private final CuiGridView mCloseGridView;

        public AnimationModelListener(CuiGridView openGridView,
                CuiGridAdapter adapter, CuiGridView closeGridView) {
            mOpenGridView = openGridView;
            mAdapter = adapter;
            mCloseGridView = closeGridView;
        }

        @Override
        public void onModelLoaded() {
            mOpenGridView.setAdapter(mAdapter);
            // No close listener is given, so the covered view only fades out and stays in the
            // host. It remains available when back pops the new menu.
            openCloseGridViewMenu(mOpenGridView, mCloseGridView, null);
        }

        @Override
        public void onModelItemChanged(int index) {
        }
    }

    /**
     * Stores the collaborators, reads the resource-driven layout values and registers for package
     * changes. Call onDestroy to undo the registration.
     */
    public CuiPresenter(Context context, Scene scene, CuiCallbackHandler cuiCallbackHandler,
            ResourceHandler res, PackageHandler packageHandler, TransferHandler transferHandler,
            Component parentComponent, KeyboardFocusManager keyboardFocusManager,
            ShortcutManager shortcutManager, Handler mainThreadHandler,
            UserSettings userSettings, IntentHandler intentHandler,
            DesktopPreferences desktopPreferences, String desktopPageViewName) {
        mContext = context;
        mScene = scene;
        mCuiCallbackHandler = cuiCallbackHandler;
        mResourceHandler = res;
        mPackageHandler = packageHandler;
        mKeyboardFocusManager = keyboardFocusManager;
        mShortcutManager = shortcutManager;
        mMainThreadHandler = mainThreadHandler;
        // Orientation is assumed to be portrait until updateOrientation reports otherwise.
        mIsPortrait = true;
        mUserSettings = userSettings;
        mIntentHandler = intentHandler;
        mDesktopPreferences = desktopPreferences;
        mDesktopPageViewName = desktopPageViewName;
        // readConfiguration needs only mContext and mIsPortrait, and both are already set at this
        // point.
        readConfiguration();
        mLayer = parentComponent;
        mTransferHandler = transferHandler;
        mDensity = mContext.getResources().getDisplayMetrics().density;
        // Every package event rebuilds all open menus, so the app, shortcut and widget grids
        // follow what is installed. A package coming or going while a menu is open closes nothing;
        // the menus come back with reloaded models.
        mOnPackageChangeListener = new OnPackageChangeListener() {
            @Override
            public void onPackagesUnavailable(
                    String[] packages,
                    UserHandle user) {
                restoreAllMenus();
            }
            @Override
            public void onPackagesAvailable(
                    String[] packages,
                    UserHandle user) {
                restoreAllMenus();
            }
            @Override
            public void onPackageRemoved(
                    String packageName,
                    UserHandle user) {
                restoreAllMenus();
            }
            @Override
            public void onPackageChanged(
                    String packageName,
                    UserHandle user) {
                restoreAllMenus();
            }
            @Override
            public void onPackageAdded(
                    String packageName,
                    UserHandle user) {
                restoreAllMenus();
            }
        };
        // A Handler built with no arguments binds to the looper of the thread running this
        // constructor. That thread must therefore have a Looper, and package callbacks are
        // delivered on it.
        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener, new Handler());
    }

    /**
     * Update configurations that depend on host orientation.
     * @param isPortrait True if the current orientation of the host is portrait
     */
    public void updateOrientation(boolean isPortrait) {
        // Only stores the flag. Sizes and padding are recomputed the next time updateConfiguration
        // calls readConfiguration.
        mIsPortrait = isPortrait;
    }

    /**
     * Update the GUI configuration when screen changed.
     * @param configurationChanged set to true if orientation changed to take actions.
     *
     */
    public void updateConfiguration(boolean configurationChanged) {
        // Resources are re-read on every call, so new values apply to menus created later even
        // when no rebuild is requested.
        readConfiguration();
        if (configurationChanged) {
            // Rebuilding recreates each grid view with the new size and placement. Non-animated
            // re-adding makes the top menu visible again.
            restoreAllMenus();

            // During an ongoing drag, the rebuilt top menu is hidden again right after
            // restoreAllMenus has shown it.
            if (mTransferHandler.isInTransfer()) {
                CuiMenu currentMenu = mMenuStack.empty() ? null : mMenuStack.lastElement();
                if (currentMenu != null) {
                    currentMenu.view.setVisible(false);
                }
            }
        }
    }

    /**
     * Listeners are kept in insertion order with no duplicate check, so a listener added twice is
     * notified twice.
     */
    public void addListener(CuiPresenterListener presenterListener) {
        mListeners.add(presenterListener);
    }

    public void removeAllListener() {
        mListeners.clear();
    }

    /**
     * Starts a fresh stack holding one root menu of the requested type, animated in, with the menu
     * change notified. A type not handled below leaves the stack empty.
     */
    public void enterCustomizationMode(CuiGridHandler.CuiGridType initialCuiMenuType) {
        // Menus left open from before are destroyed without animation or notification.
        if (!mMenuStack.isEmpty()) {
            removeAllMenus();
        }

        switch (initialCuiMenuType) {
            case GRID_APPS:
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_APPS,
                        new CuiGridAppModel(mContext, mResourceHandler, mPackageHandler,
                                mUserSettings),
                        true);
                break;
            case GRID_MAIN_MENU:
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_MAIN_MENU,
                        new CuiGridMainMenuModel(mContext),
                        true);
                break;
            case GRID_SHORTCUTS:
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_SHORTCUTS,
                        new CuiGridShortcutModel(mContext, mUserSettings), true);
                break;
            case GRID_WALLPAPERS:
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WALLPAPERS,
                        new CuiGridWallpaperModel(mContext), true);
                break;
            case GRID_WIDGETS:
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WIDGETS,
                        new CuiGridWidgetFirstLevelModel(mContext, mDesktopPreferences),
                        true);
                break;
            default:
                break;
        }
    }

    /**
     * Closes all open menus at once, without animation and without notifying a menu change. Does
     * nothing when no menu is open.
     */
    public void exitCustomizationMode() {
        removeAllMenus();
    }

    /**
     * Menus are horizontal in every portrait case. In landscape they are horizontal only when the
     * resource flag asks for it; otherwise they run vertically along the right edge.
     */
    private boolean isMenuHorizontal() {
        return mIsPortrait || mHasHorizontalMenuInLandscape;
    }

    /**
     * Recomputes grid sizes from resources. The padding comes from the bottom offset for
     * horizontal menus and from the right offset for vertical ones. For example, a 100 px small
     * height plus a 48 px bottom offset gives mGridViewHeightSmall = 148.
     */
    private void readConfiguration() {
        Resources res = mContext.getResources();
        mHasHorizontalMenuInLandscape = res.getBoolean(R.bool.cui_menu_horizontal_in_landscape);
        int paddingBottom = (isMenuHorizontal()) ? DisplayData.getBottomOffset()
                : DisplayData.getRightOffset();
        mGridViewHeightSmall = res.getDimension(R.dimen.cui_grid_height_small) + paddingBottom;
        mGridViewHeightLarge = res.getDimension(R.dimen.cui_grid_height_large) + paddingBottom;
        mShowGridHeader = res.getBoolean(R.bool.cui_grid_show_header);
        mCuiOpenGridViewTransitionDuration =
                res.getInteger(R.integer.cui_open_gridview_transition_duration);

        // Header icon sizes are read only when headers are enabled. Otherwise they keep their
        // earlier values, which start at zero.
        if (mShowGridHeader) {
            mGridHeaderIconWidth = res.getDimensionPixelSize(R.dimen.cui_grid_header_icon_width);
            mGridHeaderIconHeight = res.getDimensionPixelSize(R.dimen.cui_grid_header_icon_height);
        }
        // Cell sizes come from the application resource manager rather than from the context
        // resources used above.
        mCellWidth = HomeApplication.getResourceManager(mContext).getDimensionPixelSize(
                R.dimen.desktop_cell_width);
        mCellHeight = HomeApplication.getResourceManager(mContext).getDimensionPixelSize(
                R.dimen.desktop_cell_height);
    }

    /**
     * Builds a header from the decoded bar background, a per-type icon and a per-type title.
     * Clicks on it go to mGridHeaderEventListener.
     */
    private Component createGridHeader(CuiGridHandler.CuiGridType cuiMenuType, CuiGridModel model) {
        Bitmap bgImage = BitmapFactory.decodeResource(mContext
                .getResources(), R.drawable.cust_bar_back);
        Bitmap icon = getHeaderIcon(cuiMenuType);
        String title = getHeaderLabel(cuiMenuType, model);
        return (new HeaderView(mScene, mGridHeaderEventListener, icon, bgImage, title));
    }

    /**
     * Apps and shortcuts share one drawable. The main menu and any other type get a null icon,
     * scaled to the header icon size read in readConfiguration.
     */
    private Bitmap getHeaderIcon(CuiGridHandler.CuiGridType cuiMenuType) {
        Resources res = mContext.getResources();
        Bitmap icon = null;
        switch (cuiMenuType) {
            case GRID_APPS:
                icon = IconUtilities.createIconBitmap(mContext, mGridHeaderIconWidth,
                        mGridHeaderIconHeight, res.getDrawable(R.drawable.cust_bar_apps));
                break;
            case GRID_SHORTCUTS:
                icon = IconUtilities.createIconBitmap(mContext, mGridHeaderIconWidth,
                        mGridHeaderIconHeight, res.getDrawable(R.drawable.cust_bar_apps));
                break;
            case GRID_WALLPAPERS:
                icon = IconUtilities.createIconBitmap(mContext, mGridHeaderIconWidth,
                        mGridHeaderIconHeight, res.getDrawable(R.drawable.cust_bar_wallpapers));
                break;
            case GRID_WIDGETS:
                icon = IconUtilities.createIconBitmap(mContext, mGridHeaderIconWidth,
                        mGridHeaderIconHeight, res.getDrawable(R.drawable.cust_bar_widgets));
                break;
            default:
                break;
        }
        return icon;
    }

    /**
     * A second-level widget menu is titled with its group's label; the first level gets the
     * generic widgets title. Other types return null.
     */
    private String getHeaderLabel(CuiGridHandler.CuiGridType cuiMenuType, CuiGridModel model) {
        Resources res = mContext.getResources();
        String title = null;
        switch (cuiMenuType) {
            case GRID_APPS:
                title = res.getString(R.string.home_cui_title_apps);
                break;
            case GRID_SHORTCUTS:
                title = res.getString(R.string.home_cui_title_shortcuts);
                break;
            case GRID_WALLPAPERS:
                title = res.getString(R.string.home_cui_title_wallpapers);
                break;
            case GRID_WIDGETS:
                if (model instanceof CuiGridWidgetSecondLevelModel) {
                    title =
                            ((CuiGridWidgetSecondLevelModel) model).getWidgetGroupLabel();
                } else {
                    title = res.getString(R.string.home_cui_title_widgets);
                }
                break;
            default:
                break;
        }
        return title;
    }

    /**
     * Dispatches a click by item type. Leaf items are added to the desktop or applied as
     * wallpaper, category items push a new menu on top, and settings and themes launch activities.
     */
    private void handleGridItemClicked(CuiGridItem cuiGridItem) {
        CuiGridItem.CuiGridItemType type = cuiGridItem.getGridItemType();
        Item item = cuiGridItem.getItem();
        switch (type) {
            case ITEM_APP_LEAF:
                if (item instanceof ActivityItem) {
                    // The click works on a copy, so setting the page view name does not change the
                    // item held by the grid model.
                    ActivityItem activityItem = new ActivityItem((ActivityItem)item);
                    activityItem.setPageViewName(mDesktopPageViewName);
                    // Apps are handed over with a 1 by 1 span.
                    mCuiCallbackHandler.onItemClicked(activityItem, 1, 1);
                    TrackingUtil.sendEvent("CUI", "AppAddedByClick",
                            TrackingUtil.getTrackingName(activityItem),
                            0L);
                }
                break;
            case ITEM_MAIN_MENU_SETTINGS:
                showHomeSettings();
                TrackingUtil.sendEvent("CUI", "ItemClicked", "Settings", 0L);
                break;
            case ITEM_MAIN_MENU_THEMES:
                showThemePicker();
                TrackingUtil.sendEvent("CUI", "ItemClicked", "Themes", 0L);
                break;
            case ITEM_MAIN_MENU_WALLPAPERS:
                // A new model is built on every click, so reopening a category reloads its
                // content.
                CuiGridWallpaperModel cuiGridWallpaperModel =
                        new CuiGridWallpaperModel(mContext);
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WALLPAPERS, cuiGridWallpaperModel,
                        true);
                TrackingUtil.sendEvent("CUI", "ItemClicked", "Wallpapers", 0L);
                break;
            case ITEM_MAIN_MENU_WIDGETS_AND_APPS:
                CuiGridWidgetFirstLevelModel cuiGridWidgetFirstLevelModel =
                        new CuiGridWidgetFirstLevelModel(mContext, mDesktopPreferences);
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WIDGETS,
                        cuiGridWidgetFirstLevelModel,
                        true);
                TrackingUtil.sendEvent("CUI", "ItemClicked", "Widgets", 0L);
                break;
            case ITEM_SHORTCUT_LEAF:
                // The null check is covered by instanceof, which is false for null.
                if (item != null && item instanceof ShortcutItem) {
                    ShortcutItem shortcutItem = (ShortcutItem) item;
                    addShortcut(shortcutItem);
                    TrackingUtil.sendEvent("CUI", "ShortcutAddedByClick",
                            TrackingUtil.getTrackingName(shortcutItem),
                            0L);
                }
                break;
            case ITEM_WALLPAPER_LEAF:
                if (cuiGridItem instanceof CuiGridWallpaperItem) {
                    mSelectedWallpaperItem = (CuiGridWallpaperItem)cuiGridItem;
                    // Goes through the throttle, so rapid clicks on several wallpapers apply at
                    // most once per second, ending with the last one clicked.
                    setWallpaper((CuiGridWallpaperItem)cuiGridItem);
                    String imagePath = mSelectedWallpaperItem.getImagePath();
                    TrackingUtil.sendEvent("CUI", "WallpaperChangedByClick",
                            imagePath == null ? "unknown image path" : imagePath,
                            0L);
                }
                break;
            case ITEM_WALLPAPERS_MORE_PICKER:
                if (cuiGridItem instanceof CuiGridWallpaperItem) {
                    final CuiGridWallpaperItem cuiGridWallpaperItem =
                            (CuiGridWallpaperItem) cuiGridItem;
                    // The picker is started only when the picker item carries an item.
                    if (cuiGridWallpaperItem.getItem() != null) {
                        WallpaperProvider.startWallpaperPicker(cuiGridWallpaperItem, mContext);
                    }
                }
                break;
            case ITEM_WIDGET_LEAF:
                if (item instanceof CuiGridWidgetLeafItem) {
                    CuiGridWidgetLeafItem cuiWidgetLeafItem =
                            (CuiGridWidgetLeafItem) item;
                    // Widget type 2 is an advanced widget, type 1 a normal app widget
                    if (cuiWidgetLeafItem.getWidgetType() == 2) {
                        addAdvWidgetItem((CuiGridWidgetLeafItem)item);
                        TrackingUtil.sendEvent("CUI", "WidgetAddedByClick",
                                TrackingUtil.getTrackingName(cuiGridItem.getItem()),
                                0L);
                    } else if (cuiWidgetLeafItem.getWidgetType() == 1) {
                        addAppWidgetItem((CuiGridWidgetLeafItem)item);
                        TrackingUtil.sendEvent("CUI", "WidgetAddedByClick",
                                TrackingUtil.getTrackingName(cuiGridItem.getItem()),
                                0L);
                    }
                }
                break;
            case ITEM_WIDGETS_GROUP:
                // Opens the chosen group as a second-level widget menu on top of the first-level
                // one, without a tracking event.
                if (item instanceof CuiGridWidgetGroupItem) {
                    CuiGridWidgetGroupItem groupItem = (CuiGridWidgetGroupItem)item;
                    CuiGridWidgetSecondLevelModel cuiGridWidgetSecondLevelModel =
                            new CuiGridWidgetSecondLevelModel(mContext, groupItem);
                    addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WIDGETS,
                            cuiGridWidgetSecondLevelModel, true);
                }
                break;
            case ITEM_WIDGETS_MORE_APP_GROUP:
                CuiGridAppModel cuiGridAppModel =
                        new CuiGridAppModel(mContext, mResourceHandler, mPackageHandler,
                                            mUserSettings);
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_APPS,
                        cuiGridAppModel,
                        true);
                TrackingUtil.sendEvent("CUI", "ItemClicked", "Apps", 0L);
                break;
            case ITEM_WIDGETS_MORE_SHORTCUT_GROUP:
                CuiGridShortcutModel cuiGridShortcutModel =
                        new CuiGridShortcutModel(mContext, mUserSettings);
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_SHORTCUTS,
                        cuiGridShortcutModel,
                        true);
                TrackingUtil.sendEvent("CUI", "ItemClicked", "Shortcuts", 0L);
                break;
            default:
                break;
        }
    }

    /**
     * The header click is passed straight to the callback handler; the stack is left unchanged
     * here.
     */
    private void handleGridHeaderClicked() {
        mCuiCallbackHandler.onGridHeaderClicked();
    }

    /**
     * Loads an advanced widget asynchronously under a fresh random UUID, with callbacks delivered
     * through mMainThreadHandler. A successful load is offered for placement with the given span.
     * When no manager instance exists, nothing happens and no error is shown.
     */
    public void addAdvWidgetItem(String packageName, String className, final int spanX,
            final int spanY) {
        final HomeAdvWidgetManager advWidgetManager =
                HomeWidgetManagerFactory.getHomeAdvWidgetManagerInstance();
        if (advWidgetManager != null) {
            try {
                advWidgetManager.loadWidgetAsync(packageName, className,
                        UUID.randomUUID(), new HomeAdvWidgetManager.OnLoadListener() {
                            @Override
                            public void onAdvWidgetLoadingFailed(String pkgName, String clsName,
                                    UUID uuid) {
                                // A normal load failure shows a long toast. The silent failure
                                // variant below shows nothing.
                                Context context = mContext;
                                Toast.makeText(context,
                                        context.getString(R.string.home_error_adding_widget),
                                        Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onAdvWidgetLoadingFailedSilent(String packageName,
                                    String className, UUID uuid) {
                            }

                            @Override
                            public void onAdvWidgetLoaded(HomeAdvWidget widget) {
                                AdvWidgetItem item = new AdvWidgetItem(widget.getPackageName(),
                                        widget.getClassName(), widget.getId());
                                item.setPageViewName(mDesktopPageViewName);
                                // When the callback handler declines the placement, the loaded
                                // widget is removed from the manager so it is not left loaded
                                // without a desktop item.
                                if (!mCuiCallbackHandler.onItemClicked(item, spanX, spanY, true)) {
                                    advWidgetManager.removeWidget(item.getId());
                                }
                            }
                        }, mMainThreadHandler);
            } catch (IllegalArgumentException e) {
                Context context = mContext;
                Toast.makeText(context,
                        context.getString(R.string.home_error_adding_widget),
                        Toast.LENGTH_LONG).show();
                AdvWidgetExceptionHandler.logTrackAndPushExceptionToGA("AdvWidget", mContext,
                        packageName, className,
                        "Failed to add advanced widget item due to ", e);
            }
        }
    }

    /**
     * Fires a create-shortcut intent aimed at the component built from the item's package name and
     * label. The resulting shortcut arrives in mOnShortcutEventListener.
     */
    private void addShortcut(ShortcutItem item) {

        Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.setClassName(item.getPackageName(), item.getLabel());
        mShortcutManager.launchShortcutIntent(intent, mOnShortcutEventListener, mMainThreadHandler);
    }

    private void addAdvWidgetItem(CuiGridWidgetLeafItem cuiGridWidgetLeafItem) {
        addAdvWidgetItem(cuiGridWidgetLeafItem.getPackageName(),
                cuiGridWidgetLeafItem.getClassName(),
                cuiGridWidgetLeafItem.getSpanX(),
                cuiGridWidgetLeafItem.getSpanY());
    }

    /**
     * Registers an app widget asynchronously for the leaf's user. On success the new id is wrapped
     * in a WidgetItem and offered for placement with the leaf's span. If the placement is
     * declined, the id is released again.
     */
    private void addAppWidgetItem(
            final CuiGridWidgetLeafItem cuiWidgetLeafItem) {
        final String packageName = cuiWidgetLeafItem.getPackageName();
        final String className = cuiWidgetLeafItem.getClassName();

        final UserHandle user = cuiWidgetLeafItem.getUser();
        final HomeAppWidgetManager manager =
                HomeWidgetManagerFactory.getHomeAppWidgetManagerInstance();

        HomeAppWidgetManager.AppWidgetRegisteredCallback appWidgetRegisteredCallback =
                new HomeAppWidgetManager.AppWidgetRegisteredCallback() {

                    @Override
                    public void onAppWidgetRegistered(ComponentName componentName, int appWidgetId) {

                        final WidgetItem item = new WidgetItem(appWidgetId, packageName, className,
                                user);
                        item.setPageViewName(mDesktopPageViewName);
                        boolean shouldKeepWidget = mCuiCallbackHandler.onItemClicked(item,
                                cuiWidgetLeafItem.getSpanX(), cuiWidgetLeafItem.getSpanY(), true);

                        if (!shouldKeepWidget) {
                            manager.removeAppWidget(item.getAppWidgetId());
                        }
                    }

                    @Override
                    public void onAppWidgetRegistrationFailed(boolean isCanceled) {
                        // A failure caused by cancellation shows nothing; any other failure shows
                        // a short toast.
                        if(!isCanceled) {
                            Context context = mContext;
                            Toast.makeText(context,
                                    R.string.home_error_loading_widget,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };
        // When no manager instance exists, registration is skipped without any message.
        if(manager!=null){
            manager.registerAppWidgetAsync(packageName, className, user,
                    appWidgetRegisteredCallback, mMainThreadHandler);
        }
    }

    /**
     * Builds a transferable for the long-pressed item and starts a drag. Category items produce
     * none, so no drag starts and listeners are not notified.
     */
    private void handleGridItemLongPressed(final CuiGridItemView cuiItemView, float dragAnchorX, float dragAnchorY) {
        CuiGridItem item = cuiItemView.getCuiGridItem();
        CuiGridItem.CuiGridItemType type = item.getGridItemType();
        Item dataItem = item.getItem();
        DragSource dragSource = mDragSource;
        Transferable transferable = null;
        int rowSpan = item.getRowSpan();
        int colSpan = item.getColSpan();
        float zDragCoordinate = mCuiCallbackHandler.getZTransferCoordinate();
        switch (type) {
            case ITEM_APP_LEAF:
                // Apps and shortcuts are dragged as copies, so the dropped item is independent of
                // the one in the grid model.
                ActivityItem activityItem = new ActivityItem((ActivityItem) dataItem);
                transferable = new CuiTransferable(
                        cuiItemView, activityItem, cuiItemView.getIcon().getBitmap(), true, rowSpan, colSpan,
                        item, zDragCoordinate);
                break;
            case ITEM_SHORTCUT_LEAF:
                ShortcutItem shortcutItem = new ShortcutItem((ShortcutItem) dataItem);
                transferable = new CuiTransferable(
                        cuiItemView, shortcutItem, cuiItemView.getIcon().getBitmap(), true, rowSpan, colSpan,
                        item, zDragCoordinate);
                break;
            case ITEM_WALLPAPER_LEAF:
                Image wallpaperImage = cuiItemView.getIcon();
                // A wallpaper is dragged as its thumbnail scaled to twice its size with no desktop
                // item; a 120x80 thumbnail becomes 240x160. With no thumbnail bitmap, no drag
                // starts.
                if (wallpaperImage.getBitmap() != null) {
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(wallpaperImage.getBitmap(),
                            wallpaperImage.getBitmap().getWidth() * 2,
                            wallpaperImage.getBitmap().getHeight() * 2, true);
                    transferable = new CuiTransferable(cuiItemView, null, scaledBitmap,
                            false, rowSpan, colSpan, item, zDragCoordinate);
                }
                break;
            case ITEM_WIDGET_LEAF:
                CuiGridWidgetLeafItem cuiWidgetLeafItem = (CuiGridWidgetLeafItem)dataItem;
                // The preview fits the widget's span minus 8 dp. At density 2.0 the padding is 16
                // px, so a 2-column by 1-row widget with 100x120 px cells gets a 184x104 px
                // preview.
                int padding = Math.round(8 * mDensity);
                Bitmap widgetPreview = CuiWidgetLoadHelper.getWidgetPreviewBitmap(
                        mContext,
                        mContext.getPackageManager(),
                        (mCellWidth * colSpan) - padding,
                        (mCellHeight * rowSpan) - padding,
                        cuiWidgetLeafItem,
                        mPackageHandler.getMainUser());
                Item hsItem;
                // Type 1 is dragged as a WidgetItem with app widget id 0 and the leaf's user. Any
                // other type is dragged as an advanced widget item under a fresh random UUID.
                if (cuiWidgetLeafItem.getWidgetType() == 1) {
                    hsItem = new WidgetItem(
                            0,
                            dataItem.getPackageName(),
                            ((WidgetItem) dataItem).getClassName(),
                            cuiWidgetLeafItem.getUser());
                } else {
                    hsItem = new AdvWidgetItem(dataItem.getPackageName(),
                            ((WidgetItem) dataItem).getClassName(), UUID.randomUUID());
                }
                transferable = new CuiTransferable(
                        cuiItemView,
                        hsItem,
                        widgetPreview,
                        true,
                        rowSpan,
                        colSpan,
                        item,
                        zDragCoordinate);
                break;
            case ITEM_MAIN_MENU_SETTINGS:
            case ITEM_WIDGETS_MORE_APP_GROUP:
            case ITEM_WIDGETS_GROUP:
            case ITEM_MAIN_MENU_WALLPAPERS:
            case ITEM_MAIN_MENU_WIDGETS_AND_APPS:
            case ITEM_MAIN_MENU_THEMES:
            case ITEM_WIDGETS_MORE_SHORTCUT_GROUP:
            default:
                break;

        }
        if (transferable != null) {
            mTransferHandler.startTransfer(dragSource, 16,
                    transferable, dragAnchorX, dragAnchorY);
            // Listeners hear about the long press only after the transfer has started.
            notifyListeners();
        }
    }

    /**
     * Applies a wallpaper at most once per interval. With the last apply at t=5000, a request at
     * 5300 cancels any pending run and posts one with a 700 ms delay. At 6000 the runnable
     * re-enters here, 6000 >= 5000 + 1000 holds, and the latest selected item is applied.
     */
    private void setWallpaper(CuiGridWallpaperItem cuiitem) {
        if (cuiitem != null) {
            long currentTime = SystemClock.uptimeMillis();
            if (currentTime >= mLastWallpaperChangeTime + WALLPAPER_APPLY_INTERVAL_MS) {
                // The time is recorded before the null-path check, so a pathless item still starts
                // a new throttle window without applying anything.
                mLastWallpaperChangeTime = currentTime;
                String absPath = cuiitem.getImagePath();
                if (absPath != null) {
                    new WallpaperProvider.SetWallpaperTask(mContext).execute(absPath);
                }
            } else { // remove the instance that's already scheduled and add one with updated delay
                // Removing first keeps at most one delayed apply pending. Each repost aims at the
                // same end of the window.
                mScene.getHandler().removeCallbacks(mDelayedWallpaperChangeRunnable);
                long timeDiff = mLastWallpaperChangeTime + WALLPAPER_APPLY_INTERVAL_MS
                        - currentTime;
                mScene.getHandler().postDelayed(mDelayedWallpaperChangeRunnable, timeDiff);
            }
        }
    }

    /**
     * Listeners are called in the order they were added.
     */
    private void notifyListeners() {
        for (CuiPresenterListener presenterListener : mListeners) {
            presenterListener.onLongPressItem();
        }
    }

    private void showHomeSettings() {
        Intent intent = new Intent(mContext, HomeSettingsActivity.class);
        // CLEAR_TOP clears any activities above an existing settings instance in its task instead
        // of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntentHandler.launchActivity(intent);
    }

    private void showThemePicker() {
        // Launches the theme picker through an implicit action. NEW_TASK is also set for this
        // launch.
        Intent intent = new Intent("com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntentHandler.launchActivity(intent);
    }

    /**
     * Adds a {@link CuiMenu} to the stack, animating it in when its model is loaded.
     *
     * @param cuiMenuType That type of the menu to add.
     * @param gridModel That grid model to use for the menu.
     * @param notifyChanged If the menu change should be notified.
     */
    public void addMenuAtTop(CuiGridHandler.CuiGridType cuiMenuType, CuiGridModel gridModel,
            boolean notifyChanged) {
        // Same as the four-argument version with animation on.
        addMenuAtTop(cuiMenuType, gridModel, true, notifyChanged);
    }

    /**
     * Adds a {@link CuiMenu} to the stack.
     *
     * @param cuiMenuType That type of the menu to add.
     * @param gridModel That grid model to use for the menu.
     * @param animate If the menu should be animated in when its model is loaded.
     * @param notifyChanged If the menu change should be notified.
     */
    public void addMenuAtTop(CuiGridHandler.CuiGridType cuiMenuType,
            CuiGridModel gridModel, boolean animate, boolean notifyChanged) {
        // Loading starts before any model listener is attached below. The header is built from the
        // model too, which matters for the second-level widget title.
        gridModel.load();
        Component header = null;
        if (mShowGridHeader) {
            header = createGridHeader(cuiMenuType, gridModel);
        }

        final CuiGridView newGridView;
        float width;
        float height;
        switch (cuiMenuType) {
            case GRID_MAIN_MENU:
                //Main menu uses a special grid view, that has no header.
                if (mIsPortrait) {
                    width = mScene.getWidth();
                    height = mGridViewHeightSmall;
                } else if (mHasHorizontalMenuInLandscape) {
                    width = mScene.getWidth();
                    height = mGridViewHeightLarge;
                } else {
                    width = mGridViewHeightSmall;
                    height = mScene.getHeight();
                }
                newGridView = new CuiGridView(mScene, mIsPortrait, mHasHorizontalMenuInLandscape,
                        false, false, null);
                break;
            default:
                // All other menus use the large height, as height when horizontal and as width
                // when vertical.
                if (isMenuHorizontal()) {
                    width = mScene.getWidth();
                    height = mGridViewHeightLarge;
                } else {
                    width = mGridViewHeightLarge;
                    height = mScene.getHeight();
                }
                newGridView = new CuiGridView(mScene, mIsPortrait, mHasHorizontalMenuInLandscape,
                        true, false, header);
                break;
        }
        // The view is added hidden at its resting edge position. An animated push repositions it
        // in openCloseGridViewMenu before it becomes visible.
        newGridView.setVisible(false);
        getHostView().addChild(newGridView);
        newGridView.setSize(width, height);
        if (isMenuHorizontal()) {
            // The same anchor fractions are given for view and scene: bottom center when
            // horizontal, right center otherwise.
            Layouter.place(newGridView, 0.5f, 1.0f, mScene, 0.5f, 1.0f);
        } else {
            Layouter.place(newGridView, 1.0f, 0.5f, mScene, 1.0f, 0.5f);
        }
        CuiGridAdapter adapter = new CuiGridAdapter(mScene, gridModel, mGridItemEventListener);
        // The animated path defers adapter binding and the transition to AnimationModelListener
        // and disables touch until the open animation ends. The immediate path hides every menu
        // below, binds and shows now, and focuses the first item once the model has loaded.
        if (animate) {
            CuiMenu currentMenu = mMenuStack.isEmpty() ? null : mMenuStack.peek();
            CuiGridView previousGridView = currentMenu != null ? currentMenu.view : null;
            AnimationModelListener animationModelListener =
                    new AnimationModelListener(newGridView, adapter, previousGridView);
            gridModel.addModelListener(animationModelListener);
            mScene.disableTouch();
        } else {
            for (CuiMenu menu : mMenuStack) {
                menu.view.setVisible(false);
            }
            newGridView.setAdapter(adapter);
            newGridView.setVisible(true);

            final CuiGridView gridView = newGridView;
            gridModel.addModelListener(new CuiGridModel.CuiGridModelListener() {

                @Override
                public void onModelLoaded() {
                    if (gridView.hasItems()) {
                        mKeyboardFocusManager.focus(gridView.getItem(0));
                        mScene.invalidate();
                    }
                }

                @Override
                public void onModelItemChanged(int position) {
                }
            });
        }
        // The focus inside the menu about to be covered is saved, so removeMenuAtTop can restore
        // it when this new menu is popped.
        CuiMenu coveredMenu = mMenuStack.isEmpty() ? null : mMenuStack.peek();
        if (coveredMenu != null) {
            coveredMenu.mFocusedItem = mKeyboardFocusManager.getFocused();
        }
        // The menu is pushed at once even when animated, so the stack already holds it while its
        // view waits for the model to load.
        mMenuStack.push(new CuiMenu(newGridView, gridModel));
        if (notifyChanged) {
            notifyMenuChanged(cuiMenuType);
        }
    }

    /**
     * Pops the top menu with animation and notification. Returns true when the stack is empty
     * afterwards, including when it was already empty.
     */
    public boolean onBackButtonPressed() {
        return removeMenuAtTop(true, true);
    }

    /**
     * Slides the top menu out from a centered position to the scene edge and leaves it invisible.
     * With a 1920 px tall scene and a 400 px view, Y runs from 760 to 1920. The stack is not
     * changed.
     */
    public void hide() {
        CuiMenu currentMenu =  mMenuStack.empty() ? null : mMenuStack.lastElement();
        if (null != currentMenu) {
            cancelAnimations();
            mHideAnimation = new ComponentAnimation(currentMenu.view,
                    mCuiOpenGridViewTransitionDuration, 0);
            mHideAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            mHideAnimation.setInvisibleOnEnd(true);

            if (isMenuHorizontal()) {
                mHideAnimation.setY(
                        (mScene.getHeight() / 2f) - (currentMenu.view.getHeight() / 2f),
                        mScene.getHeight());
            } else {
                mHideAnimation.setX(
                        (mScene.getWidth() / 2f) - (currentMenu.view.getWidth() / 2f),
                        mScene.getWidth());
            }
            mScene.addTask(mHideAnimation);
        }
    }

    /**
     * The reverse of hide: the view is made visible and slides from the scene edge back to the
     * centered position, for example Y from 1920 to 760.
     */
    public void show() {
        CuiMenu currentMenu =  mMenuStack.empty() ? null : mMenuStack.lastElement();
        if (null != currentMenu) {
            cancelAnimations();
            mShowAnimation = new ComponentAnimation(currentMenu.view,
                    mCuiOpenGridViewTransitionDuration, 0);
            mShowAnimation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            mShowAnimation.setVisibleOnStart(true);

            if (isMenuHorizontal()) {
                mShowAnimation.setY(
                        (mScene.getHeight()),
                        (mScene.getHeight() / 2f) - (currentMenu.view.getHeight() / 2f));
            } else {
                mShowAnimation.setX(
                        (mScene.getWidth()),
                        (mScene.getWidth() / 2f) - (currentMenu.view.getWidth() / 2f));
            }
            mScene.addTask(mShowAnimation);
        }
    }

    /**
     * Removes pending show and hide tasks before a new one is added. A removed hide still makes
     * its view invisible, as if it had finished.
     */
    private void cancelAnimations() {
        if (null != mShowAnimation) {
            mScene.removeTask(mShowAnimation);
        }
        if (null != mHideAnimation) {
            mScene.removeTask(mHideAnimation);
            mHideAnimation.getComponent().setVisible(false);
        }
    }

    /**
     * Opens one grid by sliding it in from just past the scene edge while fading its content in.
     * The other grid fades out in place over half the duration. Either view may be null. The
     * caller's listener is attached only to the close animation.
     */
    private void openCloseGridViewMenu(final CuiGridView gridViewToOpen,
            final CuiGridView gridViewToClose, Animation.Listener closeAnimationListener) {
        // Stopping earlier open and close animations keeps two transitions from moving the same
        // views at once.
        cancelOngoingOpenCloseAnimations();

        boolean isMenuHorizontal = isMenuHorizontal();
        if (null != gridViewToOpen) {
            if (isMenuHorizontal) {
                // The view is placed so that it starts just beyond the scene edge. The move below
                // then shifts it inward by its own height or width; a view starting at Y 1920 with
                // height 400 ends at 1520.
                Layouter.place(gridViewToOpen, 0.5f, 0.0f, mScene, 0.5f, 1.0f);
            } else {
                Layouter.place(gridViewToOpen, 0.0f, 0.5f, mScene, 1.0f, 0.5f);
            }
            float y = gridViewToOpen.getY();
            float x = gridViewToOpen.getX();
            mOpenAnimation = new ComponentAnimation(gridViewToOpen,
                    mCuiOpenGridViewTransitionDuration);
            mOpenAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
            mOpenAnimation.setDescendantAlpha(0f, 1f);
            mOpenAnimation.setVisibleOnStart(true);
            mOpenAnimation.setDelayedFinish(false);
            if (isMenuHorizontal) {
                mOpenAnimation.setY(y, y - gridViewToOpen.getHeight()
                );
            } else {
                mOpenAnimation.setX(x, x - gridViewToOpen.getWidth()
                );
            }
            // Focuses the first item of the opened grid and re-enables touch, which the push or
            // the pop disabled before the transition began.
            mOpenAnimation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    if (gridViewToOpen.hasItems()) {
                        mKeyboardFocusManager.focus(gridViewToOpen.getItem(0));
                    }
                    mScene.enableTouch();
                }
            });
            mScene.addTask(mOpenAnimation);
        }

        if (null != gridViewToClose) {
            if (isMenuHorizontal) {
                Layouter.place(gridViewToClose, 0.5f, 1.0f, mScene, 0.5f, 1.0f);
            } else {
                Layouter.place(gridViewToClose, 1.0f, 0.5f, mScene, 1.0f, 0.5f);
            }
            // The close runs for half the open duration, for example 100 ms against 200 ms, so the
            // old content is gone before the new menu settles.
            mCloseAnimation = new ComponentAnimation(gridViewToClose,
                    mCuiOpenGridViewTransitionDuration / 2);

            if (closeAnimationListener != null) {
                mCloseAnimation.addListener(closeAnimationListener);
            }

            mCloseAnimation.setDescendantAlpha(1f, 0f);
            mCloseAnimation.setInvisibleOnEnd(true);
            mCloseAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
            mCloseAnimation.setDelayedFinish(false);
            mScene.addTask(mCloseAnimation);
        }
    }

    /**
     * Only animations still scheduled on the scene are stopped.
     */
    private void cancelOngoingOpenCloseAnimations() {
        if (null != mCloseAnimation && mScene.hasTask(mCloseAnimation)) {
            mCloseAnimation.stop();
        }

        if (null != mOpenAnimation && mScene.hasTask(mOpenAnimation)) {
            mOpenAnimation.stop();
        }
    }

    /**
     * Notifies the callback handler that the shown menu changed.
     * @param cuiMenuType of the chosen category.
     */
    private void notifyMenuChanged(CuiGridHandler.CuiGridType cuiMenuType) {
        mCuiCallbackHandler.onMenuChanged(cuiMenuType);
    }

    private Component getHostView() {
        return mLayer;
    }

    /**
     * Removes the grid at the top. When animated, the menu below is opened while the removed
     * one is closed.
     *
     * @param addAnimation if put to true the removed view gets animated before removal.
     * @param notifyChanged if put to true it will notify its observers about the change.
     * @return true if it was the last view to be removed. Otherwise, false.
     */
    private boolean removeMenuAtTop(boolean addAnimation, boolean notifyChanged) {
        if (!mMenuStack.isEmpty()) {
            CuiMenu oldMenu = mMenuStack.pop();
            // The model is destroyed at once, even when its view is still animating out.
            oldMenu.model.onDestroy();
            if (addAnimation) {
                mScene.disableTouch();
                final CuiGridView closeGridView = oldMenu.view;
                CuiGridView openGridView = null;
                if (!mMenuStack.isEmpty()) {
                    openGridView = mMenuStack.peek().view;
                    // Restores the focus saved when this menu was covered. With no menu left,
                    // focus moves to the app tray button.
                    mKeyboardFocusManager.focus(mMenuStack.peek().mFocusedItem);
                } else {
                    mKeyboardFocusManager.focus(mScene.findById(R.id.app_tray_button));
                }
                openCloseGridViewMenu(openGridView, closeGridView, new Animation.Listener() {
                    @Override
                    public void onStart(Animation animation) {
                    }

                    @Override
                    public void onFinish(Animation animation) {
                        // The closing view is removed and destroyed only after its fade finishes,
                        // and touch is enabled again at that point.
                        getHostView().removeChild(closeGridView);
                        closeGridView.onDestroy();
                        mScene.enableTouch();
                    }
                });
            } else {
                // The immediate path removes and destroys the view at once. It always re-enables
                // touch, including after a disable left by an unfinished animated push.
                getHostView().removeChild(oldMenu.view);
                oldMenu.view.onDestroy();
                mScene.enableTouch();
            }
            mScene.invalidate();
        }

        // Observers get the type of the menu now on top. Nothing is sent once the stack is empty.
        if (notifyChanged && !mMenuStack.isEmpty()) {
            notifyMenuChanged(mMenuStack.peek().model.getType());
        }
        return mMenuStack.isEmpty();
    }

    /**
     * Pops every menu without animation or notification, destroying each model and view.
     */
    private void removeAllMenus() {
        while (!mMenuStack.isEmpty()) {
            removeMenuAtTop(false, false);
        }
    }

    /**
     * Snapshots the stack before clearing it, then rebuilds it from bottom to top with fresh
     * models of the same kinds, without animation or notification. Each re-add hides the menus
     * below, so only the top grid stays visible. A second-level widget menu keeps its group item,
     * and menus with other model classes are dropped.
     */
    private void restoreAllMenus() {
        @SuppressWarnings("unchecked")
        Stack<CuiMenu> copy = (Stack<CuiMenu>) mMenuStack.clone();
        removeAllMenus();
        for (CuiMenu menu : copy) {
            if (menu.model instanceof CuiGridAppModel) {
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_APPS,
                        new CuiGridAppModel(mContext, mResourceHandler, mPackageHandler,
                                mUserSettings),
                        false, false);
            } else if (menu.model instanceof CuiGridMainMenuModel) {
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_MAIN_MENU,
                        new CuiGridMainMenuModel(mContext),
                        false, false);

            } else if (menu.model instanceof CuiGridShortcutModel) {
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_SHORTCUTS,
                        new CuiGridShortcutModel(mContext, mUserSettings), false, false);

            } else if (menu.model instanceof CuiGridWallpaperModel) {
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WALLPAPERS,
                        new CuiGridWallpaperModel(mContext), false, false);

            } else if (menu.model instanceof CuiGridWidgetFirstLevelModel) {
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WIDGETS,
                        new CuiGridWidgetFirstLevelModel(mContext, mDesktopPreferences), false, false);

            } else if (menu.model instanceof CuiGridWidgetSecondLevelModel) {
                addMenuAtTop(CuiGridHandler.CuiGridType.GRID_WIDGETS,
                        new CuiGridWidgetSecondLevelModel(mContext,
                                ((CuiGridWidgetSecondLevelModel) menu.model)
                                        .getWidgetGroupItem()), false, false);
            }
        }
    }

    /**
     * The listener is unregistered first, so a package event cannot rebuild menus after the
     * teardown below.
     */
    public void onDestroy() {
        mPackageHandler.removeOnPackageChangeListener(mOnPackageChangeListener);
        removeAllMenus();
    }

}
