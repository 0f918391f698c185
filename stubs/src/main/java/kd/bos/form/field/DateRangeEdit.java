// Stand-in for the host platform (kd.bos): the editor of a date range (a start and an end date field); remembers the dates it allows.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class DateRangeEdit extends FieldEdit {

    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    public void describe(Map<String, String> state) {
        super.describe(state);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        if (minDate != null) {
            state.put(getKey() + " min", format.format(minDate));
        }
        if (maxDate != null) {
            state.put(getKey() + " max", format.format(maxDate));
        }
    }
}
