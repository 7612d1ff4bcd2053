package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One named option of a template step, such as CheckListID or DefaultText. The value keeps the
 * JSON type it arrived with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StepOptions {
    public static final String JSON_Name = "Name";
    public static final String JSON_Value = "Value";

    @JsonProperty(JSON_Name)
    private String name;

    @JsonProperty(JSON_Value)
    private Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
