package onsite.issues.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;

public class DeploymentSettingsDeserializer extends JsonDeserializer<HashMap<String, String>> {
    /**
     * Deserializes JSON into a map of deployment setting values
     *
     * @param parser The {@code JsonParser} from which to stream through the JSON
     * @param ctxt The Jackson context
     *
     * @return The deployment setting values keyed by setting name
     */
    @Override
    public HashMap<String, String> deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        final ObjectCodec codec = parser.getCodec();
        final JsonNode root = codec.readTree(parser);
        final String keys[] = new String[] { "ProjectFilterIncludeProjID" };
        final HashMap<String, String> deploymentSettings = new HashMap<>();
        String formattedValue;
        int key = 0;

        // findPath searches the whole tree and returns the first field with this name at any
        // depth, or a missing node, which gives "", when there is none.
        final JsonNode valueNode = root.findPath(keys[key]);

        // true gives "true" and 7 gives "7"; strings, decimals and numbers outside int range all
        // give "".
        if (valueNode.isBoolean()) {
            formattedValue = Boolean.toString(valueNode.asBoolean());
        } else if (valueNode.isInt()) {
            formattedValue = Integer.toString(valueNode.asInt());
        } else {
            formattedValue = "";
        }

        deploymentSettings.put(keys[key], formattedValue);

        return deploymentSettings;
    }
}
