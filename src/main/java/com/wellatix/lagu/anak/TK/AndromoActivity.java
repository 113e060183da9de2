package com.wellatix.lagu.anak.TK;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content, makes its toolbar the action bar, and
 * takes Up to the parent screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen of a screen: the first class that its getParentClassNamesArray
     * names and this app declares.
     */
    public static class ParentHelper {

        public ParentHelper() {
        }

        /** The parent's class, or null when none of the names is a declared activity. */
        Class<?> getParentClass(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException e) {
                        // Declared but not built: try the next name.
                    }
                }
            }
            return null;
        }

        /**
         * Whether Up can go to the parent with the given navigation style; "material" (the
         * toolbar's Up arrow) is the only style this app has.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && getParentClass(activity) != null;
        }
    }

    private final ParentHelper parentHelper = new ParentHelper();

    /** Sets the screen's layout, which holds a Toolbar with the id toolbar when isToolbarEnabled. */
    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Told the toolbar's colours once the screen is built: a background colour for bars that go
     * with the toolbar, and a text colour, where -1 means the toolbar theme's own.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screens' menu is inflated by them; the third argument asks for more items, which this
     * base has none of.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = parentHelper.getParentClass(this);
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
