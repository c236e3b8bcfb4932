package unnamed;

/**
 * The form controls of a page (ImageBundle.form).
 */
public final class FormState {
    /** {names, values} of the page's form controls. */
    public String[][] getValues() {
        // GAP(pages): form controls are not collected
        return new String[][]{new String[0], new String[0]};
    }

    public void setState(Object attribute, byte state) {
        // GAP(pages): form state
    }

    public void apply(Object attribute, BrowserScreen screen, BrowserWindow window) {
        // GAP(pages): page attributes applied to the form
    }
}
