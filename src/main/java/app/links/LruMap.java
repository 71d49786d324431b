/*
 * Holds string-keyed JSON objects and evicts the eldest entry whenever an insertion pushes the
 * size past 8, whatever capacity was passed.
 */
package app.links;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class LruMap extends LinkedHashMap<String, JSONObject> {
  public LruMap(int capacity, float loadFactor, boolean accessOrder) {
    super(capacity, loadFactor, accessOrder);
  }

  @Override
  public final boolean removeEldestEntry(Map.Entry<String, JSONObject> entry) {
    return size() > 8;
  }
}
