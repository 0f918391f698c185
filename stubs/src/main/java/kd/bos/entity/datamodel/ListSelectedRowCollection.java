// Stand-in for the host platform (kd.bos): the rows picked in a list form, returned to the form that opened it.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
