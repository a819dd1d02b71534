/*
 * Marker for the views that presenters attach; it declares nothing.
 */
package views;

public interface BaseView {
}
