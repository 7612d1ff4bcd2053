/*
 * Inflates the menu resource given to the constructor into each new action mode's menu and leaves
 * item clicks and teardown to subclasses. onPrepareActionMode returns false, which tells the
 * framework the menu was not changed.
 */
package onsite.common.ui;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

/**
 * Abstract action mode callback.
 * The onAction and onDestroy is implemented by provided subclasses 
 */
public abstract class AbstractActionModeCallback implements ActionMode.Callback {
	public static final String TAG = "AbstractActionModeCallback";
	/**
	 * Menu resource id, fixed for the life of the callback and inflated again every time an action
	 * mode is created.
	 */
	private int menuResourceId;
	
	public AbstractActionModeCallback(int menuResourceId) {
		this.menuResourceId = menuResourceId;
	}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(this.menuResourceId, menu);
	    return true;
	}

	@Override
	public abstract boolean onActionItemClicked(ActionMode mode, MenuItem item);
	
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    return false;
	}

	@Override
	public abstract void onDestroyActionMode(ActionMode mode);
}
