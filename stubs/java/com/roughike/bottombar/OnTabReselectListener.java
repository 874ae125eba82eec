package com.roughike.bottombar;

/**
 * Stand-in for the BottomBar library's OnTabReselectListener (com.roughike:bottombar), which is
 * not served by any registry.
 */
public interface OnTabReselectListener {

    /**
     * Called with the id of the current tab when it is selected again.
     */
    void onTabReSelected(int tabId);
}
