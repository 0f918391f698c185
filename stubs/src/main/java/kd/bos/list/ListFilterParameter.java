// Stand-in for the host platform (kd.bos): the filters of a list form; a record is listed when it passes all.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The filter and the added filters together. */
    public QFilter[] toArray() {
        List<QFilter> all = new ArrayList<>();
        if (filter != null) {
            all.add(filter);
        }
        for (QFilter qFilter : qFilters) {
            if (qFilter != null) {
                all.add(qFilter);
            }
        }
        return all.toArray(new QFilter[0]);
    }
}
