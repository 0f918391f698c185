// Stand-in for the host platform (kd.bos): base of bill form plug-ins; a bill plug-in also hears the item clicks
// of its bill's toolbar.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
