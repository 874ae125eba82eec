package com.roughike.bottombar;

/**
 * Stand-in for the BottomBar library's OnTabSelectListener (com.roughike:bottombar), which is not
 * served by any registry.
 */
public interface OnTabSelectListener {

    /**
     * Called with the id of the newly selected tab, and once for the current tab when the
     * listener is set.
     */
    void onTabSelected(int tabId);
}
