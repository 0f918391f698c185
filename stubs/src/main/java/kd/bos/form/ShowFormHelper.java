// Stand-in for the host platform (kd.bos): builds the parameters of list forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }

    /**
     * @param f7Style the look of the lookup list (no effect without a UI)
     * @param showApproved whether only approved records are listed (the list filters decide in the stand-in)
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
