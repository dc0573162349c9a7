/*
 * Runs a byte-coded script one instruction per execute call and holds the scene, images, music,
 * text and game flags that those instructions change. Each instruction is an opcode byte, a
 * sub-opcode byte and its operands. execute decodes the instruction at the given address, leaves
 * the static pointer on the instruction to run next, and reports waits, phases, jumps and endings
 * through static fields that callers read along with getPc. Ids taken from the script become
 * resource paths, and loadScene turns a scene file into region entries. loadScript must run before
 * execute; saveState packs flags, switches, a 32-entry call stack and the shown resource ids into
 * one record, which loadState restores and reloads resources from.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ScriptPlayer
{
    //虚拟机状态
    //脚本系统
    public int scriptId = 0;
    public byte sceneId = 0;
    public byte bgId = 0;
    /**
     * One entry per character slot 0 to 2, filled by opcode 3,0 so that saveState can record which
     * character and pose each shown slot holds.
     */
    public byte[] charImageIds = new byte[3];
    public byte[] charPoseIds = new byte[3];
    public byte uiId = 0;
    public byte susId = 0;
    public byte bgmId = 0;
    public byte nameId = 0;
    /**
     * Entry number of the name line in the text index, 16 bits from two operand bytes; it is saved
     * with nameId so loadState can read the same line again.
     */
    public int nameOffset = 0;
    //渲染层
    public Image background = null;
    public Image uiImage = null;
    public Image[] characterImages = new Image[3];
    /**
     * The per-slot cache and offsets are reset together with the slot's image by opcode 3,1.
     */
    private Image[] characterCache = new Image[3];
    private int[] characterOffsetX = new int[3];
    private int[] characterOffsetY = new int[3];
    /**
     * Sixteen object slots, addressed by the slot operand of opcodes 3,2 and 3,3.
     */
    public CollisionSprite[] objects = new CollisionSprite[16];
    public Image susImage = null;
    public Image nameImage = null;
    public String nameText = null;
    /**
     * Rebuilt by every loadScene with regionCount entries read from the scene file.
     */
    public LevelEntry[] sceneRegions = null;
    public String[] choiceTexts = new String[3];
    /**
     * Set by opcode 0,2 together with jumping; execute itself does not move to this address.
     */
    public int jumpTarget = 0;
    /**
     * Holds the looping music, or, after opcode 6,3, the sound effect that replaced it until
     * opcode 6,4 restarts the music.
     */
    private MidiPlayer bgmPlayer = null;
    public Image feelingImage = null;
    //数值部分
    public int feelingLevel = 0;
    //脚本解释器
    private static int scriptPointer = 0;
    /**
     * Bytes of the current script; replaced only by loadScript.
     */
    private byte[] script = null;
    //程序控制器
    public byte regionCount = 0;
    /**
     * Number of passes through opcode 1,2 so far; it is back at 0 whenever that opcode completes.
     */
    private int repeatCount = 0;
    /**
     * Music position taken by opcode 6,3 before the sound effect starts, and handed to the new
     * music player by opcode 6,4.
     */
    private long savedMediaTime = 0;
    
    //游戏过程控制
    //阶段
    public static int phase = 1;
    
    //事件列表
    public static boolean[] eventFlags = new boolean[1024];
    /**
     * Tested by opcode 0,9; after selectFlag exactly one of the 64 is true.
     */
    public static boolean[] choiceFlags = new boolean[64];
    /**
     * Set together with a byte value in switchValues at the same index by opcode 1,6, cleared by
     * 1,7, and tested by 0,7 and 0,8.
     */
    public static boolean[] switches = new boolean[64];
    public static byte[] switchValues = new byte[64];
    
    //流程控制
    public static boolean finished = false;
    public static boolean scriptLoaded = false;
    public static boolean sceneLoaded = false;
    public static boolean imageReleased = false;
    /**
     * Opcode 1,5 waits for this to become true and clears it when it does; nothing in execute sets
     * it.
     */
    public static boolean waiting = false;
    public static boolean jumping = false;
    public static boolean ended = false;
    public static boolean halted = false;
    
    //脚本加载
    public final void loadScript(int scriptId)
    {
        this.scriptId = scriptId;
        // The pointer is reset to 0 here, so loadState calls this before it restores its saved
        // pointer.
        this.script = ImageLoader.loadBytes("/script/" + BaseScreen.padNumber(scriptId, 4) + ".script");
        scriptPointer = 0;
        scriptLoaded = true;
    }
    
    //脚本解释器
    public final void execute(int pc)
    {
        // Every call starts at phase 1, so phases 4, 5 and 6 set by opcode 5 hold only until the
        // next instruction runs.
        phase = 1;
        scriptPointer = pc;
        // Each case leaves scriptPointer on the last byte of its instruction, and the increment at
        // the end steps onto the next one. A case that must run again backs the pointer up to pc -
        // 1, so the increment lands on pc and the same instruction executes on the next call.
        switch(script[scriptPointer])
        {
            //流程控制
            case 0:
                scriptPointer++;
                //流程控制
                switch(script[scriptPointer])
                {
                    case 0:
                        ended = true; break;
                    case 1:
                        // Instruction 0,1 is two bytes; moving back two from pc + 1 makes the
                        // final increment land on pc, so it runs again on every call.
                        scriptPointer -= 2;
                        break;
                    case 2:
                        // Instruction 0,2 carries a 16-bit little-endian operand: bytes 00 02 34
                        // 12 give jumpTarget 0x1234 = 4660. The pointer ends at 0 once the last
                        // increment runs, and jumping is raised for the caller.
                        scriptPointer++;
                        jumpTarget = ScriptPlayer.toUnsigned(script[scriptPointer]);
                        scriptPointer++;
                        jumpTarget |= (ScriptPlayer.toUnsigned(script[scriptPointer]) << 8);
                        scriptPointer = -1;
                        jumping = true;
                        break;
                    case 3:
                        halted = true; break;
                    case 4:
                        //相对跳转，偏移量为有符号16位
                        int jumpRel = (script[scriptPointer + 1] & 0xFF) | ((script[scriptPointer + 2] & 0xFF) << 8);
                        if(jumpRel >= 0x8000)
                        {
                            jumpRel -= 0x10000;
                        }
                        scriptPointer += jumpRel;
                        scriptPointer += 2;
                        break;
                    //条件分支跳转
                    case 5:
                        // Instructions 0,5 to 0,9 guard the 4-byte instruction right after them.
                        // When the test fails the pointer skips four extra bytes, the length of a
                        // 0,2 or 0,4 jump. Here the event flag at the 16-bit index must be set for
                        // the next instruction to run.
                        scriptPointer++;
                        int eventIndex = ScriptPlayer.toUnsigned(script[scriptPointer]);
                        scriptPointer++;
                        eventIndex |= (ScriptPlayer.toUnsigned(script[scriptPointer]) << 8);
                        if(!eventFlags[eventIndex])
                        {
                            scriptPointer += 4;
                        }
                        break;
                    case 6:
                        scriptPointer++;
                        // The operand is a signed byte, and the next instruction runs only when
                        // feelingLevel is above it: operand 5 lets level 6 through but skips at
                        // level 5.
                        if(feelingLevel <= script[scriptPointer])
                        {
                            scriptPointer += 4;
                        }
                        break;
                    case 7:
                        scriptPointer++;
                        // Runs the next instruction only when the switch is on; 0,8 below is the
                        // reverse.
                        if(!switches[script[scriptPointer]])
                        {
                            scriptPointer += 4;
                        }
                        break;
                    case 8:
                        scriptPointer++;
                        if(switches[script[scriptPointer]])
                        {
                            scriptPointer += 4;
                        }
                        break;
                    case 9:
                        scriptPointer++;
                        // Runs the next instruction only when the choice flag chosen through
                        // selectFlag is set.
                        if(!choiceFlags[script[scriptPointer]])
                        {
                            scriptPointer += 4;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                scriptPointer++;
                switch(script[scriptPointer])
                {
                    case 0:
                        // Instruction 1,0 is [1, 0, scene, layout]; after the scene loads, the
                        // default UI 01 is shown and any speaker name is cleared.
                        scriptPointer++;
                        byte sceneId = script[scriptPointer];
                        scriptPointer++;
                        byte layout = script[scriptPointer];
                        loadScene(sceneId, layout);
                        uiId = 1;
                        uiImage = ImageLoader.loadImage("/ui/01.png");
                        nameImage = null;
                        nameText = null;
                        System.gc();
                        break;
                    case 1:
                        background = null;
                        imageReleased = true;
                        System.gc();
                        break;
                    case 2:
                        // Instruction [1, 2, n] holds the script for n + 1 calls with stepDone
                        // false, then sets stepDone and moves on. With n = 2, call 1 raises
                        // repeatCount from 0 to 1 and repeats, call 2 sees 1 and raises it to 2,
                        // and call 3 matches 2, resets the count and continues past the three
                        // bytes.
                        BaseScreen.stepDone = false;
                        scriptPointer++;
                        if(repeatCount == 0)
                        {
                            repeatCount++;
                            scriptPointer -= 3;
                        }
                        else
                        {
                            if(repeatCount == script[scriptPointer])
                            {
                                repeatCount = 0;
                                BaseScreen.stepDone = true;
                            }
                            else
                            {
                                repeatCount++;
                                scriptPointer -= 3;
                            }
                        }
                        break;
                    case 3:
                        scriptPointer++;
                        // The flag index is 16-bit little endian from two operand bytes; 1,4 below
                        // clears a flag the same way.
                        int setIndex = ScriptPlayer.toUnsigned(script[scriptPointer]);
                        scriptPointer++;
                        setIndex |= (ScriptPlayer.toUnsigned(script[scriptPointer]) << 8);
                        eventFlags[setIndex] = true;
                        break;
                    case 4:
                        scriptPointer++;
                        int clearIndex = ScriptPlayer.toUnsigned(script[scriptPointer]);
                        scriptPointer++;
                        clearIndex |= (ScriptPlayer.toUnsigned(script[scriptPointer]) << 8);
                        eventFlags[clearIndex] = false;
                        break;
                    case 5:
                        // Backing up two bytes from pc + 1 keeps this 2-byte instruction running
                        // until waiting turns true.
                        if(!waiting)
                        {
                            scriptPointer -= 2;
                        }
                        else
                        {
                            waiting = false;
                        }
                        break;
                    case 6:
                        // Instruction [1, 6, index, value] turns the switch on and stores its
                        // value; 1,7 turns it off but leaves the value.
                        scriptPointer++;
                        byte switchIndex = script[scriptPointer];
                        switches[switchIndex] = true;
                        scriptPointer++;
                        switchValues[switchIndex] = script[scriptPointer];
                        break;
                    case 7:
                        scriptPointer++;
                        switches[script[scriptPointer]] = false;
                        break;
                    case 8:
                        scriptPointer++;
                        // Swaps only the background; the scene, its regions and the text box
                        // layout stay as they are.
                        bgId = script[scriptPointer];
                        background = ImageLoader.loadImage("/bg/" + BaseScreen.padNumber(bgId, 2) + ".png");
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                scriptPointer++;
                switch(script[scriptPointer])
                {
                    case 0:
                        scriptPointer++;
                        // The UI id picks a file under /ui. 2,1 drops the image but keeps uiId,
                        // and saveState stores the id only while an image is loaded.
                        uiId = script[scriptPointer];
                        uiImage = ImageLoader.loadImage("/ui/" + BaseScreen.padNumber(uiId, 2) + ".png");
                        break;
                    case 1:
                        uiImage = null;
                        System.gc();
                        break;
                    case 2:
                        feelingImage = ImageLoader.loadImage("/ui/feeling.png");
                        break;
                    case 3:
                        feelingImage = null;
                        System.gc();
                        break;
                    case 4:
                        scriptPointer++;
                        // The signed operand is added and the result is clamped to 0 through 9:
                        // level 7 plus 5 gives 12, which is stored as 9.
                        feelingLevel += script[scriptPointer];
                        if(feelingLevel >= 9)
                        {
                            feelingLevel = 9;
                        }
                        if(feelingLevel <= 0)
                        {
                            feelingLevel = 0;
                        }
                        break;
                    case 5:
                        scriptPointer++;
                        // Subtracts with the same clamp: level 3 minus 5 gives -2, which is stored
                        // as 0. A negative operand raises the level.
                        feelingLevel -= script[scriptPointer];
                        if(feelingLevel >= 9)
                        {
                            feelingLevel = 9;
                        }
                        if(feelingLevel <= 0)
                        {
                            feelingLevel = 0;
                        }
                        break;
                    case 6:
                        scriptPointer++;
                        // Sets the level outright with the same clamp, so operand 12 stores 9.
                        feelingLevel = script[scriptPointer];
                        if(feelingLevel >= 9)
                        {
                            feelingLevel = 9;
                        }
                        if(feelingLevel <= 0)
                        {
                            feelingLevel = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                scriptPointer++;
                switch(script[scriptPointer])
                {
                    case 0:
                        // Instruction [3, 0, character, pose, slot]; the pointer passes over the
                        // pose byte to reach the slot, and the image file depends on the character
                        // id alone.
                        scriptPointer++;
                        String character = BaseScreen.padNumber(script[scriptPointer], 2);
                        scriptPointer++;
                        scriptPointer++;
                        byte slot = script[scriptPointer];
                        characterImages[slot] = ImageLoader.loadImage("/character/" + character + ".png");
                        // The ids are read back two bytes and one byte behind the slot byte, that
                        // is, the character and pose operands.
                        charImageIds[slot] = script[scriptPointer - 2];
                        charPoseIds[slot] = script[scriptPointer - 1];
                        break;
                    case 1:
                        scriptPointer++;
                        // Clears the slot's image, cache and offsets together; the slot must be 0
                        // to 2, the size of these arrays.
                        characterImages[script[scriptPointer]] = null;
                        characterCache[script[scriptPointer]] = null;
                        characterOffsetX[script[scriptPointer]] = 0;
                        characterOffsetY[script[scriptPointer]] = 0;
                        System.gc();
                        break;
                    case 2:
                        scriptPointer++;
                        // Instruction [3, 2, slot, object, x, y]; the same object id names both
                        // the image and the .cld file.
                        byte objslot = script[scriptPointer];
                        scriptPointer++;
                        int objID = script[scriptPointer];
                        objects[objslot] = new CollisionSprite("/obj/" + BaseScreen.padNumber(objID, 2) + ".png", "/obj/" + BaseScreen.padNumber(objID, 2) + ".cld");
                        scriptPointer++;
                        // Coordinates are single unsigned bytes, so positions range from 0 to 255.
                        int posX = toUnsigned(script[scriptPointer]);
                        scriptPointer++;
                        int posY = toUnsigned(script[scriptPointer]);
                        objects[objslot].setPosition(posX, posY);
                        break;
                    case 3:
                        scriptPointer++;
                        objects[script[scriptPointer]] = null;
                        System.gc();
                        break;
                    case 4:
                        scriptPointer++;
                        susId = script[scriptPointer];
                        susImage = ImageLoader.loadImage("/sus/" + BaseScreen.padNumber(susId, 2) + ".png");
                        break;
                    case 5:
                        susImage = null;
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                scriptPointer++;
                switch(script[scriptPointer])
                {
                    case 0:
                        // Instruction [4, 0, text file, entry low, entry high] also puts back UI
                        // 01.
                        scriptPointer++;
                        uiId = 1;
                        uiImage = ImageLoader.loadImage("/ui/01.png");
                        nameId = script[scriptPointer];
                        scriptPointer++;
                        nameOffset = toUnsigned(script[scriptPointer]);
                        scriptPointer++;
                        nameOffset |= (toUnsigned(script[scriptPointer]) << 8);
                        nameText = readText("text", nameId, nameOffset);
                        // The first character of the line picks the name image, and everything
                        // from index 2 on is kept as the text, so the line must be at least two
                        // characters long.
                        nameImage = ImageLoader.loadImage("/name/" + nameText.substring(0, 1) + ".png");
                        nameText = nameText.substring(2);
                        // When that image does not load, /name/0.png is used instead.
                        if(nameImage == null)
                        {
                            nameImage = ImageLoader.loadImage("/name/0.png");
                        }
                        break;
                    case 1:
                        nameImage = null;
                        nameText = null;
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                scriptPointer++;
                switch(script[scriptPointer])
                {
                    case 0:
                        // Instruction 5,0 is eight bytes: three 16-bit little-endian entry
                        // numbers, each read from text set choc, file 0, into choiceTexts.
                        for(int i = 0; i < 3; i++)
                        {
                            scriptPointer++;
                            int option = toUnsigned(script[scriptPointer]);
                            scriptPointer++;
                            option |= toUnsigned(script[scriptPointer]) << 8;
                            choiceTexts[i] = readText("choc", 0, option);
                        }
                        phase = 4;
                        break;
                    case 1:
                        nameImage = null;
                        nameText = null;
                        // Phase 5 also swaps in UI 02 and clears the speaker name.
                        uiImage = ImageLoader.loadImage("/ui/02.png");
                        phase = 5;
                        System.gc();
                        break;
                    case 2:
                        nameImage = null;
                        nameText = null;
                        phase = 6;
                        System.gc();
                        break;
                    case 9:
                        // Only raises finished; execute does not check it.
                        finished = true;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                scriptPointer++;
                switch(script[scriptPointer])
                {
                    case 0:
                        scriptPointer++;
                        // Any current player is stopped before a new one is made for /bgm, since
                        // bgmPlayer holds a single player.
                        if(bgmPlayer != null)
                        {
                            bgmPlayer.stop();
                        }
                        bgmId = script[scriptPointer];
                        bgmPlayer = new MidiPlayer("/bgm/" + BaseScreen.padNumber(bgmId, 2) + ".mid", "audio/midi", -1);
                        bgmPlayer.start();
                        break;
                    case 1:
                        // Opcodes 6,1, 6,2 and 6,5 act on the existing player and expect one to be
                        // present.
                        bgmPlayer.pause();
                        break;
                    case 2:
                        bgmPlayer.resume();
                        break;
                    case 3:
                        // Keeps the music position before the player is replaced by a sound effect
                        // from /se; 6,4 later rebuilds the music from bgmId at that position.
                        scriptPointer++;
                        if(bgmPlayer != null)
                        {
                            savedMediaTime = bgmPlayer.getPositionLong();
                            bgmPlayer.stop();
                        }
                        bgmPlayer = new MidiPlayer("/se/" + BaseScreen.padNumber(script[scriptPointer], 2) + ".amr", "audio/amr", 1);
                        bgmPlayer.start();
                        break;
                    case 4:
                        if(bgmPlayer != null)
                        {
                            bgmPlayer.stop();
                        }
                        // Restarts the current bgmId at the position saved by the last 6,3; if no
                        // 6,3 has saved a position, it is 0.
                        bgmPlayer = new MidiPlayer("/bgm/" + BaseScreen.padNumber(bgmId, 2) + ".mid", "audio/midi", -1);
                        bgmPlayer.setPosition(savedMediaTime);
                        bgmPlayer.start();
                        break;
                    case 5:
                        scriptPointer++;
                        bgmPlayer.setVolume(script[scriptPointer]);
                        break;
                    case 6:
                        // Instruction [6, 6, target, step, mode] changes the volume by step on
                        // each call and repeats until it reaches the target. Mode 0 raises the
                        // volume and any other mode lowers it. stepDone stays false until the
                        // final call.
                        BaseScreen.stepDone = false;
                        scriptPointer++;
                        int targetVolume = script[scriptPointer];
                        scriptPointer++;
                        int fadeSpeed = script[scriptPointer];
                        scriptPointer++;
                        boolean isFadein = script[scriptPointer] == 0;
                        if(isFadein)
                        {
                            // From volume 40 with target 70 and step 10, the calls set 50, 60 and
                            // 70, and a fourth call sees 70 and finishes.
                            if(bgmPlayer.getVolume() < targetVolume)
                            {
                                bgmPlayer.setVolume(bgmPlayer.getVolume() + fadeSpeed);
                                scriptPointer -= 5;
                                System.out.println("Fading...");
                            }
                            else
                            {
                                BaseScreen.stepDone = true;
                                System.out.println("Fade Finished!");
                            }
                        }
                        else
                        {
                            // Lowering stops once the volume is no longer above the target.
                            if(bgmPlayer.getVolume() > targetVolume)
                            {
                                bgmPlayer.setVolume(bgmPlayer.getVolume() - fadeSpeed);
                                scriptPointer -= 5;
                                System.out.println("Fading...");
                            }
                            else
                            {
                                BaseScreen.stepDone = true;
                                System.out.println("Fade Finished!");
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        scriptPointer++;
    }
    
    //场景加载器
    private void loadScene(byte sceneId, byte talkPos)
    {
        int pointerScn = 0;
        this.sceneId = sceneId;
        // stepDone stays false unless the chosen text box layout is not ready. It is also true
        // when the layout byte is outside 0 to 3, in which case the box is cleared.
        BaseScreen.stepDone = false;
        TextBox.currentText = "";
        switch(talkPos)
        {
            case 0:
                TextBox.layoutTop();
                if(!TextBox.isTopReady())
                {
                    BaseScreen.stepDone = true;
                }
                break;
            case 1:
                TextBox.layoutMiddle();
                if(!TextBox.isMiddleReady())
                {
                    BaseScreen.stepDone = true;
                }
                break;
            case 2:
                TextBox.layoutBottom();
                if(!TextBox.isBottomReady())
                {
                    BaseScreen.stepDone = true;
                }
                break;
            case 3:
                TextBox.layoutLeft();
                if(!TextBox.isLeftReady())
                {
                    BaseScreen.stepDone = true;
                }
                break;
            default:
                TextBox.clear();
                BaseScreen.stepDone = true;
                break;
        }
        // Byte 0 holds the background id and byte 1 the region count.
        byte[] sceneData = ImageLoader.loadBytes("/scene/" + BaseScreen.padNumber(this.sceneId, 2) + ".scn");
        bgId = sceneData[pointerScn];
        background = ImageLoader.loadImage("/bg/" + BaseScreen.padNumber(bgId, 2) + ".png");
        pointerScn++;
        regionCount = sceneData[pointerScn];
        sceneRegions = new LevelEntry[regionCount];
        for(int i = 0; i < regionCount; i++)
        {
            // Region i starts at byte 2 + 40*i: kind 1, x 2, y 2, imageId 1, requiredFlags 10,
            // blockedFlags 10, requiredSwitches 6, blockedSwitches 6, scriptId 2. The pointer is
            // pre-incremented, so it always sits on the last byte read.
            sceneRegions[i] = new LevelEntry();
            pointerScn++;
            sceneRegions[i].kind = sceneData[pointerScn];
            pointerScn++;
            int posX = toUnsigned(sceneData[pointerScn]);
            pointerScn++;
            posX |= (toUnsigned(sceneData[pointerScn]) << 8);
            sceneRegions[i].x = posX;
            pointerScn++;
            int posY = toUnsigned(sceneData[pointerScn]);
            pointerScn++;
            posY |= (toUnsigned(sceneData[pointerScn]) << 8);
            sceneRegions[i].y = posY;
            pointerScn++;
            sceneRegions[i].imageId = sceneData[pointerScn];
            for(int j = 0; j < 5; j++)
            {
                pointerScn++;
                int offset = toUnsigned(sceneData[pointerScn]);
                pointerScn++;
                offset |= (toUnsigned(sceneData[pointerScn]) << 8);
                sceneRegions[i].requiredFlags[j] = offset;
            }
            for(int j = 0; j < 5; j++)
            {
                pointerScn++;
                int offset = toUnsigned(sceneData[pointerScn]);
                pointerScn++;
                offset |= (toUnsigned(sceneData[pointerScn]) << 8);
                sceneRegions[i].blockedFlags[j] = offset;
            }
            for(int j = 0; j < 6; j++)
            {
                pointerScn++;
                sceneRegions[i].requiredSwitches[j] = sceneData[pointerScn];
            }
            for(int j = 0; j < 6; j++)
            {
                pointerScn++;
                sceneRegions[i].blockedSwitches[j] = sceneData[pointerScn];
            }
            pointerScn++;
            sceneRegions[i].scriptId = sceneData[pointerScn] & 0xFF;
            System.out.println(sceneRegions[i].scriptId);
            pointerScn++;
            sceneRegions[i].scriptId |= (sceneData[pointerScn] & 0xFF) << 8;
            System.out.println(sceneRegions[i].scriptId);
        }
        sceneLoaded = true;
    }
    
    /**
     * One scene region as loaded by loadScene: its kind, position, image, the event flags and
     * switches it names, and a script id. ScriptPlayer only fills these fields. It is an inner
     * class, so each entry is made through a ScriptPlayer instance.
     */
    public class LevelEntry
    {
        public byte kind = 0;
        public byte imageId = 0;
        /**
         * Five 16-bit event flag indices each, read unsigned.
         */
        public int[] requiredFlags = new int[5];
        public int[] blockedFlags = new int[5];
        /**
         * Six switch bytes each, kept signed.
         */
        public byte[] requiredSwitches = new byte[6];
        public byte[] blockedSwitches = new byte[6];
        public int scriptId = 0;
        public int x = 0;
        public int y = 0;
    }

    
    //辅助方法
    private static int toUnsigned(byte value)
    {
        // Maps a signed byte to 0 to 255: -1 becomes 255, -128 becomes 128, and non-negative
        // values stay as they are.
        return value < 0 ? 256 + value : value;
    }
    
    //文本读取器
    public final String readText(String textSet, int fileId, int entry)
    {
        // The entry sits at byte entry*6 of the index; entry 3 skips 18 bytes. The
        // length is in bytes and decoded as UTF-8. Returns null when an IOException occurs.
        String text = null;
        // The .idx file holds the fixed-size index and the .txt file holds the text bytes it
        // points into; both are opened on every call.
        InputStream tbi = this.getClass().getResourceAsStream("/text/" + textSet + BaseScreen.padNumber(fileId, 2) + ".idx");
        InputStream tb = this.getClass().getResourceAsStream("/text/" + textSet + BaseScreen.padNumber(fileId, 2) + ".txt");
        try
        {
            int stringIndex;
            int stringLength;
            //每条索引6字节：4字节偏移 + 2字节长度（小端）
            tbi.skip(entry * 6);
            // read returns 0 to 255, so no sign fix is needed: bytes 10 02 00 00 then 05 00 give
            // offset 0x210 = 528 and length 5.
            stringIndex = tbi.read() + (tbi.read() << 8) + (tbi.read() << 16) + (tbi.read() << 24);
            stringLength = tbi.read() + (tbi.read() << 8);
            tbi.close();
            tb.skip(stringIndex);
            byte[] buffer = new byte[stringLength];
            // readFully waits for exactly stringLength bytes rather than taking whatever a single
            // read returns.
            new DataInputStream(tb).readFully(buffer);
            text = new String(buffer, "UTF-8");
            tb.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        return text;
    }
    
    //虚拟机状态保存器
    public final void saveState(int[] callStack, int pc)
    {
        // The record is 1024 bytes. Bytes 0-127 hold the event flags, where bit j of byte i is
        // flag 8i+j (flag 10 is byte 1, mask 0x04). Bytes 128-135 hold the switches the same way,
        // and 136-199 the switch values. Bytes 200-263 hold the 32 call stack entries as 16-bit
        // little endian.
        byte[] data = new byte[1024];
        // Bytes from 264 on start as -1, so any item skipped below because its image, player or
        // name is absent is read back by loadState as -1, meaning none.
        for(int i = 264; i < 1024; i++)
        {
            data[i] = (byte)-1;
        }
        int[] mask = new int[]{0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
        for(int i = 0; i < 128; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                if(eventFlags[(i << 3) + j])
                {
                    data[i] |= mask[j];
                }
            }
        }
        for(int i = 0; i < 8; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                if(switches[(i << 3) + j])
                {
                    data[i + 128] |= mask[j];
                }
            }
        }
        for(int i = 0; i < 64; i++)
        {
            data[i + 136] = switchValues[i];
        }
        for(int i = 0; i < 64; i+=2)
        {
            // callStack must hold at least 32 entries; only the low 16 bits of each are kept, with
            // the high byte taken by a signed shift.
            data[i + 200] = (byte)(callStack[i >> 1] & 0xFF);
            data[i + 201] = (byte)(callStack[i >> 1] >> 8);
        }
        // 264-265 scriptId, 266-267 pc (loadState restores it as the script pointer), 268
        // scriptLoaded, 269 scene, 270 background, 271-276 character id/pose pairs, 277 UI, 278
        // sus, 279-280 music id and playing, 281-283 name id and offset, 284 feeling. Only the
        // low 16 bits of each int are kept.
        data[264] = (byte)(scriptId & 0xFF);
        data[265] = (byte)(scriptId >> 8);
        data[266] = (byte)(pc & 0xFF);
        data[267] = (byte)(pc >> 8);
        data[268] = scriptLoaded? (byte)1 : (byte)0;
        data[269] = sceneId;
        // The background id is stored only while an image is loaded; otherwise byte 270 stays -1.
        if(background != null)
        {
            data[270] = bgId;
        }
        for(int i = 0; i < 3; i++)
        {
            if(characterImages[i] != null)
            {
                data[271 + (i << 1)] = charImageIds[i];
                data[272 + (i << 1)] = charPoseIds[i];
            }
        }
        if(uiImage != null)
        {
            data[277] = uiId;
        }
        if(susImage != null)
        {
            data[278] = susId;
        }
        // Without a player, bytes 279 and 280 stay -1; with one, byte 280 records whether it is
        // playing.
        if(bgmPlayer != null)
        {
            data[279] = bgmId;
            if(bgmPlayer.isPlaying())
            {
                data[280] = (byte)1;
            }
            else
            {
                data[280] = (byte)0;
            }
        }
        if(nameText != null)
        {
            data[281] = nameId;
            data[282] = (byte)(nameOffset & 0xFF);
            data[283] = (byte)(nameOffset >> 8);
        }
        // Levels set by opcodes 2,4 to 2,6 lie in 0 to 9 and fit one byte.
        data[284] = (byte)feelingLevel;
        // Written under the record name Scheme, which loadState reads back.
        ImageLoader.writeRecord(data, "Scheme");
        System.out.println("Data " + data + " Saved!");
    }
    
    //虚拟机状态更新器
    public final int[] loadState()
    {
        // Returns null when no record exists or the record is the blank pattern. Otherwise it
        // restores the state and returns the 32 call stack entries.
        int[] callStack = null;
        byte[] data = ImageLoader.readRecord("Scheme");
        if(data == null)
        {
            return null;
        }
        boolean isNull = true;
        // The record counts as blank when byte i equals (byte) i for each i from 0 to 254; a
        // single mismatch means real data.
        for(int  i = 0; i < 0xFF; i++)
        {
            if(data[i] != (byte)i)
            {
                isNull = false;
                break;
            }
        }
        if(isNull)
        {
            return null;
        }
        System.out.println("Data " + data + " Loaded!");
        int[] mask = new int[]{0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80};
        for(int i = 0; i < 128; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                // mask[j] >> j yields 1 only when bit j is set. For byte 0x81 at index 2, flags 16
                // and 23 come out true; the sign-extended top bit still works because & 0x80 drops
                // the extension.
                eventFlags[(i << 3) + j] = ((data[i] & mask[j]) >> j) == 1;
            }
        }
        for(int i = 0; i < 8; i++)
        {
            for(int j = 0; j < 8; j++)
            {
                switches[(i << 3) + j] = ((data[i + 128] & mask[j]) >> j) == 1;
            }
        }
        for(int i = 0; i < 64; i++)
        {
            switchValues[i] = data[i + 136];
        }
        callStack = new int[32];
        for(int i = 0; i < 64; i+=2)
        {
            // The high byte is left signed to match saveState's shift, so FF FF reads back as 255
            // + (-256) = -1, and any value from -32768 to 32767 comes back unchanged.
            callStack[i >> 1] = (data[i + 200] + (data[i + 200] < 0 ? 256 : 0)) + (data[i + 201] << 8);
        }
        scriptId = (data[264] + (data[264] < 0? 256 : 0)) | ((data[265] + (data[265] < 0? 256 : 0)) << 8);
        // loadScript zeroes the pointer, so it must run before the saved pointer is set on the
        // next line.
        this.loadScript(scriptId);
        scriptPointer = (data[266] + (data[266] < 0? 256 : 0)) | ((data[267] + (data[267] < 0? 256 : 0)) << 8);
        scriptLoaded = data[268] != 0;
        sceneId = data[269];
        for(int i = 0; i < 3; i++)
        {
            charImageIds[i] = data[271 + (i << 1)];
            charPoseIds[i] = data[272 + (i << 1)];
        }
        uiId = data[277];
        susId = data[278];
        bgmId = data[279];
        nameId = data[281];
        nameOffset = (data[282] + (data[282] < 0? 256 : 0)) | ((data[283] + (data[283] < 0? 256 : 0)) << 8);
        feelingLevel = data[284];
        // The scene is rebuilt with text layout 0, and its own background is then replaced by the
        // saved one below, so the order of these calls matters.
        this.loadScene(sceneId, (byte)0);
        bgId = data[270];
        // Each -1 byte here is the filler saveState left for an absent item, so it becomes null
        // instead of a file load.
        background = (bgId == (byte)-1) ? null : ImageLoader.loadImage("/bg/" + BaseScreen.padNumber(bgId, 2) + ".png");
        for(int i = 0; i < 3; i++)
        {
            String character = BaseScreen.padNumber(charImageIds[i], 2);
            // The path uses the padded id, as execute does; the saved pose is not used.
            characterImages[i] = (charImageIds[i] == (byte)-1) ? null : ImageLoader.loadImage("/character/" + character + ".png");
        }
        uiImage = (uiId == (byte)-1) ? null : ImageLoader.loadImage("/ui/" + BaseScreen.padNumber(uiId, 2) + ".png");
        susImage = (susId == (byte)-1) ? null : ImageLoader.loadImage("/sus/" + BaseScreen.padNumber(susId, 2) + ".png");
        bgmPlayer = (bgmId == (byte)-1) ? null : new MidiPlayer("/bgm/" + BaseScreen.padNumber(bgmId, 2) + ".mid", "audio/midi", -1);
        // The music player is made whenever an id was saved, but it is started only if it was
        // playing at save time.
        if((bgmPlayer != null) && (data[280] != (byte)0))
        {
            bgmPlayer.start();
        }
        // The saved line is read twice, once for the text from index 2 on and once for the first
        // character that names the image, as in opcode 4,0.
        nameText = (nameId == (byte)-1) ? null : readText("text", nameId, nameOffset).substring(2);
        nameImage = (nameId == (byte)-1) ? null : ImageLoader.loadImage("/name/" + readText("text", nameId, nameOffset).substring(0, 1) + ".png");
        if((nameImage == null) && (nameId != (byte)-1))
        {
            nameImage = ImageLoader.loadImage("/name/0.png");
        }
        return callStack;
    }
    
    //脚本解释器外部部分接口
    public static int getPc()
    {
        // scriptPointer is static, so these accessors reach the pointer that execute last left
        // without needing an instance; execute still overwrites it from its own argument.
        return scriptPointer;
    }
    
    public static void setPc(int address)
    {
        scriptPointer = address;
    }
    
    public static void selectFlag(int index)
    {
        // Clears all 64 choice flags first so that only the chosen index is set afterwards; the
        // index must be 0 to 63.
        for(int i = 0; i < 64; i++)
        {
            choiceFlags[i] = false;
        }
        choiceFlags[index] = true;
    }
    
    //BGM播放控制器
    //获取背景音乐播放状态
    public final  int getBgmState()
    {
        // Returns 0 when no player exists, otherwise whatever the player object's getState
        // reports.
        return (bgmPlayer != null) ?bgmPlayer.player.getState() : 0;
    }
    
    //控制背景音乐播放
    public final void controlBgm(String patch)
    {
        if(bgmPlayer != null)
        {
            // == compares references, so only string literals such as "Pause" and "Stop", which
            // Java interns, match; an equal string built at run time does nothing.
            if(patch == "Pause")
            {
                bgmPlayer.pause();
            }
            if(patch == "Stop")
            {
                bgmPlayer.stop();
            }
        }
    }
    
    //获取背景音乐音量
    public final int getBgmVolume()
    {
        return (bgmPlayer != null) ? bgmPlayer.getVolume() : 0;
    }
    
    //设置背景音乐音量
    public final void setBgmVolume(int volume)
    {
        if(bgmPlayer != null)
        {
            bgmPlayer.setVolume(volume);
        }    
    }
    
    //停止播放背景音乐
    public final void stopBgm()
    {
        if(bgmPlayer != null)
        {
            bgmPlayer.stop();
        }        
    }
    
    //重新播放背景音乐
    public final void reloadBgm()
    {
        if(bgmPlayer != null)
        {
            bgmPlayer.stop();
        }
        // Builds a fresh player for the current bgmId; unlike opcode 6,4, no saved position is
        // applied to it.
        bgmPlayer = new MidiPlayer("/bgm/" + BaseScreen.padNumber(bgmId, 2) + ".mid", "audio/midi", -1);
        bgmPlayer.start();
    }
}
