package app.proxy;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QueryParams {

    final private List params = new LinkedList();

    public QueryParams(String queryStr) {
        if (queryStr != null) {
            String[] pairs = queryStr.split("&");
            for (String pair : pairs) {
                // Pairs that do not split into exactly two parts are dropped: "a", "a=" and
                // "a=b=c" are all skipped. Values are not URL-decoded.
                String[] kv = pair.split("=");
                if (kv.length == 2) {
                    params.add(new AbstractMap.SimpleEntry(kv[0], kv[1]));
                }
            }
        }
    }

    /**
     * With duplicate keys the first one wins. Returns null when the key is absent.
     */
    public String getParam(String key) {
        for (Object param : params) {
            Map.Entry entry = (Map.Entry) param;
            if (entry.getKey().equals(key)) {
                return (String) entry.getValue();
            }
        }
        return null;
    }
}
