/*
 * A click on a list item; the item arrives as Object.
 */
package callbacks;

public interface OnItemClickListener {
    void onItemClick(Object object);
}
