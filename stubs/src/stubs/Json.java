// Stands in for the university's servers (stubs/): a tiny JSON reader and writer, so that the
// stand-in needs nothing beyond the JDK. Objects are read as LinkedHashMap, arrays as ArrayList,
// integers as Long, other numbers as Double.
package stubs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) { this.s = s; }

    static Object parse(String text) {
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        if (p.i != p.s.length()) throw p.error();
        return v;
    }

    /** {"k1", v1, "k2", v2, ...} as an ordered map. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(v, b);
        return b.toString();
    }

    private static void write(Object v, StringBuilder b) {
        if (v == null || v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                sep = ",";
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof Collection) {
            String sep = "[";
            for (Object o : (Collection<?>) v) {
                b.append(sep);
                sep = ",";
                write(o, b);
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }

    private IllegalArgumentException error() { return new IllegalArgumentException("JSON non valido alla posizione " + i); }

    private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private char peek() {
        ws();
        if (i >= s.length()) throw error();
        return s.charAt(i);
    }

    private void expect(char c) {
        if (peek() != c) throw error();
        i++;
    }

    /** After an element: true on ',', false on the closing bracket. */
    private boolean more(char close) {
        char c = peek();
        i++;
        if (c == ',') return true;
        if (c == close) return false;
        throw error();
    }

    private Object value() {
        char c = peek();
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            if (peek() == '}') { i++; return m; }
            do {
                String k = string();
                expect(':');
                m.put(k, value());
            } while (more('}'));
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            if (peek() == ']') { i++; return l; }
            do l.add(value()); while (more(']'));
            return l;
        }
        if (c == '"') return string();
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int start = i;
        while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        if (n.isEmpty()) throw error();
        return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : Double.valueOf(n);
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw error();
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i++);
            if (e == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; continue; }
            int k = "nrtbf".indexOf(e);
            b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : e);
        }
    }
}
