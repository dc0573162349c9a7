/*
 * Drives the main game screen one frame at a time. update reads input for the current
 * ScriptPlayer.phase, runs or routes script steps, and copies images, texts and the scene's region
 * list from the shared ScriptPlayer into fields. render then draws those fields and the labels for
 * the same phase. The phase value selects the mode: menu, script playback, pointer investigation,
 * choice list, suspect browsing, camera capture or a region scan, and the modes set the next phase
 * themselves. Nested scripts keep their callers in callStack as (scriptId, pc) pairs, pushed by
 * pushCall and restored by popCall when a script ends.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

// GameScreen - Main game screen
public final class GameScreen extends BaseScreen {
    /**
     * Copied from BaseScreen once, when the class is initialised, so a later change to
     * BaseScreen's sizes is not seen here.
     */
    private static int screenWidth = BaseScreen.screenWidth;
    private static int screenHeight = BaseScreen.screenHeight;
    /**
     * Set by render from the background image and read by update to bound the pointer in phase 3.
     * While both are 0 the pointer's bounds collapse to the point (screenWidth / 2, originY).
     */
    private static int imageWidth = 0;
    private static int imageHeight = 0;
    /**
     * The index order matches the menuIndex cases in update: 0 resumes, 1 saves and 2 leaves for
     * the config state.
     */
    public final String[] menuLabels;
    private Image backgroundImage;
    private Image uiImage;
    private Image[] characterImages;
    /**
     * The same array as gameState.objects, reassigned on every update; render paints indices 0 to
     * 15 and skips nulls.
     */
    private CollisionSprite[] spriteSlots;
    /**
     * Holds one sprite per scene region, index-aligned with objectInfos. It is rebuilt when a
     * scene loads, and its entries are set to null when ScriptPlayer.imageReleased is seen in
     * phase 1.
     */
    private CollisionSprite[] objectSprites;
    private Image suspectImage;
    private Image overlayImage;
    /**
     * Exists only in phase 3. It is created at the screen centre on entry and dropped on cancel or
     * confirm, so the next entry starts centred again.
     */
    private CollisionSprite pointerSprite;
    private Image nameImage;
    /**
     * Recopied from gameState.nameText on each update, then cut by render to its first textScroll
     * + 1 characters.
     */
    private String messageText;
    private String suspectText;
    private String[] listItems;
    private Image feelingImage;
    private Image frameImage;
    private ScriptPlayer gameState;
    private ScriptPlayer.LevelEntry[] objectInfos;
    /**
     * Identifies the running script for pushCall and popCall; 65535 in both this and pc marks that
     * no script runs.
     */
    private int scriptId;
    private int pc;
    private byte objectCount;
    /**
     * 32 entries read as pairs: a script id followed by a resume pc, with 65535 marking a free
     * slot. pushCall and popCall reach only entries 0 to 15.
     */
    private int[] callStack;
    private Player cameraPlayer;
    private VideoControl videoControl;
    private Image capturedImage;
    /**
     * cameraActive is set once the camera start has been tried, even if it failed, so phase 6
     * opens the camera only once per capture. snapshotPending blocks a second capture thread until
     * the result is handled.
     */
    private boolean cameraActive;
    private boolean snapshotPending;
    /**
     * Signed pointer speed in pixels per frame, kept between -3 and 3 and shared by both axes.
     */
    private int cursorSpeed;
    /**
     * textScroll is the index of the last revealed character of the message; textLength is the
     * full length, measured at the start of render's text step.
     */
    private int textScroll;
    private int textLength;
    /**
     * Set after a save from the menu and cleared on the next phase 1 update.
     */
    public boolean saved;
    /**
     * Per-character x offsets computed and read only in render.
     */
    private final int[] characterOffsets;
    /**
     * Layout sizes derived in render from the background image; all stay 0 until a background is
     * drawn.
     */
    private int contentWidth;
    private int contentHeight;
    private int textWidth;
    private int rowHeight;
    /**
     * Index, 0 to 63, into ScriptPlayer.switches of the suspect shown in phase 5.
     */
    private int suspectIndex;
    private int listIndex;
    private int menuIndex;
    /**
     * Music volume kept between saveVolume and restoreVolume.
     */
    private int savedVolume;

    /**
     * Paints back to front, so later steps cover earlier ones: background, scene slots, region
     * objects, characters, feeling bar, UI, suspect, overlay, speaker name, message, pointer, then
     * the phase labels. Besides drawing, it sets the layout sizes from the background and advances
     * the text reveal.
     */
    public final void render(Graphics graphics) {
        // The camera phase draws nothing here
        if (ScriptPlayer.phase == 6) return;

        // Clears the whole screen to black each frame and leaves white as the default colour for
        // the text below.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);

        // Background image centered horizontally
        if (backgroundImage != null) {
            // Example: a 240-wide background gives contentWidth 232 for message text and textWidth
            // 224 for menu and list rows. rowHeight is a fixed 40, used whole by the list box and
            // halved to 20 by the menu box.
            imageWidth = backgroundImage.getWidth();
            imageHeight = backgroundImage.getHeight();
            contentWidth = imageWidth - 8;
            contentHeight = imageHeight;
            textWidth = imageWidth - 16;
            rowHeight = 40;
            // Centred at half the screen width on originY, so its left edge lies at (screenWidth -
            // imageWidth) / 2.
            graphics.drawImage(backgroundImage, screenWidth >> 1, BaseScreen.originY, Graphics.TOP | Graphics.HCENTER);
        }

        // Scene/event sprites
        for (int i = 0; i < 16; i++) {
            if (spriteSlots[i] != null) spriteSlots[i].paint(graphics);
        }

        // Interactive object sprites
        for (int i = 0; i < objectCount; i++) {
            // Entries can be null after phase 1 released the region images, and those are skipped.
            if (objectSprites[i] != null) objectSprites[i].paint(graphics);
        }

        // Character images, the first one mirrored
        if (ScriptPlayer.phase == 1) {
            for (int i = 0; i < 3; i++) {
                if (characterImages[i] != null) {
                    // The shift binds looser than the minus, so the offset is half the free width
                    // times i. With a 240-wide background and 80-wide images this gives 0, 80 and
                    // 160: left edge, centred and flush right.
                    characterOffsets[i] = (imageWidth - characterImages[i].getWidth() >> 1) * i;
                    // The first image uses transforms[2], the DirectGraphics horizontal flip, and
                    // the others use transforms[0], no transform.
                    DirectUtils.getDirectGraphics(graphics).drawImage(
                        characterImages[i],
                        BaseScreen.originX + characterOffsets[i],
                        BaseScreen.originY + 100,
                        Graphics.TOP | Graphics.LEFT,
                        (i == 0) ? GameScreen.transforms[2] : GameScreen.transforms[0]);
                }
            }
        }

        // Affection/progress bar
        if (feelingImage != null) {
            // The frame is drawn only while the feeling icon exists. Icons step 15 pixels apart
            // starting 19 pixels in, so feelingLevel 3 puts them at originX + 99, 114 and 129.
            graphics.drawImage(frameImage, BaseScreen.originX + 80, BaseScreen.originY + 180, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < gameState.feelingLevel; i++) {
                graphics.drawImage(feelingImage,
                    BaseScreen.originX + 80 + i * 15 + 19,
                    BaseScreen.originY + 180 + 3,
                    Graphics.TOP | Graphics.LEFT);
            }
        }

        // Main UI overlay
        if (uiImage != null) {
            // The bottom edge is pinned to the foot of the screen area.
            graphics.drawImage(uiImage, screenWidth >> 1, BaseScreen.originY + BaseScreen.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // Suspect image and its description
        if (ScriptPlayer.phase == 5 && suspectImage != null) {
            graphics.drawImage(suspectImage, screenWidth >> 1, BaseScreen.originY + 64, Graphics.TOP | Graphics.HCENTER);
            // Only the first row of wrapText's result is drawn, one line every 20 pixels from
            // originY + 202, the same text area the message uses.
            String[][] wrapped = BaseScreen.wrapText(suspectText, contentWidth, contentHeight, -2);
            for (int i = 0; i < wrapped[0].length; i++) {
                graphics.drawString(wrapped[0][i],
                    BaseScreen.originX + 4,
                    BaseScreen.originY + 202 + i * 20,
                    Graphics.TOP | Graphics.LEFT);
            }
        }

        // Overlay image
        if (overlayImage != null) {
            graphics.drawImage(overlayImage, screenWidth >> 1, BaseScreen.originY + 64, Graphics.TOP | Graphics.HCENTER);
        }

        // Speaker name image above the text area
        if (nameImage != null) {
            // Sits one 20-pixel line above the start of the text area.
            graphics.drawImage(nameImage, BaseScreen.originX + 4, BaseScreen.originY + 202 - 20, Graphics.TOP | Graphics.LEFT);
        }

        // Message text, revealed one more character per frame
        if (messageText != null) {
            // The length is taken before the cut, so the reveal relies on update recopying the
            // full text each frame. Example: "ABCD" shows "A", "AB", "ABC", then "ABCD" on every
            // later frame while textScroll stays at 3. A one-character text is never cut, and
            // textScroll stays 0.
            textLength = messageText.length();
            if (textLength > 1) {
                messageText = messageText.substring(0, textScroll + 1);
            }
            if (textScroll + 1 < textLength) textScroll++;
            String[][] wrapped = BaseScreen.wrapText(messageText, contentWidth, contentHeight, -1);
            for (int i = 0; i < wrapped[0].length; i++) {
                graphics.drawString(wrapped[0][i],
                    BaseScreen.originX + 4,
                    BaseScreen.originY + 202 + i * 20,
                    Graphics.TOP | Graphics.LEFT);
            }
        }

        // Investigation mode overlay
        if (ScriptPlayer.phase == 3) {
            // Uses the same test as confirm in update (kind 0, overlap and isUnlocked), so the
            // pointer's alternate image shows exactly when confirming would load a region script.
            boolean collision = false;
            if (pointerSprite != null) {
                for (int i = 0; i < objectCount; i++) {
                    if (objectInfos[i].kind == 0
                        && CollisionSprite.collides(pointerSprite, objectSprites[i])
                        && isUnlocked(i)) {
                        collision = true;
                        break;
                    }
                }
                if (collision) pointerSprite.paintAltImage(graphics);
                else pointerSprite.paint(graphics);
            }
        }

        // Phase-specific labels
        switch (ScriptPlayer.phase) {
            // Each label is drawn in black one pixel lower, then in white on top, giving it a
            // shadow.
            case 0:
                for (int i = 0; i < menuLabels.length; i++) {
                    graphics.setColor(0);
                    graphics.drawString(menuLabels[i],
                        screenWidth >> 1,
                        BaseScreen.originY + 40 + i * 20 + 1,
                        Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(menuLabels[i],
                        screenWidth >> 1,
                        BaseScreen.originY + 40 + i * 20,
                        Graphics.TOP | Graphics.HCENTER);
                }
                // Three nested rectangles (black, white, black), each one pixel further out, ring
                // row menuIndex. Their 20-pixel height matches the 20-pixel label spacing.
                graphics.setColor(0);
                graphics.drawRect((BaseScreen.originX + 8) - 1,
                    (BaseScreen.originY + 40 + menuIndex * 20) - 1,
                    textWidth + 2, (rowHeight >> 1) + 2);
                graphics.setColor(0xFFFFFF);
                graphics.drawRect((BaseScreen.originX + 8) - 2,
                    (BaseScreen.originY + 40 + menuIndex * 20) - 2,
                    textWidth + 4, (rowHeight >> 1) + 4);
                graphics.setColor(0);
                graphics.drawRect((BaseScreen.originX + 8) - 3,
                    (BaseScreen.originY + 40 + menuIndex * 20) - 3,
                    textWidth + 6, (rowHeight >> 1) + 6);
                graphics.setColor(0xFFFFFF);
                if (saved) {
                    // Shown from a save until phase 1 clears saved.
                    graphics.drawString("存档完成。", screenWidth >> 1, BaseScreen.originY + 20 + 1, Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 1:
                // The left label is hidden while the feeling bar shows; update also refuses to
                // open the menu then.
                if (feelingImage == null) {
                    graphics.drawString("游戏菜单", BaseScreen.originX + 2, BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                }
                // Right-aligned to 2 pixels inside the background's right edge.
                graphics.drawString("退出游戏",
                    imageWidth - BaseScreen.stringWidth("退出游戏") - 2 + BaseScreen.originX,
                    BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                break;

            case 2:
                graphics.drawString("道具", BaseScreen.originX + 2, BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("调查", (screenWidth - BaseScreen.stringWidth("调查")) >> 1,
                    BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("移动",
                    imageWidth - BaseScreen.stringWidth("移动") - 2 + BaseScreen.originX,
                    BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                break;

            case 3:
                graphics.drawString("取消", BaseScreen.originX + 2, BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("调查", (screenWidth - BaseScreen.stringWidth("调查")) >> 1,
                    BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                if (listItems != null) {
                    for (int i = 0; i < listItems.length; i++) {
                        String[][] wrapped = BaseScreen.wrapText(listItems[i], textWidth, 32767, -1);
                        for (int j = 0; j < wrapped[0].length; j++) {
                            graphics.setColor(0);
                            graphics.drawString(wrapped[0][j],
                                (BaseScreen.originX + 8) + 1,
                                BaseScreen.originY + 40 + (i - 1) * 40 + j * 20 + 1,
                                Graphics.TOP | Graphics.LEFT);
                            graphics.setColor(0xFFFFFF);
                            graphics.drawString(wrapped[0][j],
                                (BaseScreen.originX + 8),
                                BaseScreen.originY + 40 + (i - 1) * 40 + j * 20,
                                Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // The box follows listIndex with the same (i - 1) row formula, so listIndex 2
                    // frames the area from originY + 80. Its x comes from the centred background's
                    // left edge.
                    graphics.setColor(0);
                    graphics.drawRect((8 + ((screenWidth - imageWidth) >> 1)) - 1,
                        (BaseScreen.originY + 40 + (listIndex - 1) * 40) - 1,
                        textWidth + 2, rowHeight + 2);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawRect((8 + ((screenWidth - imageWidth) >> 1)) - 2,
                        (BaseScreen.originY + 40 + (listIndex - 1) * 40) - 2,
                        textWidth + 4, rowHeight + 4);
                    graphics.setColor(0);
                    graphics.drawRect((8 + ((screenWidth - imageWidth) >> 1)) - 3,
                        (BaseScreen.originY + 40 + (listIndex - 1) * 40) - 3,
                        textWidth + 6, rowHeight + 6);
                    graphics.setColor(0xFFFFFF);
                }
                break;

            case 5:
                // Shown only when no script is loaded, the same case in which update accepts
                // cancel in this phase.
                if (!ScriptPlayer.scriptLoaded) {
                    graphics.drawString("取消", BaseScreen.originX + 2, BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawString("出示", (screenWidth - BaseScreen.stringWidth("出示")) >> 1,
                    BaseScreen.originY + 302, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Runs one frame: it pins four flags, copies ScriptPlayer's display state into fields,
     * rebuilds region sprites when a scene has loaded, then handles the input of the current
     * phase. Display changes a phase writes to gameState reach render only after the next update
     * copies them.
     */
    public final void update() {
        // Pinned every frame, so level data naming flag or switch 0 as required always passes, and
        // naming flag 1 or switch 63 as blocked never blocks. Switch 0 being true also ends the
        // suspect search loop in phase 5.
        ScriptPlayer.eventFlags[0] = true;
        ScriptPlayer.eventFlags[1] = false;
        ScriptPlayer.switches[0] = true;
        ScriptPlayer.switches[63] = false;
        // The title state is requested, but the rest of this frame still runs.
        if (ScriptPlayer.finished) GameMIDlet.setState(GameMIDlet.STATE_TITLE);

        backgroundImage   = gameState.background;
        spriteSlots       = gameState.objects;
        characterImages   = gameState.characterImages;
        uiImage           = gameState.uiImage;
        overlayImage      = gameState.susImage;
        nameImage         = gameState.nameImage;
        messageText       = gameState.nameText;
        listItems         = gameState.choiceTexts;
        feelingImage      = gameState.feelingImage;

        // The old array is dropped and collected before the new one is built, so its images can be
        // reclaimed before the new ones load. Sprite image and collision paths come from
        // padNumber(imageId, 2), and each sprite is placed at its region's coordinates shifted by
        // the screen origin.
        if (ScriptPlayer.sceneLoaded) {
            objectSprites = null;
            System.gc();
            objectCount = gameState.regionCount;
            objectInfos = gameState.sceneRegions;
            objectSprites = new CollisionSprite[objectCount];
            for (int i = 0; i < objectCount; i++) {
                objectSprites[i] = new CollisionSprite(
                    new StringBuffer().append("/obj/").append(BaseScreen.padNumber(objectInfos[i].imageId, 2)).append(".png").toString(),
                    new StringBuffer().append("/obj/").append(BaseScreen.padNumber(objectInfos[i].imageId, 2)).append(".cld").toString());
                objectSprites[i].setPosition(objectInfos[i].x + BaseScreen.originX, objectInfos[i].y + BaseScreen.originY);
            }
            // Cleared so the rebuild happens once per scene load.
            ScriptPlayer.sceneLoaded = false;
        }

        switch (ScriptPlayer.phase) {
            case 0:
                // Menu choices act on confirm. Resume returns to phase 1 if a script was loaded,
                // otherwise to phase 2. Save sets saved for the message in render. Leaving stops
                // the music only if it is playing.
                if (BaseScreen.isPressed(327712)) {
                    switch (menuIndex) {
                        case 0:
                            if (ScriptPlayer.scriptLoaded) ScriptPlayer.phase = 1;
                            else ScriptPlayer.phase = 2;
                            break;
                        case 1:
                            storeSave();
                            saved = true;
                            break;
                        case 2:
                            if (gameState.getBgmState() == Player.STARTED) gameState.controlBgm("Stop");
                            GameMIDlet.setState(GameMIDlet.STATE_CONFIG);
                            break;
                    }
                }
                if (BaseScreen.isPressed(131072)) GameMIDlet.exitRequested = true;
                // Keeps menuIndex within 0 to menuLabels.length - 1.
                if (BaseScreen.isPressed(4096) && menuIndex > 0) menuIndex--;
                if (BaseScreen.isPressed(8192) && menuIndex < menuLabels.length - 1) menuIndex++;
                break;

            case 1:
                // A UI image loaded here reaches the uiImage field on the next update.
                if (uiImage == null) gameState.uiImage = ImageLoader.loadImage("/ui/01.png");
                // Marks a script as active; phases 0, 3, 4, 5 and 6 consult this flag to return to
                // phase 1.
                ScriptPlayer.scriptLoaded = true;
                if (ScriptPlayer.imageReleased) {
                    // Entries are nulled but objectCount is kept, so loops over regions must
                    // tolerate null sprites, as render does.
                    for (int i = 0; i < objectCount; i++) objectSprites[i] = null;
                    ScriptPlayer.imageReleased = false;
                    System.gc();
                }
                scriptId = gameState.scriptId;
                // pc is read before execute runs, so a jump's return address is computed from the
                // instruction that jumped.
                pc = ScriptPlayer.getPc();
                gameState.execute(pc);
                if (ScriptPlayer.jumping) {
                    // Pushes the caller (scriptId, pc + 4) so popCall can resume four past
                    // the jumping pc in the calling script.
                    pushCall();
                    // The jump target becomes the running script; the caller pushed above is what
                    // a later ended flag returns to.
                    scriptId = gameState.jumpTarget;
                    gameState.loadScript(scriptId);
                    ScriptPlayer.jumping = false;
                }
                // popCall writes the caller's scriptId and resume pc into the fields, and the
                // caller is reloaded and resumes there. With an empty stack the frame drops to
                // phase 2.
                if (ScriptPlayer.ended) {
                    if (popCall()) {
                        gameState.loadScript(scriptId);
                        ScriptPlayer.setPc(pc);
                    } else {
                        ScriptPlayer.phase = 2;
                    }
                    ScriptPlayer.ended = false;
                }
                if (ScriptPlayer.halted) {
                    // A halt empties the whole call stack, so the next script end finds no caller
                    // and returns to phase 2.
                    clearCalls();
                    ScriptPlayer.halted = false;
                }
                saved = false;
                // The menu opens only while a script runs; one that ended this frame has dropped
                // to phase 2, where 继续游戏 would run past its end.
                if (BaseScreen.isPressed(65536) && feelingImage == null && ScriptPlayer.phase == 1) {
                    ScriptPlayer.phase = 0;
                }
                if (BaseScreen.isPressed(131072)) {
                    GameMIDlet.exitRequested = true;
                }
                // Confirm is accepted only once the whole message is revealed, for example with
                // textLength 4 and textScroll 3. It resets the reveal and clears the text, so the
                // next update shows none.
                if (BaseScreen.isPressed(262176) && textScroll + 1 >= textLength) {
                    ScriptPlayer.waiting = true;
                    textScroll = 0;
                    gameState.nameText = null;
                }
                break;

            case 2:
                if (uiImage == null) gameState.uiImage = ImageLoader.loadImage("/ui/01.png");
                gameState.nameImage = null;
                gameState.nameText = null;
                ScriptPlayer.scriptLoaded = false;
                // 65535 in both fields marks that no script runs, and this pc is handed to
                // ScriptPlayer again on every frame spent here.
                scriptId = 65535;
                pc = 65535;
                ScriptPlayer.setPc(pc);
                // Masks 2, 4 and 8 open the suspect view, the pointer and the region scan of phase
                // 7.
                if (BaseScreen.isPressed(2)) ScriptPlayer.phase = 5;
                if (BaseScreen.isPressed(4)) ScriptPlayer.phase = 3;
                if (BaseScreen.isPressed(8)) ScriptPlayer.phase = 7;
                break;

            case 3:
                if (uiImage == null) gameState.uiImage = ImageLoader.loadImage("/ui/01.png");
                gameState.nameImage = null;
                gameState.nameText = null;
                // Created lazily and placed at the screen centre.
                if (pointerSprite == null) {
                    pointerSprite = new CollisionSprite("/pointer/pointer.png", "/pointer/pointerb.png", "/pointer/pointer.cld");
                    pointerSprite.setPosition(screenWidth >> 1, screenHeight >> 1);
                }
                // Cancel leaves for phase 2 only when no script is loaded, and drops the pointer.
                if (BaseScreen.isPressed(196608) && !ScriptPlayer.scriptLoaded) {
                    pointerSprite = null;
                    ScriptPlayer.phase = 2;
                    System.gc();
                }
                // waiting stays true only when no pointer exists. Otherwise the first kind-0
                // region that overlaps the pointer and passes isUnlocked has its script loaded,
                // after any running script is pushed as the caller. Either way the pointer is
                // dropped, and the phase returns to 1 or 2 according to scriptLoaded.
                if (BaseScreen.isPressed(262180)) {
                    ScriptPlayer.waiting = true;
                    if (pointerSprite != null) {
                        ScriptPlayer.waiting = false;
                        for (int i = 0; i < objectCount; i++) {
                            if (objectInfos[i].kind == 0
                                && CollisionSprite.collides(pointerSprite, objectSprites[i])) {
                                System.out.println("Collision DETECTED!!!");
                                if (isUnlocked(i)) {
                                    if (ScriptPlayer.scriptLoaded) pushCall();
                                    scriptId = objectInfos[i].scriptId;
                                    gameState.loadScript(scriptId);
                                    break;
                                }
                            }
                        }
                        pointerSprite = null;
                        System.gc();
                    }
                    if (ScriptPlayer.scriptLoaded) ScriptPlayer.phase = 1;
                    else ScriptPlayer.phase = 2;
                }
                // Cancel and confirm drop the pointer above, so a held direction has none to move.
                if (pointerSprite == null) break;
                // Each frame a direction is held, the speed moves one step toward ±3, so from rest
                // the pointer moves 1, 2, 3, 3 pixels. Because both axes share cursorSpeed,
                // reversing from +3 moves +2, +1, 0 before heading back, unless a fresh press
                // resets it below. At an edge the pointer snaps onto the bound: y within originY
                // to originY + imageHeight, x within the centred background's left and right
                // edges.
                if (BaseScreen.wasHeld(4096)) {
                    if (pointerSprite.y <= BaseScreen.originY) {
                        pointerSprite.move(0, BaseScreen.originY - pointerSprite.y);
                    } else {
                        cursorSpeed--;
                        if (cursorSpeed <= -3) cursorSpeed = -3;
                        pointerSprite.move(0, cursorSpeed);
                    }
                } else if (BaseScreen.wasHeld(8192)) {
                    if (pointerSprite.y >= BaseScreen.originY + imageHeight) {
                        pointerSprite.move(0, (BaseScreen.originY + imageHeight) - pointerSprite.y);
                    } else {
                        cursorSpeed++;
                        if (cursorSpeed >= 3) cursorSpeed = 3;
                        pointerSprite.move(0, cursorSpeed);
                    }
                } else if (BaseScreen.wasHeld(16384)) {
                    if (pointerSprite.x <= (screenWidth - imageWidth) >> 1) {
                        pointerSprite.move(((screenWidth - imageWidth) >> 1) - pointerSprite.x, 0);
                    } else {
                        cursorSpeed--;
                        if (cursorSpeed <= -3) cursorSpeed = -3;
                        pointerSprite.move(cursorSpeed, 0);
                    }
                } else if (BaseScreen.wasHeld(32768)) {
                    if (pointerSprite.x >= (screenWidth + imageWidth) >> 1) {
                        pointerSprite.move(((screenWidth + imageWidth) >> 1) - pointerSprite.x, 0);
                    } else {
                        cursorSpeed++;
                        if (cursorSpeed >= 3) cursorSpeed = 3;
                        pointerSprite.move(cursorSpeed, 0);
                    }
                }
                // 61440 is the sum of the four direction masks tested above; such a press resets
                // the speed to 0.
                if (BaseScreen.isPressed(61440)) cursorSpeed = 0;
                break;

            case 4:
                if (uiImage == null) gameState.uiImage = ImageLoader.loadImage("/ui/01.png");
                // Keeps listIndex within 0 to listItems.length - 1. Confirm passes it to
                // selectFlag, then resets it for the next list.
                if (BaseScreen.isPressed(4096) && listIndex > 0) listIndex--;
                if (BaseScreen.isPressed(8192) && listIndex < listItems.length - 1) listIndex++;
                if (BaseScreen.isPressed(262176)) {
                    ScriptPlayer.waiting = false;
                    ScriptPlayer.selectFlag(listIndex);
                    listIndex = 0;
                    if (ScriptPlayer.scriptLoaded) ScriptPlayer.phase = 1;
                    else ScriptPlayer.phase = 2;
                }
                break;

            case 5:
                if (uiImage == null) gameState.uiImage = ImageLoader.loadImage("/ui/02.png");
                gameState.nameImage = null;
                gameState.nameText = null;
                // A null suspectImage means reload: the picture and text for suspectIndex load
                // here, with the text chosen by switchValues at that index.
                if (suspectImage == null) {
                    gameState.uiImage = ImageLoader.loadImage("/ui/02.png");
                    suspectImage = ImageLoader.loadImage(new StringBuffer().append("/sus/").append(BaseScreen.padNumber(suspectIndex, 2)).append(".png").toString());
                    suspectText = gameState.readText("susp", 0, ScriptPlayer.switchValues[suspectIndex]);
                }
                // Steps left with wraparound, skipping false switches. From 0, with only switches
                // 0 and 5 true, it wraps to 63 and counts down to 5. Switch 0 is true on every
                // frame, so the loop always ends. Nulling the image makes the branch above reload
                // it next frame.
                if (BaseScreen.isPressed(16384)) {
                    do {
                        suspectIndex--;
                        if (suspectIndex == -1) suspectIndex = 63;
                    } while (!ScriptPlayer.switches[suspectIndex]);
                    suspectImage = null;
                    System.gc();
                }
                if (BaseScreen.isPressed(32768)) {
                    do {
                        suspectIndex++;
                        if (suspectIndex == 64) suspectIndex = 0;
                    } while (!ScriptPlayer.switches[suspectIndex]);
                    suspectImage = null;
                    System.gc();
                }
                // Confirm passes the shown index to selectFlag, resets the browser and frees its
                // images. Without a running script it goes on to pointer phase 3 rather than to 2.
                if (BaseScreen.isPressed(262176)) {
                    ScriptPlayer.waiting = false;
                    ScriptPlayer.selectFlag(suspectIndex);
                    suspectIndex = 0;
                    suspectImage = null;
                    gameState.uiImage = null;
                    gameState.nameImage = null;
                    gameState.nameText = null;
                    if (ScriptPlayer.scriptLoaded) ScriptPlayer.phase = 1;
                    else ScriptPlayer.phase = 3;
                    System.gc();
                }
                // Cancel exists only when no script is loaded, and then returns to phase 2.
                if (BaseScreen.isPressed(65536) && !ScriptPlayer.scriptLoaded) {
                    suspectImage = null;
                    gameState.uiImage = null;
                    gameState.nameImage = null;
                    gameState.nameText = null;
                    ScriptPlayer.phase = 2;
                    System.gc();
                }
                break;

            case 6:
                gameState.nameImage = null;
                gameState.nameText = null;
                // The camera view is shown in a 240 by 100 area at (0, 110) of TextBox.canvas. An
                // error is only logged, and cameraActive is still set, so the start is not retried
                // each frame.
                if (!cameraActive) {
                    try {
                        cameraPlayer = Manager.createPlayer("capture://video");
                        cameraPlayer.realize();
                        videoControl = (VideoControl) cameraPlayer.getControl("VideoControl");
                        if (videoControl != null) {
                            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, TextBox.canvas);
                            videoControl.setDisplaySize(240, 100);
                            videoControl.setDisplayLocation(0, 110);
                            videoControl.setVisible(true);
                        }
                        cameraPlayer.start();
                        System.out.println("Camera Activated!");
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("Init Camera Error:").append(e.toString()).toString());
                    }
                    cameraActive = true;
                }
                System.gc();
                if (BaseScreen.isPressed(262176) && !snapshotPending) {
                    // getSnapshot runs on its own thread so update keeps running. The result is
                    // handed back in capturedImage and picked up by the check below on a
                    // later frame; until then a further confirm starts no second capture.
                    snapshotPending = true;
                    new Thread() {
                        public final void run() {
                            capturedImage = captureSnapshot();
                            if (videoControl != null) {
                                try {
                                    videoControl.setVisible(false);
                                    cameraPlayer.start();
                                } catch (Exception e) {
                                    System.out.println(new StringBuffer().append("Close Camera Error:").append(e.toString()).toString());
                                }
                            }
                        }
                    }.start();
                }
                // Brightness is the mean over every 16th pixel, each taken as the average of its
                // red, green and blue bytes; pixel 0x406080 gives (64 + 96 + 128) / 3 = 96. A mean
                // of 64 or more selects flag 0, a darker one selects 1, and the capture state is
                // reset for the next visit.
                if (capturedImage != null) {
                    int[] pixels = new int[capturedImage.getWidth() * capturedImage.getHeight()];
                    capturedImage.getRGB(pixels, 0, capturedImage.getWidth(), 0, 0,
                        capturedImage.getWidth(), capturedImage.getHeight());
                    int pixelCount = 0, pixelSum = 0;
                    for (int i = 0; i < pixels.length; i += 16) {
                        int p = pixels[i];
                        pixelSum += (((p & 0xFF0000) >> 16) + ((p & 0xFF00) >> 8) + (p & 0xFF)) / 3;
                        pixelCount++;
                    }
                    int brightness = pixelSum / pixelCount;
                    System.out.println(new StringBuffer().append("Darkness=").append(brightness).toString());
                    ScriptPlayer.waiting = false;
                    cameraActive = false;
                    snapshotPending = false;
                    capturedImage = null;
                    ScriptPlayer.selectFlag(brightness >= 64 ? 0 : 1);
                    if (ScriptPlayer.scriptLoaded) ScriptPlayer.phase = 1;
                    else ScriptPlayer.phase = 2;
                    System.gc();
                }
                break;

            case 7:
                if (uiImage == null) gameState.uiImage = ImageLoader.loadImage("/ui/01.png");
                // Loads the script of the first kind-2 region that passes isUnlocked and runs it
                // in phase 1, pushing no caller. With no such region the phase goes back to 2.
                boolean found = false;
                for (int i = 0; i < objectCount; i++) {
                    if (objectInfos[i].kind == 2 && isUnlocked(i)) {
                        found = true;
                        scriptId = objectInfos[i].scriptId;
                        gameState.loadScript(scriptId);
                        ScriptPlayer.phase = 1;
                        break;
                    }
                }
                if (!found) ScriptPlayer.phase = 2;
                break;

            case 8:
                if (uiImage == null) gameState.uiImage = ImageLoader.loadImage("/ui/01.png");
                // Same scan as phase 7, for kind-1 regions.
                boolean found2 = false;
                for (int i = 0; i < objectCount; i++) {
                    if (objectInfos[i].kind == 1 && isUnlocked(i)) {
                        found2 = true;
                        scriptId = objectInfos[i].scriptId;
                        gameState.loadScript(scriptId);
                        ScriptPlayer.phase = 1;
                        break;
                    }
                }
                if (!found2) ScriptPlayer.phase = 2;
                break;
        }
    }

    /**
     * Fields start empty except frameImage, which is loaded once here. After logging memory the
     * constructor clears the call stack, creates the ScriptPlayer and loads script 0. With
     * Config.skipIntro the saved call stack replaces the fresh one, and if a script is then loaded
     * it executes once from ScriptPlayer's pc.
     */
    public GameScreen() {
        menuLabels = new String[] { "继续游戏", "保存游戏", "返回标题" };
        backgroundImage = null;
        uiImage = null;
        characterImages = new Image[3];
        spriteSlots = new CollisionSprite[16];
        objectSprites = null;
        suspectImage = null;
        overlayImage = null;
        pointerSprite = null;
        nameImage = null;
        messageText = null;
        suspectText = null;
        listItems = null;
        feelingImage = null;
        frameImage = ImageLoader.loadImage("/ui/frame.png");
        gameState = null;
        objectInfos = null;
        scriptId = 0;
        pc = 0;
        objectCount = 0;
        callStack = new int[32];
        cameraPlayer = null;
        videoControl = null;
        capturedImage = null;
        cameraActive = false;
        snapshotPending = false;
        cursorSpeed = 0;
        textScroll = 0;
        textLength = 0;
        characterOffsets = new int[3];
        contentWidth = 0;
        contentHeight = 0;
        textWidth = 0;
        rowHeight = 0;
        suspectIndex = 0;
        listIndex = 0;
        menuIndex = 0;
        savedVolume = 0;

        Log.init();
        Log.print(new StringBuffer().append("Init Begin : Total Memory = ").append(Runtime.getRuntime().totalMemory() / 1024L).append("(K byte)").toString());
        Log.print(new StringBuffer().append("Init Begin : Free  Memory = ").append(Runtime.getRuntime().freeMemory() / 1024L).append("(K byte)").toString());

        // Cleared so the first update does not send the game back to the title.
        ScriptPlayer.finished = false;
        // All entries start as 65535, the empty marker used by pushCall and popCall.
        for (int i = 0; i < callStack.length; i++) callStack[i] = 65535;
        ScriptPlayer.eventFlags[0] = true;
        ScriptPlayer.eventFlags[1] = false;
        gameState = new ScriptPlayer();
        scriptId = 0;
        gameState.loadScript(scriptId);
        if (Config.skipIntro) loadSave();
        if (ScriptPlayer.scriptLoaded) gameState.execute(ScriptPlayer.getPc());
    }

    /**
     * Runs on the snapshot thread started by update. getSnapshot(null) asks for the camera's
     * default format; if it throws, /ui/default.png is loaded instead, so phase 6 still gets an
     * image to measure. Either way the player is closed and both references are cleared, so the
     * next camera visit builds a new player.
     */
    public final Image captureSnapshot() {
        Image snapshot;
        try {
            byte[] snapshotData = this.videoControl.getSnapshot(null);
            snapshot = Image.createImage(snapshotData, 0, snapshotData.length);
        } catch (SecurityException e) {
            System.out.println(new StringBuffer().append("Security Exception!").append(e.toString()).toString());
            snapshot = ImageLoader.loadImage("/ui/default.png");
        } catch (Exception e) {
            snapshot = ImageLoader.loadImage("/ui/default.png");
            System.out.println(new StringBuffer().append("get image error:").append(e.toString()).toString());
        }
        try {
            // The view is shrunk, moved off screen and hidden before the player is closed. A
            // failure here, or a camera that offered no VideoControl, still lets close run; a
            // camera that gave no player has none to close.
            this.videoControl.setDisplaySize(1, 1);
            this.videoControl.setDisplayLocation(-1, -1);
            this.videoControl.setVisible(false);
            this.cameraPlayer.start();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Close player error:").append(e.toString()).toString());
        }
        if (this.cameraPlayer != null) this.cameraPlayer.close();
        this.cameraPlayer = null;
        this.videoControl = null;
        System.gc();
        return snapshot;
    }

    /** Check if the object at index i is unlocked based on all flag/switch conditions. */
    private boolean isUnlocked(int i) {
        // The four checks run in turn and stop at the first failure: five required flags must all
        // be true, five blocked flags all false, six required switches true and six blocked
        // switches false. The indices come from the level data and must lie within the flag and
        // switch arrays.
        boolean ok = true;
        for (int j = 0; j < 5; j++) {
            if (!ScriptPlayer.eventFlags[objectInfos[i].requiredFlags[j]]) { ok = false; break; }
        }
        if (ok) {
            for (int j = 0; j < 5; j++) {
                if (ScriptPlayer.eventFlags[objectInfos[i].blockedFlags[j]]) { ok = false; break; }
            }
        }
        if (ok) {
            for (int j = 0; j < 6; j++) {
                if (!ScriptPlayer.switches[objectInfos[i].requiredSwitches[j]]) { ok = false; break; }
            }
        }
        if (ok) {
            for (int j = 0; j < 6; j++) {
                if (ScriptPlayer.switches[objectInfos[i].blockedSwitches[j]]) { ok = false; break; }
            }
        }
        return ok;
    }

    private void storeSave() {
        // saveState gets the live callStack and the pc of the last phase 1 or 2 update; after
        // phase 2 that pc is 65535. The loop makes the same call twice.
        for (int i = 0; i < 2; i++) gameState.saveState(callStack, pc);
    }

    private void loadSave() {
        // A null from loadState gives a fresh stack of 65535 entries, the same as the constructor
        // builds.
        callStack = gameState.loadState();
        if (callStack == null) {
            callStack = new int[32];
            for (int i = 0; i < callStack.length; i++) callStack[i] = 65535;
        }
    }

    /**
     * Takes the lowest pair whose scriptId entry is free and stores the current scriptId with pc +
     * 4. The loop stops at half the array length, so eight pairs fit in entries 0 to 15; when all
     * are taken it returns false and stores nothing. Example: with an empty stack, scriptId 3 and
     * pc 20, entries 0 and 1 become 3 and 24.
     */
    private boolean pushCall() {
        for (int i = 0; i < callStack.length >> 1; i += 2) {
            if ((callStack[i] & 65535) == 65535) {
                callStack[i] = scriptId;
                i++;
                callStack[i] = pc + 4;
                return true;
            }
        }
        return false;
    }

    private boolean popCall() {
        // Scans pairs from the top down and pops the highest occupied one, testing its pc entry.
        // With pairs 0-1 and 2-3 filled, i stops at 4, takes pc from entry 3 and scriptId
        // from entry 2, and marks both free.
        for (int i = callStack.length >> 1; i > 0; i -= 2) {
            if ((callStack[i - 1] & 65535) != 65535) {
                pc = callStack[i - 1];
                callStack[i - 1] = 65535;
                i--;
                scriptId = callStack[i - 1];
                callStack[i - 1] = 65535;
                return true;
            }
        }
        return false;
    }

    private void clearCalls() {
        // Marks all 32 entries free, as the constructor does.
        for (int i = 0; i < callStack.length; i++) callStack[i] = 65535;
    }

    public final void saveVolume() {
        // savedVolume holds the music volume, and restoreVolume sets it again after reloading.
        // Nothing is restored during camera phase 6.
        savedVolume = gameState.getBgmVolume();
        System.out.println(new StringBuffer().append("Save current volume:").append(savedVolume).toString());
        gameState.stopBgm();
    }

    /**
     * While phase 6 runs the music stays stopped, and savedVolume is kept for a later call.
     */
    public final void restoreVolume() {
        if (ScriptPlayer.phase != 6) {
            gameState.reloadBgm();
            gameState.setBgmVolume(savedVolume);
            System.out.println(new StringBuffer().append("Load current volume:").append(savedVolume).toString());
        }
    }

    /**
     * Entry and exit need no work; loading happens in the constructor and in update.
     */
    public final void onEnter() {
    }

    public final void onLeave() {
    }

    /** Nokia DirectGraphics transform values (flips and rotations). */
    public static final short[] transforms = new short[] {
        0, 0x4000, 0x2000, 0x6000, 0x405A, 0x010E, 0x005A, 0x205A,
    };
}
