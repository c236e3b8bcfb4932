package unnamed;

import java.util.Vector;

/**
 * The form controls of a page (ImageBundle.form). Each control is {Integer form, Integer tag,
 * String name, Integer value id, Object extra}: the value lives in the page's string pool at the
 * value id; extra is a checkbox's value or a select's option list.
 */
public final class FormState {
    private final ImageBundle page;
    final Vector forms = new Vector();
    final Vector controls = new Vector();
    private byte state;

    public FormState(ImageBundle page) {
        this.page = page;
    }

    /** Adds a form {action, method, flags, target, charset} and returns its id. */
    public int addForm(String action, int method, int flags, String target, String charset) {
        this.forms.addElement(new Object[]{action, new Integer(method), new Integer(flags), target, charset});
        return this.forms.size() - 1;
    }

    public void addControl(int form, int tag, String name, int valueId, Object extra) {
        this.controls.addElement(new Object[]{new Integer(form), new Integer(tag), name, new Integer(valueId), extra});
    }

    /** The form {action, method, flags, target, charset}, or null. */
    public Object[] getForm(int form) {
        return form >= 0 && form < this.forms.size() ? (Object[]) this.forms.elementAt(form) : null;
    }

    /**
     * {names, values} of the page's form controls, in page order. A checkbox or radio gives its
     * value when checked and "" when not; a select the value of its chosen option; a button its
     * label; the others their text.
     */
    public String[][] getValues() {
        int count = this.controls.size();
        String[] names = new String[count];
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            Object[] control = (Object[]) this.controls.elementAt(i);
            int tag = ((Integer) control[1]).intValue();
            String value = this.page.getString((short) ((Integer) control[3]).intValue());
            if (tag == 4 || tag == 5) {
                value = value.length() > 0 && value.charAt(0) == '1' ? (String) control[4] : "";
            } else if (tag == 9) {
                Vector options = (Vector) control[4];
                int chosen = StringUtil.parseInt(value, -1);
                value = chosen >= 0 && chosen < options.size() ? ((String[]) options.elementAt(chosen))[1] : "";
            }
            names[i] = control[2] == null ? "" : (String) control[2];
            values[i] = value;
        }
        return new String[][]{names, values};
    }

    /**
     * What the submit button with value id buttonId sends: {form, names, values, upload names,
     * upload paths} of its form's controls (other buttons left out, unchecked boxes left out), or
     * null when there is none.
     */
    public Object[] getSubmission(int buttonId) {
        String[][] all = this.getValues();
        int form = -1;
        for (int i = 0; i < this.controls.size(); i++) {
            Object[] control = (Object[]) this.controls.elementAt(i);
            if (((Integer) control[3]).intValue() == buttonId) {
                form = ((Integer) control[0]).intValue();
            }
        }
        if (this.getForm(form) == null) {
            return null;
        }
        Vector names = new Vector();
        Vector values = new Vector();
        // A multipart form sends its file inputs (tag 6) as uploads: field names and the paths
        // picked in the file browser, which the loader streams from the file system.
        boolean multipart = ((Integer) this.getForm(form)[2]).intValue() != 0;
        Vector uploadNames = new Vector();
        Vector uploadPaths = new Vector();
        for (int i = 0; i < this.controls.size(); i++) {
            Object[] control = (Object[]) this.controls.elementAt(i);
            int tag = ((Integer) control[1]).intValue();
            if (((Integer) control[0]).intValue() != form || StringUtil.isEmpty(all[0][i])
                    || tag == 13 && ((Integer) control[3]).intValue() != buttonId || (tag == 4 || tag == 5) && all[1][i].length() == 0) {
                continue;
            }
            if (tag == 6 && multipart) {
                uploadNames.addElement(all[0][i]);
                uploadPaths.addElement(all[1][i]);
                continue;
            }
            names.addElement(all[0][i]);
            values.addElement(all[1][i]);
        }
        String[] n = new String[names.size()];
        String[] v = new String[values.size()];
        names.copyInto(n);
        values.copyInto(v);
        String[] un = new String[uploadNames.size()];
        String[] up = new String[uploadPaths.size()];
        uploadNames.copyInto(un);
        uploadPaths.copyInto(up);
        return new Object[]{this.getForm(form), n, v, un, up};
    }

    /** Sets the value of the control named name (a checkbox takes "1" or "0", a select an option index). */
    public void setValue(String name, String value) {
        for (int i = 0; i < this.controls.size(); i++) {
            Object[] control = (Object[]) this.controls.elementAt(i);
            if (name.equals(control[2])) {
                this.page.strings.setElementAt(value, ((Integer) control[3]).intValue());
                return;
            }
        }
    }

    /**
     * Sets the state of the form that the page attribute names; 1 marks it as due to be applied
     * (apply acts only then, and sets it back to 0).
     */
    public void setState(Object attribute, byte state) {
        this.state = state;
    }

    /**
     * Applies the page attributes (a String[][] {names, values}) to the form controls when the
     * state is 1: each name the form has takes the saved value, then the window is repainted.
     */
    public void apply(Object attribute, BrowserScreen screen, BrowserWindow window) {
        if (this.state != 1) {
            return;
        }
        if (attribute instanceof String[][]) {
            String[][] saved = (String[][]) attribute;
            for (int i = 0; i < saved[0].length && i < saved[1].length; i++) {
                if (saved[0][i] != null && saved[1][i] != null) {
                    this.setValue(saved[0][i], saved[1][i]);
                }
            }
        }
        this.state = 0;
        if (window != null) {
            window.requestRepaintIfTop();
        }
    }
}
