package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the BottomBar library (com.roughike:bottombar), which is not served by any
 * registry. It is a plain tab bar with the library's behaviour where the app relies on it:
 * <ul>
 * <li>the tabs come from the XML resource named by the layout attribute bb_tabXmlResource, as
 * &lt;tab id="@+id/..." title="@string/..." icon="@drawable/..."/&gt; entries, in order;</li>
 * <li>each tab is a clickable view whose id is the tab id, with its icon above its title, and
 * the selected tab is drawn in the theme's primary colour;</li>
 * <li>setting the select listener reports the current tab at once;</li>
 * <li>selecting another tab (by a click or selectTabAtPosition) fires the select listener, and
 * selecting the current tab again fires the reselect listener.</li>
 * </ul>
 */
public class BottomBar extends LinearLayout {

    private static final String ATTR_TAB_XML_RESOURCE = "bb_tabXmlResource";

    private static final int INACTIVE_COLOR = 0xFF7F7F7F;

    private final List<View> tabs = new ArrayList<>();
    private final List<ImageView> icons = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();

    private int activeColor;
    private int currentTabPosition = 0;

    private OnTabSelectListener onTabSelectListener;
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        TypedValue value = new TypedValue();
        activeColor = context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                ? value.data : Color.BLACK;

        // Read by name, so that the app's own R class is not needed here.
        int tabXmlResource = 0;
        // Only bb_tabXmlResource is read. The library's other layout attributes, such as
        // bb_activeTabColor, bb_inActiveTabColor and bb_showShadow, have no effect here, and the
        // selected colour comes from the theme's colorPrimary instead.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (ATTR_TAB_XML_RESOURCE.equals(attrs.getAttributeName(i))) {
                tabXmlResource = attrs.getAttributeResourceValue(i, 0);
            }
        }
        if (tabXmlResource != 0) {
            addTabs(tabXmlResource);
        }
        updateColors();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        if (listener != null && !tabs.isEmpty()) {
            listener.onTabSelected(tabs.get(currentTabPosition).getId());
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        onTabReselectListener = listener;
    }

    public void selectTabAtPosition(int position) {
        selectTabAtPosition(position, false);
    }

    /**
     * Tabs change without animation, whatever animate says.
     */
    public void selectTabAtPosition(int position, boolean animate) {
        int tabId = tabs.get(position).getId();

        if (position != currentTabPosition) {
            currentTabPosition = position;
            updateColors();
            if (onTabSelectListener != null) {
                onTabSelectListener.onTabSelected(tabId);
            }
        } else if (onTabReselectListener != null) {
            onTabReselectListener.onTabReSelected(tabId);
        }
    }

    private void addTabs(int xmlResource) {
        XmlResourceParser parser = getResources().getXml(xmlResource);
        try {
            int eventType;
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "tab".equals(parser.getName())) {
                    int id = View.NO_ID;
                    int icon = 0;
                    String title = null;
                    // Only id, icon and title are read from each tab entry; per-tab attributes
                    // that the library supports, such as activeColor and inActiveColor, are
                    // ignored.
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String name = parser.getAttributeName(i);
                        if ("id".equals(name)) {
                            id = parser.getAttributeResourceValue(i, View.NO_ID);
                        } else if ("icon".equals(name)) {
                            icon = parser.getAttributeResourceValue(i, 0);
                        } else if ("title".equals(name)) {
                            int titleResource = parser.getAttributeResourceValue(i, 0);
                            title = titleResource != 0 ? getContext().getString(titleResource)
                                    : parser.getAttributeValue(i);
                        }
                    }
                    addTab(id, title, icon);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Cannot read the tabs of " + getResources().getResourceName(xmlResource), e);
        } finally {
            parser.close();
        }
    }

    private void addTab(int id, String title, int icon) {
        final int position = tabs.size();
        Context context = getContext();

        LinearLayout tab = new LinearLayout(context);
        tab.setId(id);
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(0, dp(6), 0, dp(6));
        tab.setClickable(true);

        ImageView iconView = new ImageView(context);
        if (icon != 0) {
            iconView.setImageResource(icon);
        }
        tab.addView(iconView, new LayoutParams(dp(24), dp(24)));

        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setSingleLine(true);
        tab.addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTabAtPosition(position, true);
            }
        });

        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        tabs.add(tab);
        icons.add(iconView);
        titles.add(titleView);
    }

    private void updateColors() {
        for (int i = 0; i < tabs.size(); i++) {
            int color = i == currentTabPosition ? activeColor : INACTIVE_COLOR;
            icons.get(i).setColorFilter(color);
            titles.get(i).setTextColor(color);
            tabs.get(i).setSelected(i == currentTabPosition);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
