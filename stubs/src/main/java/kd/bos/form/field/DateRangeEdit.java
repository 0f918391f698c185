// Stand-in for the host platform (kd.bos): the editor of a date range (a start and an end date field); remembers the dates it allows.
package kd.bos.form.field;

public class DateRangeEdit extends DateEdit {
}
