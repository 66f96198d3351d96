package app.shared.framework.core.section

/**
 * Supplies the view shown in the middle of a section while its page loads.
 */
interface SectionProgressProvider {
    val progressView: android.view.View?
}
