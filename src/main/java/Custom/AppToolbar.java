/*
 * Wraps a screen's toolbar layout in a fluent builder. create returns an empty instance, and
 * attach looks up the views under the given parent and installs the toolbar as the support action
 * bar of the activity that App returns. The setters then style it and return the same instance.
 * attach must come first, because every other method reads view fields that stay null until
 * findViews fills them. apply ends the chain: it hands the title and icon views to a
 * ToolbarCallback and, when a back button was asked for, routes its clicks to the same callback.
 */
package Custom;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarilia.tornadovpn.free.App;
import com.drarilia.tornadovpn.free.R;

import listeners.ToolbarCallback;

public class AppToolbar {

    private View parentView;

    private Toolbar toolbar;

    private LinearLayout mainToolbarContainer;
    private LinearLayout toolbarContainer;
    private LinearLayout toolsContainer;
    private ImageView mainIcon;
    private ImageView toolsOneIcon;
    private ImageView toolsTwoIcon;
    private TextView titleView;

    /**
     * Set by attach and read by apply, which registers the navigation listener only when it is
     * true.
     */
    private Boolean showBackButton = false;

    public static AppToolbar create() {
        return new AppToolbar();
    }

    /**
     * Each lookup searches under parentView, so the ids must exist in the layout passed to attach.
     * An id that is not found leaves its field null.
     */
    private void findViews() {
        this.toolbar = parentView.findViewById(R.id.toolbar);

        this.mainToolbarContainer = parentView.findViewById(R.id.container_main_toolbar);
        this.toolbarContainer = parentView.findViewById(R.id.container_toolbar);
        this.toolsContainer = parentView.findViewById(R.id.container_tools_toolbar);

        this.mainIcon = parentView.findViewById(R.id.img_main_toolbar);
        this.toolsOneIcon = parentView.findViewById(R.id.img_tools_one_toolbar);
        this.toolsTwoIcon = parentView.findViewById(R.id.img_tools_two_toolbar);

        this.titleView = parentView.findViewById(R.id.txt_title_toolbar);
    }

    public AppToolbar setContainerColor(int color) {
        this.toolbarContainer.setBackgroundColor(color);
        return this;
    }

    public AppToolbar attach(View parentView, Boolean showBackButton, int toolsOneIcon, int toolsTwoIcon) {
        this.parentView = parentView;
        this.findViews();
        App.getInstance().getActivity().setSupportActionBar(toolbar);

        ActionBar actionBar = App.getInstance().getActivity().getSupportActionBar();

        this.showBackButton = showBackButton;

        actionBar.setDisplayHomeAsUpEnabled(showBackButton);
        actionBar.setDisplayShowHomeEnabled(showBackButton);

        // -1 means no icon, and the image then keeps the visibility its layout gave it. Any other
        // value is used as a drawable resource id and makes the image visible.
        if (toolsOneIcon != -1) {
            this.toolsOneIcon.setVisibility(View.VISIBLE);
            this.toolsOneIcon.setImageResource(toolsOneIcon);
        }
        if (toolsTwoIcon != -1) {
            this.toolsTwoIcon.setVisibility(View.VISIBLE);
            this.toolsTwoIcon.setImageResource(toolsTwoIcon);
        }

        return this;
    }

    /**
     * A null or blank title hides the title view. A later non-blank title sets the text but does
     * not make a hidden view visible again.
     */
    public AppToolbar setTitle(String title) {
        if (title == null || title.trim().equals(""))
            this.titleView.setVisibility(View.GONE);
        else
            this.titleView.setText(title);

        return this;
    }

    public void apply(ToolbarCallback callback) {
        callback.onViewsReady(titleView, mainIcon, toolsOneIcon, toolsTwoIcon);

        if (this.showBackButton) {
            this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNavigationClick();
                }
            });
        }
    }

    /**
     * Unlike attach, -1 here hides the main icon instead of leaving it as the layout set it.
     */
    public AppToolbar setMainIcon(int mainIcon) {
        if (mainIcon != -1)
            this.mainIcon.setImageResource(mainIcon);
        else
            this.mainIcon.setVisibility(View.GONE);

        return this;
    }
}
