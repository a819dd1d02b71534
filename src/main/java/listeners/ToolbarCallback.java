/*
 * Toolbar hooks: its title and three icons once created, and clicks on navigation.
 */
package listeners;

import android.widget.ImageView;
import android.widget.TextView;

public interface ToolbarCallback {
    void onViewsReady(TextView title, ImageView mainIcon, ImageView toolsOneIcon, ImageView toolsTwoIcon);

    void onNavigationClick();
}
