package onsite.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the lookup lists that come from the server as id, name and display order.
 */
public abstract class AbstractNameOrderPair {

    public static final String JSON_Id = "ID";
    public static final String JSON_Name = "Name";
    public static final String JSON_Order = "Order";

    @JsonProperty(JSON_Id)
    protected int id;

    @JsonProperty(JSON_Name)
    protected String name;

    @JsonProperty(JSON_Order)
    protected int order;

    public AbstractNameOrderPair() {
    }

    public AbstractNameOrderPair(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }
}
