/*
 * Shows a full-screen canvas with a centered logo, an optional title strip and a numbered pop-up
 * list of commands anchored to the bottom edge. Commands arrive through addCommand, either
 * directly or from loadMenu, which builds them from a header table and also reads the logo from
 * the stream. Keys toggle the list, move the selection and activate entries. Activation works only
 * after setCommandListener has stored a listener, and each activation closes the list again.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements MenuSource {
    /**
     * activateItem calls this listener directly with the chosen MenuCommand.
     */
    private CommandListener commandListener;

    /**
     * Holds MenuCommands sorted by ascending priority, and the pop-up list numbers them in this
     * order.
     */
    private Vector listData = new Vector();

    private Image logoImage;

    private boolean menuVisible;

    private int selectedIndex;

    private String title;

    public MenuCanvas(AppController app) {
        setFullScreenMode(true);
    }

    /**
     * Inserts the command before the first one with a higher priority, so equal priorities keep
     * the order they were added in. For example, adding priority 2 to the list 1, 3 places it at
     * index 1. Commands that are not MenuCommands are ignored, and none are passed to the
     * superclass.
     */
    public final void addCommand(Command cmd) {
        if (cmd instanceof MenuCommand) {
            MenuCommand newCmd = (MenuCommand) cmd;

            for (int i = 0; i < listData.size(); i++) {
                MenuCommand command = (MenuCommand) listData.elementAt(i);

                if (command.getPriority() > newCmd.getPriority()) {
                    // This command should be inserted.
                    listData.insertElementAt(newCmd, i);

                    return;
                }
            }

            // This command should be added at the end.
            listData.addElement(newCmd);
        }
    }

    /**
     * Acts only while the list is open, a listener is set and the index is in range, then closes
     * the list.
     */
    private void activateItem(int index) {
        if (menuVisible && (commandListener != null) && (index >= 0) && (index < listData.size())) {
            MenuCommand cmd = (MenuCommand) listData.elementAt(index);
            commandListener.commandAction(cmd, this);
            menuVisible = false;
            repaint();
        }
    }

    /**
     * Acts only for image content types. It reads Text0/Uri0 through Text9/Uri9 and stops at the
     * first index that lacks either value, so at most ten commands are added. A missing priority
     * becomes 0.
     */
    public final void loadMenu(Hashtable ht, String contentType, long length, InputStream in) {
        if (contentType.startsWith("image")) {
            for (int i = 0; i < 10; i++) {
                String menuText = (String) ht.get("Text" + i);
                String menuUrl = (String) ht.get("Uri" + i);
                String menuTarget = (String) ht.get("Target" + i);

                if ((menuText != null) && (menuUrl != null)) {
                    // Make sure the type is a supported one.
                    int type = AppController.parseInt((String) ht.get("Type" + i), -1);

                    // A type outside 1 to Command.ITEM, including a missing or unparsable one,
                    // becomes Command.ITEM.
                    if ((type <= 0) || (type > Command.ITEM)) {
                        type = Command.ITEM;
                    }

                    // Create a menu command.
                    MenuCommand atCmd = new MenuCommand(null, type, AppController.parseInt((String) ht
                            .get("Priority" + i), 0), menuUrl, menuTarget, menuText);
                    addCommand(atCmd);
                } else {
                    break;
                }
            }

            setTitle((String) ht.get("Title"));

            // Load the image.
            try {
                logoImage = Image.createImage(in);
            } catch (Exception ex) {
                // The menu is shown without an image.
            }
        }
    }

    public final void onShow() {
        // Nothing to do here.
    }

    public final void onHide() {
        // Nothing to do here.
    }

    /**
     * Called when a key is pressed.
     * 
     * @param keyCode
     *            the key code of the key that was pressed
     */
    protected final void keyPressed(int keyCode) {
        boolean proceed = true;

        // While the list is open, keys 1 to 9 activate the item at keyCode - KEY_NUM1, so KEY_NUM3
        // picks index 2. A digit with no matching item falls through to normal handling.
        if (menuVisible && (keyCode >= Canvas.KEY_NUM1) && (keyCode <= Canvas.KEY_NUM9)) {
            // Simulate the actual navigation.
            int index = keyCode - Canvas.KEY_NUM1;

            if ((index >= 0) && (index < listData.size())) {
                proceed = false;
                activateItem(index);
            }
        }

        // Up and down move the selection and clamp it to the list bounds. They also work while the
        // list is hidden.
        if (proceed && (getGameAction(keyCode) == Canvas.UP)) {
            selectedIndex--;

            if (selectedIndex < 0) {
                selectedIndex = 0;
            }

            repaint();
        } else if (proceed && (getGameAction(keyCode) == Canvas.DOWN)) {
            selectedIndex++;

            if (selectedIndex >= listData.size()) {
                selectedIndex = listData.size() - 1;
            }

            repaint();
        } else if (proceed
                && ((getGameAction(keyCode) == Canvas.LEFT) || (getGameAction(keyCode) == Canvas.RIGHT))) {
            // Horizontal navigation is ignored.
        } else {
            // FIRE activates the selection, but activateItem ignores it while the list is closed.
            if (proceed && (getGameAction(keyCode) == Canvas.FIRE)) {
                activateItem(selectedIndex);
            } else {
                if (proceed) {
                    switch (keyCode) {
                    case Canvas.KEY_NUM1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM7:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                    case Canvas.KEY_NUM0:
                        // Discard key.
                        break;

                    // Any key that is not a digit or a handled game action, such as a soft key,
                    // opens or closes the list. Digits are discarded so they never toggle it.
                    default:
                        menuVisible = !menuVisible;
                        repaint();
                        break;
                    }
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font plain = g.getFont();
        // Both the title strip and each list entry are the font height plus 6 pixels, which leaves
        // 3 pixels above the text.
        int plainHeight = plain.getHeight() + 6;

        // Clear the screen.
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);

        if (logoImage != null) {
            g.drawImage(logoImage, (width - logoImage.getWidth()) / 2, (height - logoImage
                    .getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }

        // Always draw the title.
        if (title != null) {
            g.setColor(0x333333);
            g.fillRect(0, 0, width, plainHeight);
            int stringWidth = plain.stringWidth(title);
            g.setColor(0xffffff);
            g.drawString(title, (width - stringWidth) / 2, 3, Graphics.TOP | Graphics.LEFT);
        }

        if (menuVisible) {
            // Find the maximum label length.
            int maxWidth = 0;
            int itemHeight = plain.getHeight() + 6;

            for (int i = 0; i < listData.size(); i++) {
                MenuCommand cmd = (MenuCommand) listData.elementAt(i);
                String label = (i + 1) + ".  " + cmd.getLabel();
                int currWidth = plain.stringWidth(label);

                if (currWidth > maxWidth) {
                    maxWidth = currWidth;
                }
            }

            // Draw the menu itself.
            int startY = height - (listData.size() * itemHeight);

            // The list starts at height - size * itemHeight, so its last entry touches the bottom.
            // For example, 4 entries of 20 pixels on a 320-pixel screen start at 240. Each box is
            // as wide as the widest numbered label plus 10.
            for (int i = 0; i < listData.size(); i++) {
                MenuCommand cmd = (MenuCommand) listData.elementAt(i);
                String label = (i + 1) + ".  " + cmd.getLabel();

                if (selectedIndex == i) {
                    g.setColor(0xdddddd);
                } else {
                    g.setColor(0xffffff);
                }

                g.fillRect(0, startY, maxWidth + 10, itemHeight);

                if (selectedIndex == i) {
                    g.setColor(0xff0000);
                } else {
                    g.setColor(0x888888);
                }

                g.drawRect(0, startY, maxWidth + 10, itemHeight - 1);

                if (selectedIndex == i) {
                    g.setColor(0xff000000);
                } else {
                    g.setColor(0x000000);
                }

                g.drawString(label, 5, startY + 3, Graphics.TOP | Graphics.LEFT);
                startY += itemHeight;
            }
        } else {
            // With the list closed, a "Menu" tab with a sloped right edge is drawn at the bottom
            // left.
            g.setColor(0x000000);
            g.fillRect(0, height - plainHeight, width, plainHeight);

            int stringWidth = plain.stringWidth("Menu");
            g.setColor(0x333333);
            g.fillRect(0, height - plainHeight, stringWidth + 10, plainHeight);
            g.fillTriangle(stringWidth + 10, height - plainHeight, stringWidth + 10, height,
                    stringWidth + 30, height);
            g.setColor(0xffffff);
            g.drawString("Menu", 5, height - plainHeight + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        commandListener = l;
    }

    /**
     * Keeps the title for this canvas to draw itself and clears the platform title.
     */
    public final void setTitle(String title) {
        this.title = title;
        super.setTitle(null);
    }
}
