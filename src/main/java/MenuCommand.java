/*
 * A platform Command that also carries a key name, a primary text, a secondary text and a
 * runnable. The key name and secondary text are optional: the four-argument constructor leaves
 * them null.
 */
import javax.microedition.lcdui.Command;

final class MenuCommand extends Command {

    private final String keyName, primaryText, secondaryText;
    private final Runnable action;

    /**
     * This is the only constructor that takes an action, and both public constructors pass null,
     * so getAction returns null for every instance they create.
     */
    private MenuCommand(String key, int commandType, int priority, String primaryText,
            String secondaryText, String shortTitle, Runnable action) {
        // shortTitle becomes the platform Command's label; primaryText and secondaryText are held
        // only for the getters below.
        super(shortTitle, commandType, priority);

        this.keyName = key;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.action = action;
    }

    public MenuCommand(String key, int commandType, int priority, String primaryText,
            String secondaryText, String shortTitle) {
        this(key, commandType, priority, primaryText, secondaryText, shortTitle, null);
    }

    public MenuCommand(String primaryText, String shortTitle, int commandType, int priority) {
        this(null, commandType, priority, primaryText, null, shortTitle, null);
    }

    public final String getKeyName() {
	
        return keyName;
    }

    public final String getSecondaryText() {

        return secondaryText;
    }

    public final String getPrimaryText() {

        return primaryText;
    }

    public final Runnable getAction() {

        return action;
    }
}
