/*
 * Draws the tab bar into the activity's tab_bar view from a style and a list of tab items, and
 * tracks the selected index to colour the tab titles. applyStyle, setTabs and setSelectionListener
 * only store values. commit rebuilds the bar from them, so it must follow them, and it publishes
 * the tab views as tabBar. selectTab may run before commit; the index is kept and coloured at the
 * next commit.
 */
package app.shared.framework.core.tabbar

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.shared.framework.core.config.model.ConfigStyle
import com.mivario.mobile.framework.R
import com.mivario.mobile.framework.exported.controllers.TabBarItemViewsController
import com.mivario.mobile.framework.exported.controllers.TabBarViewsController

/**
 * The tab of one section.
 */
class TabItem(val title: String)

/**
 * The screen's tab bar: one tab per section, styled from the config. Tapping a tab selects it, and
 * tapping the selected one again reports a reselection.
 */
class TabBarManager(private val activity: Activity) {

    interface TabSelectionListener {
        fun onTabSelected(index: Int)
        fun onSameTabSelected(index: Int)
    }

    /**
     * Looked up in the activity on each access, so it finds the view of whatever layout the
     * activity holds at that moment.
     */
    private val container: ViewGroup
        get() = activity.findViewById(R.id.tab_bar)
    private var style = ConfigStyle()
    private var items = emptyList<TabItem>()
    private var listener: TabSelectionListener? = null
    /**
     * -1 means no tab is selected yet, so the first tap reports a selection, not a reselection.
     */
    private var selected = -1

    var tabBar: TabBarViewsController? = null
        private set

    fun hide() {
        container.visibility = View.GONE
    }

    fun applyStyle(style: ConfigStyle) {
        this.style = style
    }

    fun setTabs(items: List<TabItem>) {
        this.items = items
    }

    fun setSelectionListener(listener: TabSelectionListener) {
        this.listener = listener
    }

    fun commit() {
        val bar = container
        bar.removeAllViews()
        // Colours come from config strings, which must be in a form Color.parseColor accepts;
        // otherwise it throws IllegalArgumentException.
        bar.setBackgroundColor(Color.parseColor(style.tabBarColor))
        val tabs = items.mapIndexed { index, item ->
            val tab = LayoutInflater.from(activity).inflate(R.layout.tab_item, bar, false)
            // The click notifies, so the listener hears either a selection or a reselection of
            // this index.
            tab.setOnClickListener { selectTab(index, true) }
            bar.addView(tab)
            TabViews(tab).also { it.title.text = item.title }
        }
        tabBar = object : TabBarViewsController {
            override val tabBar: ViewGroup = bar
            override val tabBarItems: List<TabBarItemViewsController> = tabs
        }
        bar.visibility = View.VISIBLE
        updateColors()
    }

    /**
     * With notify, the listener hears of it as if the tab was tapped.
     */
    fun selectTab(index: Int, notify: Boolean) {
        if (notify) {
            if (index == selected) listener?.onSameTabSelected(index) else listener?.onTabSelected(index)
        }
        selected = index
        updateColors()
    }

    private fun updateColors() {
        tabBar?.tabBarItems?.forEachIndexed { index, tab ->
            tab.title.setTextColor(Color.parseColor(if (index == selected) style.selectedTabTextColor else style.tabTextColor))
        }
    }

    private class TabViews(tab: View) : TabBarItemViewsController {
        override val icon: ImageView = tab.findViewById(R.id.tab_icon)
        override val title: TextView = tab.findViewById(R.id.tab_title)
        override val badge: TextView = tab.findViewById(R.id.tab_badge)
    }
}
