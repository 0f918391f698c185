// Stand-in for the host platform (kd.bos): a query filter, evaluated in memory on stored records.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Evaluates filters in memory against records. Each filter gathers every value at its dotted path,
 * stepping into entry rows and into the fbasedataid of multi-select rows. "=" and "in" pass if any
 * value equals any expected value, and "!=" passes only if none does. "is null" passes on a
 * missing property, an empty collection or a null value. Any other operator throws
 * IllegalArgumentException. Before comparing, references become their pk and enums their names;
 * numbers and dates compare by value, and text ignores trailing blanks.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** The filters joined to this one, in order: ((this op1 f1) op2 f2) ... */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = (Boolean) nest[0] ? result && other.test(obj) : result || other.test(obj);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property, found);
        if (QCP.is_null.equals(cp)) {
            return found.isEmpty() || found.stream().anyMatch(v -> v == null);
        }
        if (QCP.not_equals.equals(cp)) {
            for (Object v : found) {
                if (matchesAny(v)) {
                    return false;
                }
            }
            return true;
        }
        for (Object v : found) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    /** The values at the dotted path; rows of entries and multi-select references each give theirs. */
    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                found.add(null);
            }
            for (DynamicObject row : rows) {
                DynamicObject target = row.containsProperty("fbasedataid") && !"fbasedataid".equalsIgnoreCase(head(path))
                        && !"pkid".equalsIgnoreCase(head(path)) ? row.getDynamicObject("fbasedataid") : row;
                collect(target, path, found);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            found.add(null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        String head = head(path);
        IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(head);
        if (prop == null) {
            found.add(null);
            return;
        }
        Object value = obj.get(prop);
        if (head.length() == path.length()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    found.add(row.containsProperty("fbasedataid") ? row.getDynamicObject("fbasedataid") : row);
                }
                if (((DynamicObjectCollection) value).isEmpty()) {
                    found.add(null);
                }
            } else {
                found.add(value);
            }
            return;
        }
        collect(value, path.substring(head.length() + 1), found);
    }

    private static String head(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    private boolean matchesAny(Object actual) {
        for (Object expected : expectedValues()) {
            if (same(actual, expected)) {
                return true;
            }
        }
        return false;
    }

    private Collection<?> expectedValues() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private boolean match(Object actual) {
        switch (cp) {
            case QCP.equals:
            case QCP.in:
                return matchesAny(actual);
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static boolean same(Object actual, Object expected) {
        actual = normalize(actual);
        expected = normalize(expected);
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return DynamicObject.toBoolean(actual) == DynamicObject.toBoolean(expected);
        }
        if (actual instanceof Number || actual instanceof Date) {
            Integer cmp = compareOrNull(actual, expected);
            return cmp != null && cmp == 0;
        }
        // text compares as in the database: trailing blanks do not count (an empty text is stored as " ")
        return String.valueOf(actual).stripTrailing().equals(String.valueOf(expected).stripTrailing());
    }

    private static Integer compareOrNull(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            return da.compareTo(db);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                BigDecimal da = DynamicObject.toDecimal(a);
                BigDecimal db = DynamicObject.toDecimal(b);
                return da.compareTo(db);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        for (Object[] nest : nests) {
            text.append((Boolean) nest[0] ? " and (" : " or (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
