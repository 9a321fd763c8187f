/*
 * Draws a full-screen home menu. The constructor reads colors and flags from application
 * properties and loads a header image and an icon strip. paint stacks a title bar, an optional
 * user greeting, the header image and a menu image, then redraws the selected row over that image
 * in selection colors. The title bar and menu images are built once and cached until the canvas
 * width changes. Key presses either move the selection or shift scrollOffset, and isRowVisible
 * decides which of the two happens.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This class is used to display the home screen of the applications.
 */
public final class MainMenuCanvas extends Canvas {
    private final int titleBackgroundColor;

    private final int titleBorderColor;

    private final int titleFontColor;

    private final int bgColor;

    private final int fontColor;

    private final int selectFontColor;

    private final int selectBgColor;

    private final int selectBorderColor;

    /**
     * The taller of the title font and an icon, plus 4 pixels of padding; every row in the menu
     * image and each scroll step uses it.
     */
    private final int rowHeight;

    private final boolean showUser;

    private final boolean centerLogo;

    private final AppController app;

    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    private final Font titleFont;

    private final MenuCommand[] items;

    private final int titleHeight;

    private final Image headerImage;

    /**
     * Offscreen images cached by getTitleBar and getMenuImage; each is rebuilt only when the
     * canvas width no longer matches its width.
     */
    private Image iconImage, titleBarImage, menuImage;

    /**
     * Height of the icon strip, also used as the width of each square icon in it; stays 0 when the
     * strip failed to load, so rows then fall back to the font height.
     */
    private int iconSize;

    /**
     * Vertical translation applied to everything below the title bar; moveDown lowers it by one
     * row at a time, and moveUp raises it but never above 0.
     */
    private int scrollOffset;

    private int selectedIndex;

    /**
     * Returns null when the image cannot be created, so every caller checks for null before
     * drawing.
     */
    private static Image loadImage(String filename) {
        Image image = null;

        try {
            image = Image.createImage(filename);
        } catch (Exception ex) {
            // A missing image is drawn as nothing.
        }

        return image;
    }

    public MainMenuCanvas(AppController app, MenuCommand[] items) {
        setTitle(Strings.menuTitle);
        setFullScreenMode(true);

        // Get the application descriptor.
        MIDlet midlet = app.getMidlet();
        this.app = app;
        this.items = items;

        // Load all fonts.
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        titleHeight = titleFont.getHeight();

        // Load all colors.
        titleBackgroundColor = AppController.parseInt(midlet
                .getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = AppController.parseInt(midlet.getAppProperty("MenuTitleBorderColor"),
                0x3b3b3b);
        titleFontColor = AppController.parseInt(midlet.getAppProperty("MenuTitleFontColor"),
                0xff9905);
        bgColor = AppController.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        fontColor = AppController.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499bd5);
        selectFontColor = AppController.parseInt(midlet.getAppProperty("MenuSelectFontColor"),
                0x499bd5);
        selectBgColor = AppController.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"),
                0x0e283a);
        selectBorderColor = AppController.parseInt(midlet
                .getAppProperty("MenuSelectBorderColor"), 0x323232);

        // Other properties.
        showUser = AppController.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        centerLogo = AppController.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);

        // Load images.
        headerImage = MainMenuCanvas.loadImage("/hovr/hovr.png");
        iconImage = MainMenuCanvas.loadImage("/hovr/icon.png");

        // The strip is one row of square icons, so its height gives the size of each icon.
        if (iconImage != null) {
            iconSize = iconImage.getHeight();
        }

        // Now, calculate the row height.
        int height = (titleHeight > iconSize) ? titleHeight : iconSize;
        // For example, a 20-pixel title font and 16-pixel icons give a row height of 20 + 4 = 24.
        rowHeight = height + 4;
    }

    /**
     * Shows the icon at the given index by clipping to one square at (x, y) and shifting the whole
     * strip left by index * iconSize. With iconSize 16 and index 2, the strip is drawn at x - 32,
     * so its pixels 32 to 47 land in the clip. The caller's clip is restored afterwards.
     */
    private void drawIcon(Graphics g, int index, int x, int y) {
        if (iconImage != null) {
            // Clip to a single square icon of the icon strip.
            int clipX = g.getClipX(), clipY = g.getClipY();
            int clipW = g.getClipWidth(), clipH = g.getClipHeight();
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(iconImage, x - (index * iconSize), y, Graphics.LEFT | Graphics.TOP);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Renders every row in the unselected colors into one image that is rowHeight * items.length
     * tall, so paint only has to blit it and then overdraw the selected row.
     */
    private Image getMenuImage() {
        int canvasWidth = getWidth();

        if ((menuImage == null) || (menuImage.getWidth() != canvasWidth)) {
            menuImage = Image.createImage(canvasWidth, rowHeight * items.length);

            // Now draw the menu items.
            Graphics g = menuImage.getGraphics();
            g.setFont(titleFont);

            for (int i = 0; i < items.length; i++) {
                drawRow(items[i], g, canvasWidth, i, 0, bgColor, bgColor, fontColor);
            }
        }

        return menuImage;
    }

    /**
     * Draws one row whose top is offset + rowHeight * idx. Both the cached menu image, with offset
     * 0, and paint, with the on-screen offset, call it, so a row lands in the same place either
     * way.
     */
    private void drawRow(MenuCommand item, Graphics g, int rowWidth, int idx, int offset, int bgColor, int borderColor, int fontColor) {
        // Draw the current selection.
        int currY = offset + (rowHeight * idx);
        g.setColor(bgColor);
        g.fillRect(0, currY, rowWidth, rowHeight);
        g.setColor(borderColor);
        g.drawRect(0, currY, rowWidth, rowHeight);

        String cmd = item.getPrimaryText();
        // The primary text picks the icon in the strip, and any unknown command uses icon 3. Icon
        // 0 is taken by the title bar.
        int iconIdx = 3;

        if ("cmd:start".equals(cmd)) {
            iconIdx = 1;
        } else if ("cmd:login".equals(cmd)) {
            iconIdx = 2;
        } else if ("cmd:exit".equals(cmd)) {
            iconIdx = 6;
        } else if ("cmd:help".equals(cmd)) {
            iconIdx = 4;
        } else if ("cmd:community".equals(cmd)) {
            iconIdx = 5;
        }

        drawIcon(g, iconIdx, 5, currY + ((rowHeight - iconSize) / 2));

        // Draw the text.
        g.setColor(fontColor);

        String label = item.getLabel();
        g.drawString(label, 10 + iconSize, currY + ((rowHeight - titleFont.getHeight()) / 2),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns null when there is no title, and paint and isRowVisible then reserve no space for a
     * title bar. The bar is the taller of an icon and the title font, plus 3 pixels above and
     * below.
     */
    private Image getTitleBar() {
        String title = getTitle();

        if (title == null) {
            return null;
        }

        int canvasWidth = getWidth();

        if ((titleBarImage == null) || (titleBarImage.getWidth() != canvasWidth)) {
            int offset = 3;
            int height = ((iconSize > titleFont.getHeight()) ? iconSize : titleFont.getHeight())
                    + offset + offset;
            titleBarImage = Image.createImage(canvasWidth, height);
            Graphics g = titleBarImage.getGraphics();

            // Draw the header.
            g.setColor(titleBackgroundColor);
            g.fillRect(0, 0, canvasWidth, height);
            g.setColor(titleBorderColor);
            g.drawLine(0, height - 1, canvasWidth, height - 1);

            // Get a "generic" icon.
            drawIcon(g, 0, 4, offset);

            // Draw the title.
            g.setFont(titleFont);
            g.setColor(titleFontColor);
            g.drawString(title, iconSize + offset + 5, (height - titleFont.getHeight()) / 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        return titleBarImage;
    }

    /**
     * Paints the main menu.
     * 
     * @param g
     *            the Graphics object to be used for rendering the menu.
     */
    protected final void paint(Graphics g) {
        // The drawing order is background, title bar, greeting, header and menu. The clip keeps
        // the translated, scrolling content from drawing over the title bar.
        int currentY = 0;
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();

        // First, clear the screen.
        g.setColor(bgColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Next, draw the title bar.
        Image image = getTitleBar();

        if (image != null) {
            g.drawImage(image, 0, currentY, Graphics.TOP | Graphics.LEFT);
            currentY += image.getHeight();
            g.setClip(0, image.getHeight(), canvasWidth, getHeight() - image.getHeight());
        }

        // Move the current offsets.
        g.translate(0, scrollOffset);

        // Draw a user message.
        if (showUser) {
            // The greeting names the user only when AdCache returns exactly three strings, in
            // which case the first one is used; otherwise it shows "Unregistered".
            String name = null;
            String toc[] = AdCache.readTocStrings();

            if ((toc != null) && (toc.length == 3)) {
                name = toc[0];
            }

            g.setColor(fontColor);
            g.setFont(smallFont);
            String str = "Unregistered";

            if (name != null) {
                str = "Welcome " + name;
            }

            g.drawString(str, canvasWidth - smallFont.stringWidth(str) - 5, currentY,
                    Graphics.TOP | Graphics.LEFT);
            currentY += smallFont.getHeight();
        }

        // Draw the image.
        image = headerImage;

        if (image != null) {
            int imageX = 5;

            if (centerLogo) {
                imageX = (canvasWidth - image.getWidth()) / 2;
            }

            g.drawImage(image, imageX, currentY, Graphics.TOP | Graphics.LEFT);
            currentY += image.getHeight();
        }

        image = getMenuImage();

        if (image != null) {
            g.drawImage(image, 0, currentY, Graphics.TOP | Graphics.LEFT);
            g.setFont(titleFont);
            // Redrawing only the selected row over the cached image means a change of selection
            // never forces the menu image to be rebuilt.
            drawRow(items[selectedIndex], g, canvasWidth, selectedIndex, currentY, selectBgColor,
                    selectBorderColor, selectFontColor);
            currentY += image.getHeight();
        }
    }

    /**
     * Called when a key is pressed.
     * 
     * @param keyCode
     *            the key code of the key that was pressed
     */
    protected final void keyPressed(int keyCode) {
        // Game actions are checked first, then keys 2, 5 and 8 act as up, select and down. Left
        // counts as up and right counts as down.
        if ((getGameAction(keyCode) == Canvas.UP) || (getGameAction(keyCode) == Canvas.LEFT)) {
            moveUp();
        } else if ((getGameAction(keyCode) == Canvas.RIGHT) || (getGameAction(keyCode) == Canvas.DOWN)) {
            moveDown();
        } else if (getGameAction(keyCode) == Canvas.FIRE) {
            activateSelected();
        } else if (keyCode == Canvas.KEY_NUM2) {
            moveUp();
        } else if (keyCode == Canvas.KEY_NUM5) {
            activateSelected();
        } else if (keyCode == Canvas.KEY_NUM8) {
            moveDown();
        }
    }

    /**
     * Hands the selected MenuCommand to the controller, which carries out the action.
     */
    private final void activateSelected() {
        MenuCommand cmd = items[selectedIndex];

        if (items != null) {
            app.activate(cmd);
        }
    }

    /**
     * Moves the selection down.
     */
    private final void moveDown() {
        // If the next row would be visible, the selection moves to it; otherwise the content
        // scrolls up by one row and the selection stays, so a later press can select the row once
        // it is visible. Nothing happens on the last item.
        if ((selectedIndex + 1) < items.length) {
            boolean visible = isRowVisible(selectedIndex + 1);

            if (visible) {
                selectedIndex++;
            } else {
                scrollOffset -= rowHeight;
            }

            repaint();
        }
    }

    /**
     * Moves the selection up.
     */
    private final void moveUp() {
        // On the first item, or when the previous row is hidden, the content scrolls back down by
        // a row, clamped so it never moves past the top.
        if ((selectedIndex - 1) >= 0) {
            boolean visible = isRowVisible(selectedIndex - 1);

            if (visible) {
                selectedIndex--;
            } else {
                scrollOffset += rowHeight;

                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            scrollOffset += rowHeight;

            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }

        repaint();
    }

    /**
     * Recomputes the row's on-screen y the same way paint lays it out. The row counts as hidden if
     * it starts within the top rowHeight pixels, or if it plus one more row would extend past the
     * bottom. Example: offset 0, title bar 26, greeting 14 and header 60 give a base of 100; row 3
     * with rowHeight 24 sits at 172 and is visible only when 172 + 48 <= getHeight().
     */
    private boolean isRowVisible(int row) {
        int currentY = scrollOffset;
        if (showUser) currentY += smallFont.getHeight();

        Image image = getTitleBar();

        if (image != null) {
            currentY += image.getHeight();
        }

        image = headerImage;

        if (image != null) {
            currentY += image.getHeight();
        }

        int realY = currentY + (row * rowHeight);

        if (realY < rowHeight) {
            return false;
        }

        if ((realY + (rowHeight << 1)) > getHeight()) {
            return false;
        }

        return true;
    }

    /**
     * Full-screen mode is reapplied every time the canvas is shown.
     */
    protected final void showNotify() {
        setFullScreenMode(true);
    }
}
