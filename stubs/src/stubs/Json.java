// Stands in for the university's servers (stubs/): JSON reading and writing, handed on to Gson, the
// project's JSON library. Objects are read as ordered maps, arrays as lists, integers as Long, other
// numbers as Double.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.LinkedHashMap;
import java.util.Map;

final class Json {
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private Json() { }

    static Object parse(String text) {
        if (text.trim().isEmpty()) throw new IllegalArgumentException("JSON non valido: corpo vuoto");
        return GSON.fromJson(text, Object.class);
    }

    /** {"k1", v1, "k2", v2, ...} as an ordered map. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String write(Object v) {
        return GSON.toJson(v);
    }
}
