import javax.microedition.lcdui.TextField;

/**
 * A form field: a text field that is submitted under a field name.
 */
public final class NameValuePair extends TextField {
    /**
     * The name under which the field is submitted.
     */
    private final String name;

    public NameValuePair(String label, String name, String value) {
        // The value may be at most 256 characters. TextField throws IllegalArgumentException for a
        // longer one.
        super(label, value, 256, TextField.ANY);
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return getString();
    }
}
