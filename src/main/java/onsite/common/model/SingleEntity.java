/*
 * Generic wrapper for a JSON response whose single payload sits under the key "d"; the caller's
 * type argument decides what that payload parses into.
 */
package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SingleEntity<T> {
    public static final String TAG = "SingleEntity";

    @JsonProperty("d")
    private T item;

    public void setItem(T i) { item = i; }

    public T getItem() {
        return item;
    }
}
