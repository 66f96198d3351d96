/*
 * Inflates one section's layout once and looks up each of its views by id, so the section
 * controller and the navbar code share the same view objects. Every field is resolved at
 * construction from the inflated drawer root. Kotlin initialises properties in declaration order,
 * so drawer must stay first, because each later lookup reads it. The class serves as its own
 * navbar controller and reports no left or right drawer lists.
 */
package app.shared.framework.core.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivario.mobile.framework.R
import com.mivario.mobile.framework.exported.controllers.NavbarViewController
import com.mivario.mobile.framework.exported.controllers.SectionViewsController
import com.mivario.mobile.framework.ui.webview.CustomizableWebView

/**
 * The views of one section: a navbar (hidden until shown) over the web view, its progress and
 * overlay.
 */
class SectionViews(context: Context) : SectionViewsController, NavbarViewController {
    /**
     * Inflated with no parent, so the root comes back unattached, and whoever shows the section
     * must add it to a parent.
     */
    override val drawer = LayoutInflater.from(context).inflate(R.layout.section_view, null) as DrawerLayout
    override val sectionContainer: ViewGroup = drawer.findViewById(R.id.section_container)
    override val navBarContainer: ViewGroup = drawer.findViewById(R.id.section_navbar_container)
    override val navBar: ViewGroup = drawer.findViewById(R.id.section_navbar)
    override val navBarLeftButtonsContainer: ViewGroup = drawer.findViewById(R.id.section_navbar_left)
    override val navBarRightButtonsContainer: ViewGroup = drawer.findViewById(R.id.section_navbar_right)
    val title: TextView = drawer.findViewById(R.id.section_title)
    override val navBarBottomBorder: View = drawer.findViewById(R.id.section_navbar_border)
    override val webViewContainer: FrameLayout = drawer.findViewById(R.id.section_web_container)
    val swipeRefresh: SwipeRefreshLayout = drawer.findViewById(R.id.section_swipe_refresh)
    override val webView: CustomizableWebView = drawer.findViewById(R.id.section_web_view)
    val progressContainer: FrameLayout = drawer.findViewById(R.id.section_progress)
    val overlayContainer: FrameLayout = drawer.findViewById(R.id.section_overlay)
    /**
     * Returns this object, so navbar lookups through the section controller reach these same
     * views.
     */
    override val navbarViewController: NavbarViewController get() = this
    override val leftDrawerView: ListView? = null
    override val rightDrawerView: ListView? = null
}
