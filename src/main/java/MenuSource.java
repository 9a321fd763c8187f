/**
 * Marks a source of the home screen's menu: the ad cache and the menu canvas.
 */
interface MenuSource {
}
