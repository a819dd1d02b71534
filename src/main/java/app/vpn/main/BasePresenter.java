/*
 * Base for presenters: attach stores the activity, root view and view interface for subclasses,
 * and start is what each subclass runs afterwards, so attach must come first, as in HomeFragment.
 */
package app.vpn.main;

import android.view.View;

import ui.BaseActivity;
import views.BaseView;

public abstract class BasePresenter {
    protected BaseActivity activity;
    protected View rootView;
    protected BaseView baseView;

    public void attach(BaseActivity baseActivity, View rootView, BaseView presenterView) {
        this.activity = baseActivity;
        this.rootView = rootView;
        this.baseView = presenterView;
    }

    public abstract void start();
}
