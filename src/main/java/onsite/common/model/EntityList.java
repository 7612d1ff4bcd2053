/*
 * Wraps a list under the JSON key "d", so a response body that is an object holding a "d" array
 * can be read into listItems or written from it.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EntityList<T> {
    public static final String TAG = EntityList.class.getSimpleName();
	@JsonProperty("d")
    private List<T> listItems;

	public EntityList() {
	}

	public EntityList(List<T> listItems) {
		this.listItems = listItems;
	}

	public void setListItems(List<T> listItems) {
		this.listItems = listItems;
	}
	public List<T> getListItems() {
		return listItems;
	}
}
