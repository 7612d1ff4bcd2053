/*
 * Lets a caller validate, fetch or discard the entity an editor changed.
 */
package onsite.common.interfaces;

public interface OnEntityEditedListener {
	public boolean validateRequiredFields();
	public Object getModifiedEntity();
	public void discardContent();
}
