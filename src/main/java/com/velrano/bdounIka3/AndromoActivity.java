package com.velrano.bdounIka3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

/**
 * The base of the audio screens: a toolbar as the action bar, the screen's layout below it, and
 * the hooks each screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen can navigate Up to a parent screen. */
    public static class ParentChecker {

        /** True when the screen names a parent activity that this app declares. */
        public boolean isReachable(AndromoActivity activity, String style) {
            // style is the navigation look the screens ask for; "material" is the only one here.
            return findParent(activity) != null;
        }

        static ComponentName findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            for (int i = 0; names != null && i < names.length; i++) {
                ComponentName parent = new ComponentName(activity, names[i]);
                try {
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    if (!names[i].equals(activity.getClass().getName())) {
                        return parent;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.context = getApplicationContext();
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Once the screen is built, hands it the toolbar theme's colour and the text colour on it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int color = ThemeUtils.getPrimaryColor(this, ThemeUtils.findToolbarTheme(this, R.attr.toolbar_theme));
        onToolbarSwatchReady(color, ThemeUtils.getTextColorOn(color));
    }

    /** With the toolbar enabled, the layout goes in the frame below the toolbar. */
    @Override
    public void setContentView(int layoutResID) {
        if (!isToolbarEnabled()) {
            super.setContentView(layoutResID);
            return;
        }
        super.setContentView(R.layout.toolbar_frame);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.toolbar_content));
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The screens pass false; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setComponent(ParentChecker.findParent(this))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Reloads the screen's ads; AdHelper loads none, so there is nothing to reload. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; onCreate calls it. */
    protected abstract void setContentView();

    /** A toolbar colour and its text colour, -1 where none is known. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
