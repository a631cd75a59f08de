/*
 * Drives a 240x320 game canvas. A `mode` byte picks which screen `onRender` draws and updates each
 * frame. `run` paces frames by repainting and then sleeping out the rest of `frameMs`.
 * `switchScene` sets the next scene, shows a black (21) or progress-bar (0) mode, and starts a
 * loader thread that loads that scene's resources and then restores `lastMode`. Key events are
 * mapped to small codes and queued in two five-slot ring buffers that each screen drains with
 * `popKey`. The class also has attack and body hit tests on 10-bit fixed-point sprite positions,
 * and three high-score tables saved through `RecordSaver`.
 */
package unnamed;

import Game.GameMIDlet;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends KeyCanvas implements Runnable {

    /**
     * Battle state object: painted and stepped in mode 2, and also used for save values, hero
     * indices, the score and the stage mode.
     */
    public GameCanvas state = new GameCanvas();
    /**
     * Chooses the `onRender` branch for each frame. The initial 1 draws nothing; the constructor's
     * `showLogo` replaces it with 21 while the logo loads.
     */
    public byte mode = 1;
    public TileMap tileMap = new TileMap();
    private int animY;
    /**
     * Frame budget of the logo: `animY` 1 to 24 shows image 0, 25 to 49 shows image 1, 50 shows
     * nothing, and 51 moves on to mode 9.
     */
    private int logoDuration = 50;
    private Image[] logoImages;
    /**
     * Target frame period in milliseconds; `run` sleeps only for whatever part of it the repaint
     * did not use.
     */
    public int frameMs = 60;
    public boolean isStopped;
    /**
     * Held-direction latches: slots 0 to 3 hold codes 1 to 4 while the key is down and 0 after it
     * is released.
     */
    public int[] keyStates = new int[4];
    public Image pauseImage = GameUtils.loadImage("/Image/zanting.png");
    private String soundPrompt = "\u662F\u5426\u5F00\u542F\u58F0\u97F3\uff1F";
    /**
     * Shared pool of UI sprites, each built with animation number equal to its index. Screens pick
     * them by index: 9 background, 1 title plate, 6 button, 4 menu row, 0 rank row, 2 tab, 5 and 3
     * versus figures.
     */
    public Sprite[] sprites = new Sprite[10];

    private String tipText;
    private int glyphWidth;

    public ScrollText infoPanel;
    public SpawnedActor stage;
    public MenuScreen hudMenu;
    public Image confirmImage;

    /**
     * Frames left during which `onRender` empties the key buffers; the loader thread sets it to 5
     * so keys pressed around a scene change are dropped.
     */
    public int delay;
    public int musicTrack;
    public int musicLoops;
    public int selectedIndex;
    public int selectedChoice;
    public int textX;
    public int textWidth;
    public int optionCursor;
    public int hiddenFlag;

    /**
     * Grows toward `loadTarget` by 10 per frame in `drawLoading` and by 7 in `drawVersusLayout`;
     * it is also the fill width of the bar, whose background is 155 px.
     */
    public int loadProgress;
    public int loadTarget;

    /**
     * Frame counter for mode 23: `startFight` zeroes it and `updateFightIntro` raises it by one
     * each frame.
     */
    public int exitTimer;

    public int rankTab;
    /**
     * One table per `modeNames` entry. Each table is a flat int array of five {hero, score, round}
     * triples (15 ints), kept in descending score order by `insertScore`.
     */
    public int[][] highScores;
    public String leftLabel;
    public String rightLabel;
    public String[] descriptions;
    public String[] infoText;
    public String[] optionLabels;
    public String[] difficultyValues;
    public String[] soundValues;

    /**
     * Scene number the loader thread switches on; it is written before the thread starts.
     */
    public byte currentScene;
    /**
     * Mode to go back to when leaving pause. The loader thread also writes it when the player
     * paused during a load.
     */
    public byte savedMode;
    /**
     * Mode the loader thread applies once a scene has finished loading.
     */
    private byte lastMode;

    // active screen effect: remaining ticks, remaining repeats, index into effectTable
    private int effectTimer;
    private int effectRepeats;
    private int effectIndex;
    /**
     * True while an effect from `effectTable` is running; `tickEffect` clears it once both the
     * timer and the repeats run out.
     */
    private boolean animating;
    /**
     * True for scenes 2 to 6 and 9 to 13. The loader thread then skips waiting for the progress
     * bar to fill.
     */
    public boolean needsLoad;

    /**
     * First main-menu row drawn; nine rows are drawn from it down.
     */
    private int scrollOffset;
    private int pageIndex;

    /**
     * X position of the scrolling banner, moved 3 px left per frame by `updateBanner`.
     */
    public int bannerX;
    public boolean bannerShown;

    /**
     * Incremented once per rendered frame; the start prompt uses it to blink its text on 5 of
     * every 10 frames.
     */
    public static int frameCount;
    /**
     * Code of the last mapped key event, as returned by `mapKeyCode`.
     */
    public static int lastKey;
    /**
     * Pixel centre of the most recent attack/body overlap, written as a side effect of
     * `collidesWith`.
     */
    public static int collisionX;
    public static int collisionY;
    public static boolean soundOn;
    // ring buffers of key events: [0] pressed, [1] released
    private static int[][] keyBuffer;
    /**
     * Next slot to write per buffer. When it equals the read index the buffer is empty, so five
     * slots hold at most four pending keys.
     */
    private static int keyWrite[];
    private static int keyRead[];

    public static String mediaErrors = "null";

    /**
     * Small plain system font, set on the Graphics at the start of every frame and used for text
     * measurement.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Set by the constructor; `getInstance` returns it to code with no reference to the canvas.
     */
    private static GameCanvas2 instance;
    /**
     * Effect timing table indexed by effect number. The game is stepped once every (ticks + 1)
     * frames, for (repeats + 1) rounds.
     */
    public static final int[][] effectTable;
    /**
     * Title strings drawn with the glyph strip. Index 0 is the main menu title, 6 ranking, 7 the
     * versus screen, 8 loading, and 9 and 10 the two info pages chosen by `pageIndex`.
     */
    public static final String[] menuLabels = {
        "\u4E3B\u83DC\u5355",
        "\u6545\u4E8B\u6A21\u5F0F",
        "\u4E89\u9738\u6A21\u5F0F",
        "\u5FEB\u901F\u6A21\u5F0F",
        "\u751F\u5B58\u6A21\u5F0F",
        "\u7EC3\u4E60\u6A21\u5F0F",
        "\u6392\u884C\u699C",
        "\u51C6\u5907\u6218\u6597",
        "\u8BFB\u53D6\u4E2D",
        "\u5E2E\u52A9",
        "\u5173\u4E8E"
    };
    /**
     * Tip strings; `refreshLabels` picks one at random for the versus screen.
     */
    public static final String[] tips = {
        "78\u952E\u6280\u80FD\u4E0D\u8017\u6C14",
        "90\u952E\u6280\u80FD\u8017\u4E00\u683C\u6C14",
        "123\u5BF9\u5E94\u8DF3\u8DC3",
        "\u6280\u80FD\u653B\u9AD8\u7834\u7EFD\u4E5F\u5927",
        "\u8981\u8282\u7EA6\u7528\u6C14",
        "\u8981\u5584\u4E8E\u9632\u5FA1",
        "\u51FB\u98DE\u540E\u80FD\u8FFD\u51FB"
    };
    /**
     * Record store names of the three score tables; `highScores[i]` is loaded from and saved to
     * `modeNames[i]`.
     */
    public static final String[] modeNames = {
        "fight", "survive", "story"
    };

    /**
     * Cached width of banner image 53; 0 means it has not been measured yet.
     */
    public static int bannerWidth;

    static
    {
        // {ticks per step, repeats} for each effect
        effectTable = new int[][] {
            {
                3, 0
            }, {
                8, 0
            }, {
                8, 0
            }, {
                2, 8
            }, {
                2, 4
            }, {
                3, 0
            }
        };

        // Buffer 0 queues key presses and buffer 1 key releases, each five slots long, with both
        // indices starting empty.
        keyBuffer = new int[2][];
        keyWrite = new int[2];
        keyRead = new int[2];

        keyBuffer[0] = new int[5];
        keyWrite[0] = keyRead[0] = 0;
        keyBuffer[1] = new int[5];
        keyWrite[1] = keyRead[1] = 0;

        bannerWidth = 0;
    }

    /**
     * Sets up the sprite pool, fonts, images, save data and music, publishes the instance, and
     * finally starts the logo load. It comes last because the loader thread reads fields set above
     * it.
     */
    public GameCanvas2()
    {
        for (int i = 0; i < 10; i++)
        {
            sprites[i] = new Sprite();
            sprites[i].loadImages(new int[] {
                13, 14, 15
            });
            // Each pooled sprite plays the animation whose number equals its pool index.
            sprites[i].setAnimation(i, true, false);
        }
        // This width lasts only until scene 1 loads, since that scene calls `loadGlyphWidth`
        // again.
        loadGlyphWidth();
        confirmImage = GameUtils.loadImage("/Image/queding_fanhui.png");
        highScores = new int[3][];
        exitTimer = 30;
        hudMenu = new MenuScreen();
        setFullScreenMode(true);
        instance = this;
        // Save data is initialised before any scene code reads values from it.
        state.initSave();
        MidiPlayer.loadDefault();
        SpriteManager.getResource(16); //title glyphs
        SpriteManager.getResource(22);
        pauseImage = GameUtils.loadImage("/Image/zanting.png");
        showLogo();
    }

    public final SpriteRenderer wrapGraphics(Graphics g) {
        return RegionPainter.create(g);
    }

    /**
     * Runs once per repaint. It counts the frame, updates music (except in modes 0 and 21), drops
     * keys while `delay` is positive, then draws and updates the screen for `mode`. Most modes
     * return right after their own draw/update pair.
     */
    public final void onRender(SpriteRenderer sprite, Graphics g)
    {
        g.setFont(font);
        frameCount++;
        if (mode != 0 && mode != 21)
        {
            updateMusic();
        }
        // The delay counts down one per frame and empties both key queues each time. After a scene
        // load, anything pressed in the next 5 frames is lost.
        if (delay > 0)
        {
            delay--;
            clearKeyBuffers();
        }
        switch(mode)
        {
            case 0:
                drawLoading(sprite, g);
                return;
            case 1:
                return;
            case 2:
                // Mode 2 paints every frame but advances the battle only on frames where no effect
                // timer is running. Effect 0 {3,0} therefore skips three updates, then the game
                // resumes normal speed.
                state.paint(sprite, g);
                if (isEffectFinished())
                {
                    state.updateFrame();
                }
                tickEffect();
                break;
            case 3:
                drawLogo(g);
                return;
            case 5:
                drawMainMenu(sprite, g);
                updateMainMenu();
                return;
            case 6:
                drawPause(sprite, g);
                updatePause();
                return;
            case 7:
            case 8:
            {
                drawInfoPage(sprite, g);
                // `popKey` returns 0 when the queue is empty, so the panel is given 0 on frames
                // with no key.
                int key = popKey(0);
                infoPanel.handleKey((byte) key);
                return;
            }
            case 9:
                drawSoundSettings(sprite, g);
                return;
            case 11:
                return;
            case 12:
                // `selectItem` requests scene 1. If `requestScene` declines, `mode` stays 12 and
                // the request is made again next frame.
                selectItem(0);
                return;
            case 13:
                return;
            case 14:
                drawStartPrompt(sprite, g);
                return;
            case 15:
                drawOptions(sprite, g);
                updateOptions();
                return;
            case 16:
                drawHiddenRole(sprite, g);
                updateHiddenRole();
                return;
            case 18:
                return;
            case 19:
                drawVersusScreen(sprite, g);
                return;
            case 20:
                drawRanking(sprite, g);
                updateRanking();
                return;
            case 21:
                // Mode 21 is the black screen most callers show while the loader thread works;
                // unlike mode 0 it draws no progress bar.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                return;
            case 22:
                hudMenu.paint(sprite, g);
                hudMenu.update();
                return;
            case 23:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                // Draws the text centred on screen, then counts frames until `updateFightIntro`
                // starts the game.
                GameUtils.drawOutlinedText(g, "\u6E38\u620F\u8BD5\u73A9", 120, 160, 33, 255, 16777215);
                updateFightIntro();
                return;
            case 24:
                // `resume` clears `pendingFlag` before loading scene 12, so returning to mode 24
                // from there takes the `startBattleFromMenu` branch.
                if (!state.pendingFlag)
                {
                    state.startBattleFromMenu();
                    return;
                }
                state.startBattleDirect();
                return;
            case 25:
                return;
            default:
                break;
        }
    }

    /**
     * Loads scene 13 (the two logo images) behind the black mode 21, and returns to mode 3 to show
     * them.
     */
    private void showLogo()
    {
        switchScene(13, (byte)3, (byte)21);
        clearKeyBuffers();
    }

    /**
     * Fills the screen white and shows logo 0, then logo 1, centred (anchor 3 = HCENTER|VCENTER).
     * At 60 ms per frame the 50-frame budget lasts about three seconds before the images are
     * dropped and the sound prompt (mode 9) takes over.
     */
    private void drawLogo(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        animY++;
        if (animY < logoDuration / 2)
        {
            g.drawImage(logoImages[0], 120, 160, 3);
        } else
        if (animY < logoDuration)
        {
            g.drawImage(logoImages[1], 120, 160, 3);
        }
        if (animY > logoDuration)
        {
            logoImages = null;
            clearKeyBuffers();
            mode = 9;
        }
    }

    /**
     * Frame loop. With a 60 ms target and a 25 ms repaint it sleeps 35 ms; a repaint of 60 ms or
     * more gets no sleep. Exceptions from yield or sleep are ignored, while any other exception
     * stops the loop. The loop also ends once `isStopped` is set.
     */
    public final void run()
    {
        try
        {
            while (!isStopped)
            {
                long frameStart = GameCanvas.nowMillis();
                repaint();
                serviceRepaints();
                try
                {
                    Thread.yield();
                    long elapsed = GameCanvas.nowMillis() - frameStart;
                    if (elapsed < frameMs)
                    {
                        Thread.sleep(frameMs - elapsed);
                    }
                }
                catch (Exception _ex) { }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Starts effect `effect` (0 to 5) unless effect 4 or 5 is already running. Any other running
     * effect is replaced by the new one.
     */
    public final void startSlowdown(int effect)
    {
        if (animating && (this.effectIndex == 4 || effectIndex == 5))
        {
            return;
        } else
        {
            animating = true;
            this.effectIndex = effect;
            effectTimer = effectTable[effect][0];
            effectRepeats = effectTable[effect][1];
            return;
        }
    }

    /**
     * True when no effect is active or the current step's timer has reached 0. Mode 2 advances the
     * battle only on those frames.
     */
    private boolean isEffectFinished()
    {
        if (animating && effectTimer != 0)
            return false;
        return true;
    }

    /**
     * Decrements the timer each frame. Effect 3 {2,8} goes 2, 1, 0, then on -1 reloads 2 and uses
     * up one repeat. That gives one battle update every three frames, nine times over, before
     * `animating` turns off.
     */
    private void tickEffect()
    {
        if (!animating)
        {
            return;
        }
        effectTimer--;
        if (effectTimer < 0)
        {
            if (effectRepeats > 0)
            {
                effectTimer = effectTable[effectIndex][0];
                effectRepeats--;
                return;
            }
            animating = false;
        }
    }

    /**
     * When the canvas is hidden, playback is reset and the game is paused, except in mode 25.
     */
    public final void hideNotify()
    {
        if (mode != 25)
        {
            MidiPlayer.resetPlayback();
            pauseGame();
        }
    }

    public final void showNotify()
    {
        refreshAudio();
    }

    /**
     * Switches scene behind the mode 0 progress-bar screen, but does nothing when
     * `GameCanvas.checkChecksum13()` is true. The `lastMode` parameter is passed as `back`, the
     * mode restored after loading.
     */
    public final void requestScene(int newScene, byte lastMode)
    {
        Object obj = null;
        if (GameCanvas.checkChecksum13())
        {
            return;
        } else
        {
            switchScene(newScene, lastMode, (byte)0);
            return;
        }
    }

    /**
     * `back` is the mode to restore after loading (-1 means the current mode) and `nextMode` is
     * shown meanwhile. All resources are unloaded first unless `back` is 7, 8 or 2. Labels are
     * refreshed before the thread starts because the versus screen draws them while loading.
     */
    public final void switchScene(int newScene, byte back, byte nextMode)
    {
        switch(newScene)
        {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                needsLoad = true;
            break;
            default:
                needsLoad = false;
            break;
        }
        if (back == -1)
            lastMode = mode;
        else
            lastMode = back;
        if(back!=7 && back!=8 && back!=2 )
        {
            SpriteManager.unloadAllResources();
        }
        currentScene = (byte)newScene;
        mode = (byte)nextMode;
        refreshLabels();
        Thread thread;
        (thread = new Thread()
        {
            // Reference to the canvas, assigned in the instance initializer below so the thread
            // can reach private state through the static accessors.
            final GameCanvas2 engine;
            public final void run()
            {
                switch(engine.currentScene)
                {
                    case 12:
                        GameCanvas2.loadPanels();
                        break;
                    case 13: { //load logo images
                        GameCanvas2.setLogoImages(engine, new Image[2]);
                        GameCanvas2.getLogoImages(engine)[0] = GameUtils.loadImage("/logo_0.png");
                        GameCanvas2.getLogoImages(engine)[1] = GameUtils.loadImage("/logo_1.png");
                        break;
                    }
                    // Scene 0 starts the HUD menu and then falls through to scene 11's
                    // hidden-image load.
                    case 0:
                        engine.hudMenu.start();
                        engine.loadTarget = 155;
                        //fall through
                    case 11: {
                        GameCanvas2.loadHiddenImage();
                        engine.loadTarget = 155;
                        break;
                    }
                    case 1: { //main menu
                        SpriteManager.getResource(26);
                        engine.loadGlyphWidth();
                        engine.loadTarget = 155;
                        engine.descriptions = new String[] {
                            "\u6311\u6218\u6240\u6709\u6B66\u5C06\uFF0C\u6210\u4E3A\u4E00\u4EE3\u9738\u8005",
                            "\u8FDE\u7EED\u6218\u6597\uFF0C\u6218\u80DC\u540E\u5C11\u91CF\u56DE\u590D\u751F\u547D\uFF0C\u81F3\u6B7B\u65B9\u4F11",
                            "\u4E00\u6B21\u548C\u4E00\u540D\u6B66\u5C06\u6218\u6597",
                            "\u65E0\u9650\u6C14\u8840\u7684\u7EC3\u4E60\u6A21\u5F0F",
                            "\u8BB0\u5F55\u6700\u4F73\u6218\u6597\u6210\u7EE9",
                            "\u6E38\u620F\u8BBE\u7F6E",
                            "\u64CD\u4F5C\u8BF4\u660E", "", "", ""
                        };
                        // Only the first seven descriptions hold text; for rows 7 and 8 the
                        // previous `textWidth` is kept.
                        if(engine.selectedIndex < 7) {
                            engine.textWidth = GameCanvas2.font.stringWidth(engine.descriptions[engine.selectedIndex]);
                        }
                        break;
                    }
                    case 2: {
                        GameCanvas.loadBattleAssets();
                        engine.loadTarget = 155;
                        break;
                    }
                    case 4: { //help page
                        SpriteManager.getResource(17);
                        engine.infoText = TextLoader.load("/info");
                        engine.infoPanel = new ScrollText();
                        GameCanvas2.setPageIndex(engine, 9);
                        // The panel height is 250 rounded down to whole lines plus 4. With a 14 px
                        // font the line is 16 px, 250 / 16 = 15 lines, so the height is 15 * 16 +
                        // 4 = 244.
                        engine.infoPanel.layout(8, 40, 224, 250 / (GameCanvas2.font.getHeight() + 2)
                            * (GameCanvas2.font.getHeight() + 2) + 4, GameCanvas2.font, engine.infoText[0], 0xffffff, true, true);
                        engine.loadTarget = 155;
                        break;
                    }
                    case 5: { //about page
                        SpriteManager.getResource(17);
                        engine.infoText = TextLoader.load("/info");
                        GameCanvas2.setPageIndex(engine, 10);
                        engine.infoPanel = new ScrollText();
                        engine.infoPanel.layout(8, 40, 224, 250 / (GameCanvas2.font.getHeight() + 2)
                            * (GameCanvas2.font.getHeight() + 2) + 4, GameCanvas2.font, engine.infoText[1], 0xffffff, true, true);
                        engine.loadTarget = 155;
                        break;
                    }
                    case 6: {
                        // The target is raised in two steps, 77 before the stage images load and
                        // 155 after, so a bar drawn during this load first stops halfway.
                        engine.loadTarget = 77;
                        engine.stage = new SpawnedActor();
                        engine.stage.loadImages(new int[] {
                            47, 48, 49
                        });
                        engine.loadTarget = 155;
                        break;
                    }
                    case 8: {
                        engine.state.prepareBattle();
                        engine.loadTarget = 155;
                        break;
                    }
                    case 9: { //ranking
                        engine.onGameStart();
                        engine.loadTarget = 155;
                        break;
                    }
                    case 10: { //options
                        engine.loadOptionLabels();
                        engine.loadTarget = 155;
                        break;
                    }
                    default:
                        break;
                }
                // wait until the loading bar is full unless loading is skipped
                for (; (engine.loadProgress < engine.loadTarget) && !engine.needsLoad; System.out.print(""));
                engine.loadTarget = 0;
                engine.loadProgress = 0;
                GameCanvas2.clearKeyBuffers();
                engine.delay = 5;
                // If the player paused during the load, the loaded mode becomes the mode to
                // unpause into rather than replacing the pause screen.
                if (engine.mode == 6)
                    engine.savedMode = getLastMode(engine);
                else
                    engine.mode = getLastMode(engine);
            }

            {
                engine = GameCanvas2.this;
            }
        }).start();
    }

    /**
     * Tests `a`'s attack box against `b`'s body box. Positions are shifted right by 10 to get
     * pixels (102400 becomes 100), and posZ is added to the vertical edges. `b` invulnerable, `a`
     * already hit, or `b` dead all give false before any geometry runs. Once past those checks,
     * `collisionX`/`collisionY` are updated even when the boxes then turn out not to overlap.
     */
    public static boolean collidesWith(Sprite a, Sprite b)
    {
        int aLeft = a.attackBox(0, a.directed) + (a.posX >> 10);
        int aTop = a.attackBox(1, a.directed) + (a.posY >> 10) + (a.posZ >> 10);
        int aRight = a.attackBox(2, a.directed) + (a.posX >> 10);
        int aBottom = a.attackBox(3, a.directed) + (a.posY >> 10) + (a.posZ >> 10);
        int bLeft = b.bodyBox(0, b.directed) + (b.posX >> 10);
        int bTop = b.bodyBox(1, b.directed) + (b.posY >> 10) + (b.posZ >> 10);
        int bRight = b.bodyBox(2, b.directed) + (b.posX >> 10);
        int bBottom = b.bodyBox(3, b.directed) + (b.posY >> 10) + (b.posZ >> 10);
        if (b.invulnerableTicks > 0) {
            return false;
        }
        if (a.hit || b.dead) {
            return false;
        }
        computeCollisionCenter(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom);
        if (rectsOverlap(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom))
            return true;
        else
            return false;
    }

    /**
     * Same pixel conversion as `collidesWith`, but compares both body boxes. It has no state
     * checks and does not update the collision centre.
     */
    public static boolean overlapsBounds(Sprite a, Sprite b)
    {
        int aLeft = a.bodyBox(0, a.directed) + (a.posX >> 10);
        int aTop = a.bodyBox(1, a.directed) + (a.posY >> 10) + (a.posZ >> 10);
        int aRight = a.bodyBox(2, a.directed) + (a.posX >> 10);
        int aBottom = a.bodyBox(3, a.directed) + (a.posY >> 10) + (a.posZ >> 10);
        int bLeft = b.bodyBox(0, b.directed) + (b.posX >> 10);
        int bTop = b.bodyBox(1, b.directed) + (b.posY >> 10) + (b.posZ >> 10);
        int bRight = b.bodyBox(2, b.directed) + (b.posX >> 10);
        int bBottom = b.bodyBox(3, b.directed) + (b.posY >> 10) + (b.posZ >> 10);
        if (rectsOverlap(aLeft, aTop, aRight, aBottom, bLeft, bTop, bRight, bBottom))
            return true;
        else
            return false;
    }

    /**
     * Takes the larger of the lefts and tops and the smaller of the rights and bottoms, then the
     * midpoint. For a spanning 10 to 30 and b spanning 20 to 50, left is 20, right 30 and
     * `collisionX` is 25.
     */
    private static void computeCollisionCenter(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom)
    {
        int left = (bLeft <= aLeft) ? aLeft : bLeft;
        int top = (bTop <= aTop) ? aTop : bTop;
        int right = (bRight >= aRight) ? aRight : bRight;
        int bottom = (bBottom >= aBottom) ? aBottom : bBottom;

        collisionX = left + ((right - left) >> 1);
        collisionY = top + ((bottom - top) >> 1);
    }

    /**
     * The edges must overlap by at least 2 px: aRight 30 with bLeft 28 passes (29 > 29 is false),
     * but bLeft 29 fails. A box whose left equals right and top equals bottom never counts as
     * overlapping.
     */
    private static boolean rectsOverlap(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom)
    {
        if ((bLeft + 1) > (aRight - 1))
            return false;
        if ((aLeft + 1) > (bRight - 1))
            return false;
        if ((bTop + 1) > (aBottom - 1))
            return false;
        if ((aTop + 1) > (bBottom - 1))
            return false;
        if ((aLeft == aRight) && (aTop == aBottom))
            return false;
        if ((bLeft == bRight) && (bTop == bBottom))
            return false;
        return true;
    }

    public static GameCanvas2 getInstance()
    {
        return instance;
    }

    private boolean isLoadingScreen()
    {
        if (mode == 0)
            return true;
        else
            return false;
    }

    /**
     * Maps a key code to 1 up, 2 down, 3 left, 4 right, 5 fire, 6 or 7 for the listed special
     * codes, or the raw code for digits 0, 1, 3, 7, 9 and '*' and '#'. Game actions are tried
     * first and raw codes only if `getGameAction` throws or gives no match. Anything unrecognised
     * gives 0, as does the early return when `GameCanvas.checkChecksum12()` is true.
     */
    private int mapKeyCode(int source)
    {
        Object obj = null;
        if (GameCanvas.checkChecksum12()) {
            return 0;
        }
        int mapped = 0;
        try
        {
            switch(getGameAction(source))
            {
                case 1: // UP
                case 50: // '2'
                    mapped = 1;
                    return 1;
                case 2: // LEFT
                case 52: // '4'
                    mapped = 3;
                    return 3;
                case 5: // RIGHT
                case 54: // '6'
                    mapped = 4;
                    return 4;
                case 6: // DOWN
                case 56: // '8'
                    mapped = 2;
                    return 2;
                case 8: // FIRE
                case 53: // '5'
                    mapped = 5;
                    return 5;
                default:
                    break;
            }
        }
        catch (Exception _ex) {}
        switch(source)
        {
            case 35: // '#'
            case 42: // '*'
            case 48: // '0'
            case 49: // '1'
            case 51: // '3'
            case 55: // '7'
            case 57: // '9'
                return source;
            case 50: // '2'
                return 1;
            case 52: // '4'
                return 3;
            case 53: // '5'
                return 5;
            case 54: // '6'
                return 4;
            case 56: // '8'
                return 2;
            default:
                switch(source)
                {
                    case -22:
                    case -6:
                    case 22:
                        return 6;
                    case -21:
                    case -7:
                    case 21:
                        return 7;
                    case 5:
                    case 20:
                        return 5;
                    default:
                        return mapped;
                }
        }
    }

    /**
     * Ignored completely while the progress bar (mode 0) is shown. Direction keys set their latch.
     * In battle with `screenState` 0, code 6 pauses and code 7 goes to the result state without
     * being queued; every other press is queued in buffer 0.
     */
    public final void keyPressed(int key)
    {
        if (isLoadingScreen())
        {
            return;
        }
        lastKey = mapKeyCode(key);
        switch(lastKey)
        {
            case 1:
                keyStates[0] = lastKey;
                break;
            case 2:
                keyStates[1] = lastKey;
                break;
            case 3:
                keyStates[2] = lastKey;
                break;
            case 4:
                keyStates[3] = lastKey;
                break;
        }
        if (mode == 2 && state.screenState == 0)
        {
            if (lastKey == 6)
            {
                pauseGame();
                return;
            }
            if (lastKey == 7)
            {
                state.enterResultState();
                return;
            }
        }
        pushKey(0, lastKey);
    }

    /**
     * Releases are processed even in mode 0. They clear the direction latch and are queued in
     * buffer 1, and `lastKey` is reset afterwards.
     */
    public final void keyReleased(int key)
    {
        lastKey = mapKeyCode(key);
        switch(lastKey)
        {
            case 1:
                keyStates[0] = 0;
                break;
            case 2:
                keyStates[1] = 0;
                break;
            case 3:
                keyStates[2] = 0;
                break;
            case 4:
                keyStates[3] = 0;
                break;
        }
        pushKey(1, lastKey);
        lastKey = 0;
    }

    /**
     * Emptying means setting both indices equal; old slot contents stay but can no longer be read.
     */
    public static void clearKeyBuffers()
    {
        lastKey = 0;
        keyRead[0] = 0;
        keyWrite[0] = 0;
        keyRead[1] = 0;
        keyWrite[1] = 0;
    }

    /**
     * With four keys pending (write 4, read 0), a fifth is written to slot 4, write wraps to 0 and
     * meets read, so read advances to 1 and the oldest key is lost.
     */
    private static void pushKey(int type, int key)
    {
        keyBuffer[type][keyWrite[type]] = key;
        keyWrite[type]++;
        if (keyWrite[type] >= 5)
        {
            keyWrite[type] = 0;
        }
        // buffer full: drop the oldest entry
        if (keyWrite[type] == keyRead[type])
        {
            keyRead[type]++;
            if (keyRead[type] >= 5)
            {
                keyRead[type] = 0;
            }
        }
    }

    /**
     * Returns 0 when the buffer is empty. `mapKeyCode` also returns 0 for unknown keys, so those
     * cannot be told apart from no key.
     */
    public static int popKey(int type)
    {
        if (keyWrite[type] == keyRead[type])
        {
            return 0;
        }
        int key = keyBuffer[type][keyRead[type]];
        keyRead[type]++;
        if (keyRead[type] == 5)
            keyRead[type] = 0;
        return key;
    }

    /**
     * Draws nine rows starting at `scrollOffset`, each a plate sprite plus a frame from the
     * 18-frame strip of resource 26. The selected row uses frame i + 9 of that strip. Labels are
     * centred: a 1080 px strip gives 60 px frames at x 90. The description ticker is drawn at
     * `textX`, y 250.
     */
    private void drawMainMenu(SpriteRenderer sprite, Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        drawSprite(sprite, g, 9, 0, 0); //background
        drawTitle(sprite, g, menuLabels[0]);
        Image im;
        int wordWidth = (im = (Image) SpriteManager.loadResource(26, true)).getWidth() / 18;
        for (int i = scrollOffset; i < scrollOffset + 9; i++) {
            sprites[4].posX = 55 << 10;
            sprites[4].posY = (50 + (i - scrollOffset) * 20) << 10;
            sprites[4].paintOnScreen(sprite);
            GameUtils.drawFrame(sprite, g, (240 - wordWidth) >> 1, 53 + (i - scrollOffset) * 20, 20, im, i + (i == selectedIndex ? 9 : 0), 18, 0);
        }
        g.setColor(0xffffff);
        g.drawString(descriptions[selectedIndex], textX, 250, 20);
        drawButton(sprite, g, 0, true);
    }

    private void updateMainMenu()
    {
        // The ticker moves 7 px per frame and restarts at the right edge once fully off the left.
        // With `textWidth` 100 that happens when `textX` drops below -100.
        textX -= 7;
        if (textX + textWidth < 0)
        {
            textX = 240;
        }
        switch(popKey(0))
        {
            // Up/left and down/right move the selection within rows 0 to 8, restart the ticker and
            // re-measure the new description.
            case 1:
            case 3:
                if (selectedIndex > 0)
                {
                    selectedIndex--;
                    textX = 240;
                    textWidth = font.stringWidth(descriptions[selectedIndex]);
                }
                break;
            case 2:
            case 4:
                if (selectedIndex < 8)
                {
                    selectedIndex++;
                    textX = 240;
                    textWidth = font.stringWidth(descriptions[selectedIndex]);
                }
                break;
            case 5:
            case 6:
            case 53: // '5'
            switch(selectedIndex)
            {
                // Rows 0 to 3 set `stageMode` to the row number and start the battle on a separate
                // thread, so the render thread keeps drawing the black mode 21 meanwhile.
                case 0:
                    mode = 21;
                    state.stageMode = 0;
                    (new Thread() {
                        final GameCanvas2 engine;
                        public final void run()
                        {
                            engine.state.startBattle();
                        }

                        {
                            engine = GameCanvas2.this;
                        }
                    }).start();
                    break;
                case 1:
                    mode = 21;
                    state.stageMode = 1;
                    (new Thread() {
                        final GameCanvas2 engine;
                        public final void run()
                        {
                            engine.state.startBattle();
                        }

                        {
                            engine = GameCanvas2.this;
                        }
                    }).start();
                    break;
                case 2:
                    mode = 21;
                    state.stageMode = 2;
                    (new Thread() {
                        final GameCanvas2 engine;
                        public final void run()
                        {
                            engine.state.startBattle();
                        }

                        {
                            engine = GameCanvas2.this;
                        }
                    }).start();
                    break;
                case 3:
                    mode = 21;
                    state.stageMode = 3;
                    (new Thread() {
                        final GameCanvas2 engine;
                        public final void run()
                        {
                            engine.state.startBattle();
                        }

                        {
                            engine = GameCanvas2.this;
                        }
                    }).start();
                    break;
                case 4:
                    // Zeroing the score before opening the ranking means `onGameStart`'s insert
                    // adds nothing while every stored score is positive.
                    getInstance().state.score = 0;
                    getInstance().state.winCount = 0;
                    getInstance().state.stageMode = 0;
                    openRanking();
                    break;
                case 5:
                    openOptions();
                    break;
                case 6:
                    // Rows 6 and 7 open the two info pages, passing the current mode as
                    // `selectedChoice`.
                    startMode(0, mode);
                    break;
                case 7:
                    startMode(1, mode);
                    break;
                case 8:
                    // Mode -1 matches no `onRender` case, so nothing is drawn while the MIDlet is
                    // destroyed from another thread.
                    mode = -1;
                    (new Thread() {
                        public final void run()
                        {
                            GameMIDlet.getInstance().notifyDestroyed();
                        }
                    }).start();
                    break;
            }
            break;
        }
    }

    /**
     * Returns to the main menu with row `choice` highlighted and the ticker restarted at the right
     * edge.
     */
    public final void selectItem(int choice)
    {
        selectedIndex = choice;
        textX = 240;
        requestScene(1, (byte)5);
        clearKeyBuffers();
    }

    public final void showMainMenu()
    {
        requestScene(1, (byte)5);
        clearKeyBuffers();
    }

    /**
     * Remembers the interrupted mode and shows pause. It does nothing in the main menu or when
     * already paused, so `savedMode` is not overwritten with 6.
     */
    private void pauseGame()
    {
        if (mode != 6 && mode != 5)
        {
            savedMode = mode;
            mode = 6;
        }
    }

    private void drawPause(SpriteRenderer sprite, Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        drawSprite(sprite, g, 9, 0, 0);
        g.drawImage(pauseImage, 120, 160, 33);
        drawButton(sprite, g, 1, false);
    }


    /**
     * Only code 7 leaves pause, restoring the mode saved by `pauseGame`.
     */
    private void updatePause()
    {
        if (popKey(0) == 7)
        {
            mode = savedMode;
        }
    }

    /**
     * Type 0 opens info page scene 4 and returns to mode 7, any other type scene 5 and mode 8.
     * Both use back modes 7 or 8, which `switchScene` exempts from unloading all resources.
     */
    public final void startMode(int type, int choice)
    {
        selectedChoice = choice;
        if (type == 0)
        {
            switchScene(4, (byte)7, (byte)21);
        }
        else
        {
            switchScene(5, (byte)8, (byte)21);
        }
        clearKeyBuffers();
    }

    public final void clearPanel()
    {
        infoPanel = null;
    }

    /**
     * The title comes from `pageIndex` (9 or 10, set by the loader). The clip is reset after the
     * panel draws, whatever clip the panel left, so the button is not cut off.
     */
    private void drawInfoPage(SpriteRenderer sprite, Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        drawSprite(sprite, g, 9, 0, 0);
        drawTitle(sprite, g, menuLabels[pageIndex]);
        infoPanel.drawText(g);
        g.setClip(0, 0, 240, 320);
        drawButton(sprite, g, 1, false);
    }

    /**
     * Mode 9 waits for 6 (sound on) or 7 (sound off); both close the HUD menu, and other keys are
     * dropped.
     */
    private void drawSoundSettings(SpriteRenderer sprite, Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        drawSprite(sprite, g, 9, 0, 0);
        GameUtils.drawOutlinedText(g, soundPrompt, 120, 160, 33, 0, 0xffffff);
        // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, placing the two choices in the
        // bottom corners.
        GameUtils.drawOutlinedText(g, "\u5F00", 2, 317, 36, 0, 0xffffff);
        GameUtils.drawOutlinedText(g, "\u5173", 238, 317, 40, 0, 0xffffff);
        int key;
        if ((key = popKey(0)) != 0)
        {
            switch(key)
            {
                case 6:
                    soundOn = true;
                    hudMenu.close();
                    return;
                case 7:
                    soundOn = false;
                    hudMenu.close();
                    break;
            }
        }
    }

    /**
     * Plays the stage animation and, once it finishes, switches it to animation 1. The prompt
     * blinks on 5 of every 10 frames. Any key either starts the test fight (when save value 2 is
     * 1, clearing and saving it first) or frees the stage and returns to the main menu.
     */
    private void drawStartPrompt(SpriteRenderer sprite, Graphics g)
    {
        stage.paintOnScreen(sprite);
        stage.updateBase();
        if(stage.finished)
            stage.setAnimation(1, true, false);
        if ((frameCount % 10) < 5)
            GameUtils.drawOutlinedText(g, "\u6309\u4EFB\u610F\u952E\u5F00\u59CB", 120, 276, 33, 0, 0xffffff);
        if (popKey(0) != 0)
            if (state.getSaveValue(2) == 1)
            {
                state.setSaveValue(2, 0);
                state.startSaveThread();
                startFight();
            }
            else
            {
                releaseStage();
                selectItem(0);
            }
    }

    private void releaseStage()
    {
        stage.unload();
        stage = null;
    }

    private void refreshAudio()
    {
        updateMusic();
    }

    /**
     * Picks track 0 for modes 5, 7, 8, 14, 15, 20 and 22, and track 1 for other modes; modes 0, 21
     * and 19 keep the previous track. It plays the track when sound is on and stops playback
     * otherwise. It is skipped while a transition is in progress or `GameCanvas.checkChecksum12()`
     * is true, and runs every frame, so `playSong` keeps receiving the same track.
     */
    private void updateMusic()
    {
        Object obj = null;
        if(GameCanvas.checkChecksum12())
            return;
        if(MidiPlayer.transitioning)
            return;
        switch(mode)
        {
        default:
            musicTrack = 1;
            musicLoops = -1;
            break;
        case 7:
        case 8:
        case 14:
        case 15:
        case 20:
        case 22:
        case 5:
            musicTrack = 0;
            musicLoops = -1;
            break;
        case 0:
        case 21:
        case 19:
            break;
        }
        if (soundOn)
        {
            if (musicTrack != -1)
            {
                MidiPlayer.playSong(musicTrack, musicLoops);
                return;
            } else
            {
                MidiPlayer.stopPlayback();
                return;
            }
        } else
        {
            MidiPlayer.stopPlayback();
            return;
        }
    }

    /**
     * Moves the shared pool sprite to (x, y) and paints it. Because the sprite is shared, each
     * call overwrites where it was last drawn; x 12 becomes 12288.
     */
    public final void drawSprite(SpriteRenderer sprite, Graphics g, int index, int x, int y)
    {
        // positions are fixed point with 10 fractional bits
        sprites[index].posX = x << 10;
        sprites[index].posY = y << 10;
        sprites[index].paintOnScreen(sprite);
    }

    /**
     * Resource 16 is a strip of 27 title glyphs, so one glyph is a 27th of its width. If the
     * resource is missing, the previous width is kept.
     */
    public final void loadGlyphWidth() {
        if (SpriteManager.getResource(16) == null) {
            return;
        } else {
            Image image = (Image) SpriteManager.getResource(16);
            glyphWidth = image.getWidth() / 27;
            return;
        }
    }

    private static void drawGlyph(SpriteRenderer sprite, Graphics g, int x, int y, int glyph)
    {
        GameUtils.drawFrame(sprite, g, x, y, 20, (Image) SpriteManager.loadResource(16, true), glyph, 27, 0);
    }

    // frame of a title character in the glyph strip
    private static int glyphIndex(char c)
    {
        switch(c)
        {
            case '\u4e2d':
                return 18;
            case '\u4e3b':
                return 2;
            case '\u4e60':
                return 6;
            case '\u4e89':
                return 13;
            case '\u4e8e':
                return 24;
            case '\u5173':
                return 23;
            case '\u51c6':
                return 21;
            case '\u52a9':
                return 26;
            case '\u5355':
                return 1;
            case '\u53d6':
                return 17;
            case '\u5907':
                return 22;
            case '\u5b58':
                return 8;
            case '\u5e2e':
                return 25;
            case '\u5f0f':
                return 14;
            case '\u5feb':
                return 11;
            case '\u6218':
                return 19;
            case '\u6392':
                return 5;
            case '\u6597':
                return 20;
            case '\u699c':
                return 3;
            case '\u6a21':
                return 15;
            case '\u751f':
                return 9;
            case '\u7ec3':
                return 7;
            case '\u83dc':
                return 0;
            case '\u884c':
                return 4;
            case '\u8bfb':
                return 16;
            case '\u901f':
                return 10;
            case '\u9738':
                return 12;
            default:
                return -1;
        }
    }

    /**
     * Each character advances x by `glyphWidth + spacing`, and its glyph frame comes from
     * `glyphIndex`.
     */
    private void drawText(SpriteRenderer sprite, Graphics g, String text, int x, int y, int spacing)
    {
        for (int i = 0; i < text.length(); i++)
        {
            drawGlyph(sprite, g, x + i * (glyphWidth + spacing), y, glyphIndex(text.charAt(i)));
        }
    }

    /**
     * Width of n glyphs plus n - 1 gaps. Three glyphs of 20 px with spacing 4 give 60 + 8 = 68.
     */
    private int measureText(String text, int spacing)
    {
        return text.length() * glyphWidth + (text.length() - 1) * spacing;
    }

    /**
     * Centres the title over the plate: a 68 px title starts at (240 - 68) >> 1 = 86, y 17.
     */
    public final void drawTitle(SpriteRenderer sprite, Graphics g, String title)
    {
        drawSprite(sprite, g, 1, 12, 9);
        drawText(sprite, g, title, (240 - measureText(title, 4)) >> 1, 17, 4);
    }

    /**
     * Places button sprite 6 at x 3 or 183 and y 294 px (301056 = 294 << 10). It then draws frame
     * `frame` of the 2-frame label strip at the bottom-left or bottom-right corner.
     */
    public final void drawButton(SpriteRenderer sprite, Graphics g, int frame, boolean left)
    {
        Image image = confirmImage;
        sprites[6].posX = (left ? 3 : 183) << 10;
        sprites[6].posY = 301056;
        sprites[6].paintOnScreen(sprite);
        GameUtils.drawFrame(sprite, g, left ? 9 : 231, 313, left ? 36 : 40, image, frame, 2, 0);
    }

    /**
     * Hero names and a random tip are prepared before each scene load, for the versus screen.
     */
    private void refreshLabels()
    {
        leftLabel = GameCanvas.getHeroName(state.leftHeroIndex);
        rightLabel = GameCanvas.getHeroName(state.rightHeroIndex);
        tipText = tips[GameUtils.randomInt(0, tips.length - 1)];
    }

    /**
     * Adds 10 per frame until the target is reached, so the value can overshoot to 160 for a 155
     * target. It draws a black 155 px track, the fill as wide as the progress, then the bar image
     * centred at x 120.
     */
    private void drawLoading(SpriteRenderer sprite, Graphics g) {
        if(loadProgress<loadTarget)
            loadProgress += 10;
        drawSprite(sprite, g, 9, 0, 0);
        drawTitle(sprite, g, menuLabels[8]);
        Image bar = (Image)SpriteManager.loadResource(22, true);
        g.setColor(0);
        g.fillRect(42, 260, 155, bar.getHeight());
        g.setColor(5546925);
        g.fillRect(42, 260, loadProgress, bar.getHeight());
        g.drawImage(bar, 120, 260, 17);
    }

    /**
     * Clears `pendingFlag` so mode 24 later takes the `startBattleFromMenu` path. Scene 12 loads
     * the panel resources and restores mode 24.
     */
    public final void resume()
    {
        state.pendingFlag = false;
        switchScene(12, (byte)24, (byte)21);
        clearKeyBuffers();
    }

    public static void loadPanels() {
        SpriteManager.getResource(20);
        SpriteManager.getResource(21);
        SpriteManager.getResource(23);
    }

    private void drawVersusScreen(SpriteRenderer sprite, Graphics g) {
        drawVersusLayout(sprite, g);
    }

    /**
     * Progress grows 7 per frame, reaching 155 on frame 23 (161). Sprites 5 and 3 are drawn twice:
     * first facing one way at x 100 and 220, y 60 px, with the left name and marker. Then they
     * move to x 140 and 20, y 187 px, facing the other way, for the right name and marker. The tip
     * and the same loading bar as `drawLoading` follow.
     */
    private void drawVersusLayout(SpriteRenderer sprite, Graphics g) {
        if (loadProgress < loadTarget) {
            loadProgress += 7;
        }
        GameCanvas2 engine = getInstance();
        engine.drawSprite(sprite, g, 9, 0, 0);
        engine.drawSprite(sprite, g, 1, 12, 9);
        engine.drawText(sprite, g, menuLabels[7], (240 - engine.measureText(menuLabels[7], 4)) >> 1, 17, 4);
        Sprite leftSprite = engine.sprites[5];
        Sprite rightSprite = engine.sprites[3];
        leftSprite.posX = 100 << 10;
        leftSprite.posY = 60 << 10;
        leftSprite.directed = true;
        rightSprite.posX = leftSprite.posX + (120 << 10);
        rightSprite.posY = leftSprite.posY;
        rightSprite.directed = true;
        rightSprite.paintOnScreen(sprite);
        leftSprite.paintOnScreen(sprite);
        g.setColor(0xffffff);
        g.drawString(leftLabel, (leftSprite.posX >> 10) - 40,
            (leftSprite.posY >> 10) + 13 - (g.getFont().getHeight() >> 1), 20);
        int markerX = (leftSprite.posX >> 10) - 80;
        int markerY = (leftSprite.posY >> 10) + 2;
        GameCanvas.paintSelectMarker(sprite, g, state.leftHeroIndex, markerX, markerY, true);
        GameCanvas.paintHeroLabel(sprite, g, (leftSprite.posX >> 10) - 40,
            (leftSprite.posY >> 10) + 26, state.leftHeroIndex, true);
        // 35840 << 2 is 140 << 10 and 47872 << 2 is 187 << 10. Subtracting 30 << 12 moves the
        // partner 120 px left, to x 20.
        leftSprite.posX = 35840 << 2;
        leftSprite.posY = 47872 << 2;
        leftSprite.directed = false;
        rightSprite.posX = leftSprite.posX - (30 << 12);
        rightSprite.posY = leftSprite.posY;
        rightSprite.directed = false;
        rightSprite.paintOnScreen(sprite);
        leftSprite.paintOnScreen(sprite);
        g.drawString(rightLabel, (leftSprite.posX >> 10) - 113,
            (leftSprite.posY >> 10) + 13 - (g.getFont().getHeight() >> 1), 20);
        int rightMarkerX = (leftSprite.posX >> 10) + 44;
        int rightMarkerY = (leftSprite.posY >> 10) + 2;
        GameCanvas.paintSelectMarker(sprite, g, state.rightHeroIndex, rightMarkerX, rightMarkerY, true);
        GameCanvas.paintHeroLabel(sprite, g, (leftSprite.posX >> 10) + 4,
            (leftSprite.posY >> 10) + 26, state.rightHeroIndex, true);
        g.drawImage((Image) SpriteManager.loadResource(21, true), 114, 123, 17);
        GameUtils.drawWrappedText(g, tipText, 10, 230, 230, 40, 0xd8d6cb, 0);
        Image bar = (Image)SpriteManager.loadResource(22, true);
        g.setColor(0);
        g.fillRect(42, 260, 155, bar.getHeight());
        g.setColor(5546925);
        g.fillRect(42, 260, loadProgress, bar.getHeight());
        g.drawImage(bar, 120, 260, 17);
    }

    /**
     * Starts on tab 0 and loads scene 9. The loader runs `onGameStart` to record the last result,
     * then shows mode 20.
     */
    public final void openRanking()
    {
        rankTab = 0;
        switchScene(9, (byte)20, (byte) 21);
        clearKeyBuffers();

    }

    // entries are {hero, score, round} triples sorted by score
    private boolean insertScore(int[] newEntry, int rankTabIndex) {
        // Finds the first entry with a strictly lower score, shifts it and all later entries down
        // one slot (dropping the last), and writes the new triple there. With scores 5000 to 1000,
        // a 3500 lands in slot 2 and 1000 falls off. Equal scores are not displaced, and
        // `rankTabIndex` must be 0 to 2.
        for(int k = 0; k < highScores[rankTabIndex].length/3; k++)
        {
            if(newEntry[1] > highScores[rankTabIndex][k*3+1])
            {
                for(int m = highScores[rankTabIndex].length/3-2;m >= k;m--)
                {
                    highScores[rankTabIndex][(m+1)*3] = highScores[rankTabIndex][m*3];
                    highScores[rankTabIndex][(m+1)*3+1] = highScores[rankTabIndex][m*3+1];
                    highScores[rankTabIndex][(m+1)*3+2] = highScores[rankTabIndex][m*3+2];
                }

                highScores[rankTabIndex][k*3] = newEntry[0];
                highScores[rankTabIndex][k*3+1] = newEntry[1];
                highScores[rankTabIndex][k*3+2] = newEntry[2];
                return true;
            }
        }
        return false;
    }

    /**
     * Loads each table from its record store. When nothing is stored, it builds five default
     * entries: heroes 6, 0, 1, 2, 3 with scores 5000 down to 1000 and rounds 5 down to 1.
     */
    private void loadScores() {
        for(int i = 0; i < highScores.length; i++) {
            RecordSaver saver;
            (saver = new RecordSaver(modeNames[i])).load();
            int arr[];
            if((arr = saver.getInts())==null) {
                int ids[] = {
                    6, 0, 1, 2, 3
                };
                arr = new int[15];
                for (int k = 0; k < arr.length / 3; k++) {
                    arr[k * 3] = ids[k];
                    arr[k * 3 + 1] = 5000 - k * 1000;
                    arr[k * 3 + 2] = 5 - k;
                }
            }
            highScores[i] = arr;

        }

    }

    private void saveScores() {
        for(int i = 0; i < highScores.length; i++) {
            RecordSaver saver;
            (saver = new RecordSaver(modeNames[i])).setInts(highScores[i]);
            saver.save();
        }
    }

    /**
     * Runs on the loader thread for scene 9. It loads the tables, inserts {hero, score, wins} into
     * the table for the current `stageMode`, saves all tables, and loads the ranking resources. It
     * is skipped entirely when `GameCanvas.checkChecksum12()` is true.
     */
    public final void onGameStart()
    {
        Object obj = null;
        if(GameCanvas.checkChecksum12())
            return;
        loadScores();
        insertScore(new int[] {
            state.leftHeroIndex, state.score, state.winCount
        }, state.stageMode);
        saveScores();
        SpriteManager.getResource(16); //title glyphs
        SpriteManager.getResource(18);
        SpriteManager.getResource(23);
        SpriteManager.getResource(19);
        SpriteManager.getResource(39);
    }

    private static void releaseImages()
    {
        SpriteManager.unloadResource(16);
        SpriteManager.unloadResource(17);
        SpriteManager.unloadResource(18);
    }

    /**
     * Only tabs 0 and 1 are drawn. The selected tab's five rows are drawn at y 88 with a 35 px
     * step.
     */
    private void drawRanking(SpriteRenderer sprite, Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawSprite(sprite, g, 9, 0, 0);
        drawTitle(sprite, g, menuLabels[6]);
        drawTab(sprite, g, 58, 43, 0, rankTab == 0);
        drawTab(sprite, g, 130, 43, 1, rankTab == 1);
        for(int i = 0; i < 5; i++)
        {
            drawRankRow(sprite, g, highScores[rankTab][i*3],
                highScores[rankTab][i*3+1], highScores[rankTab][i*3+2], 12, 88 + i * 35);
        }
        drawButton(sprite, g, 1, false);
    }

    private void drawRankRow(SpriteRenderer sprite, Graphics g,
        int hero, int score, int round, int x, int y) {
            drawSprite(sprite, g, 0, x, y);
            GameCanvas.paintHeroLabel(sprite, g, x + 9, y + 4, hero, true);
            Image img = (Image)SpriteManager.loadResource(19, true);
            GameUtils.drawNumber(g, x + 115, y + 6, 17, img, score+"");
            GameUtils.drawNumber(g, x + 190, y + 6, 24, img, round+"");
            g.drawImage((Image)SpriteManager.loadResource(39, true), x + 190, y + 4, 20);
    }

    private void drawTab(SpriteRenderer sprite, Graphics g, int x, int y, int item, boolean sel)
    {
        drawSprite(sprite, g, 2, x, y);
        // Four-frame strip: the selected tab uses frame `item` and an unselected one `item + 2`.
        GameUtils.drawFrame(sprite, g, x + 12, y + 3, 20, (Image)SpriteManager.loadResource(18, true), item + (!sel ? 2 : 0), 4, 0);
    }

    /**
     * With two tabs, left and right both just flip between 0 and 1. Code 7 frees the ranking
     * images and returns to the main menu on row 4.
     */
    private void updateRanking() {
        switch(popKey(0))
        {
            case 3:
                if (rankTab == 0)
                    rankTab = 1;
                else
                    rankTab--;
                break;
            case 4:
                if (rankTab == 1)
                    rankTab = 0;
                else
                    rankTab++;
                break;
            case 7:
                releaseImages();
                selectItem(4);
                return;
        }
    }

    public final void loadOptionLabels()
    {
        optionLabels = new String[2];
        optionLabels[0] = "\u96BE\u5EA6\uFF1A";
        optionLabels[1] = "\u58F0\u97F3\uFF1A";
        difficultyValues = new String[3];
        difficultyValues[0] = "\u4F4E";
        difficultyValues[1] = "\u4E2D";
        difficultyValues[2] = "\u9AD8";
        soundValues = new String[2];
        soundValues[0] = "\u5F00";
        soundValues[1] = "\u5173";
    }

    private void releaseOptions() {
        SpriteManager.unloadResource(17);
        optionLabels = null;
        difficultyValues = null;
        soundValues = null;
    }

    private void openOptions()
    {
        optionCursor = 0;
        switchScene(10, (byte)15, (byte)21);
        clearKeyBuffers();
    }

    /**
     * Each value is spaced one wide character plus 10 px apart. The active row's label is yellow;
     * the value equal to `GameCanvas.difficulty` is orange, and the sound value matching `soundOn`
     * is orange (index 0 when on, 1 when off).
     */
    private void drawOptions(SpriteRenderer sprite, Graphics g)
    {
        drawSprite(sprite, g, 9, 0, 0);
        GameUtils.drawOutlinedText(g, optionLabels[0], 70, 130, 24, 0, optionCursor == 0 ? 0xefec0a : 0x777777);
        for (int k = 0; k < difficultyValues.length; k++)
        {
            int pickColor;
            if (k == GameCanvas.difficulty)
                pickColor = 0xdd652a;
            else
                pickColor = 0x777777;
            GameUtils.drawOutlinedText(g, difficultyValues[k], 80 + k * (font.charWidth('\u6C49') + 10), 130, 20, 0, pickColor);
        }
        GameUtils.drawOutlinedText(g, optionLabels[1], 70, 190, 24, 0, optionCursor == 1 ? 0xefec0a : 0x777777);
        for (int l = 0; l < soundValues.length; l++)
        {
            int pickColor = l != 0 ? !soundOn ? 0xdd652a : 0x777777 : soundOn ? 0xdd652a : 0x777777;
            GameUtils.drawOutlinedText(g, soundValues[l], 80 + l * (font.charWidth('\u6C49') + 10), 190, 20, 0, pickColor);
        }
        drawButton(sprite, g, 1, false);
    }

    /**
     * Up and down wrap the cursor between rows 0 and 1. Left and right clamp difficulty to 0 to 2
     * or toggle sound. Every case except 7 returns early, so only 7 frees the labels and falls
     * through to the main menu on row 5.
     */
    private void updateOptions() {
        Object obj = null;
        if(GameCanvas.checkChecksum12())
            return;
        switch(popKey(0))
        {
        default:
            return;
        case 1:
            optionCursor--;
            if(optionCursor < 0)
                optionCursor = 1;
            return;
        case 2:
            optionCursor++;
            if(optionCursor > 1)
                optionCursor = 0;
            return;
        case 3:
            if(optionCursor == 0)
            {
                GameCanvas.difficulty--;
                if(GameCanvas.difficulty < 0)
                    GameCanvas.difficulty = 0;
            }
            else
            if(optionCursor == 1)
                soundOn = !soundOn;
            return;
        case 4:
            if(optionCursor == 0)
            {
                GameCanvas.difficulty++;
                if(GameCanvas.difficulty > 2)
                    GameCanvas.difficulty = 2;
            }
            else
            if(optionCursor == 1)
                soundOn = !soundOn;
            return;
        case 7:
            releaseOptions();
            break;
        }
        selectItem(5);
    }

    /**
     * Scene 11 loads image 40; after loading, mode 16 shows the image while `hiddenFlag` is 0.
     */
    public final void openHiddenRole()
    {
        hiddenFlag = 0;
        switchScene(11, (byte)16, (byte)21);
        clearKeyBuffers();
    }

    public static void loadHiddenImage() {
        SpriteManager.getResource(40);
    }

    private void drawHiddenRole(SpriteRenderer sprite, Graphics g)
    {
        drawSprite(sprite, g, 9, 0, 0);
        if(hiddenFlag == 0)
        {
            g.drawImage((Image)SpriteManager.loadResource(40, true), 240 / 2, 160, 33);
            return;
        } else
        {
            GameUtils.drawOutlinedText(g, "\u73B0\u5728\u53EF\u4EE5\u4F7F\u7528\u9690\u85CF\u89D2\u8272\u4E86\u3002", 120, 160, 33, 0, 0xffffff);
            return;
        }
    }

    /**
     * Any key leaves this screen and opens the ranking.
     */
    private void updateHiddenRole()
    {
        if (popKey(0) != 0)
        {
            openRanking();
        }
    }

    private void startFight()
    {
        mode = 23;
        exitTimer = 0;
    }

    /**
     * `exitTimer` is tested before it is incremented, so the game starts on the 22nd frame
     * (`exitTimer` 21), with hero 0 and stage mode 4.
     */
    private void updateFightIntro()
    {
        if (exitTimer > 20)
        {
            state.leftHeroIndex = 0;
            getInstance().state.stageMode = 4;
            getInstance().state.playerStats.setMode(4, 0);
            GameCanvas.resumeGame();
        }
        exitTimer++;
    }

    public final void drawBanner(Graphics g)
    {
        if (state.stageMode != 4)
        {
            return;
        }
        else
        {
            if (bannerShown)
            {
                g.drawImage((Image)SpriteManager.loadResource(53, true), bannerX, 95, 20);
            }
            return;
        }
    }

    /**
     * Only in stage mode 4. When unit 0 first reaches stage 1 the banner starts at x 240; its
     * width is measured once and cached. It then scrolls 3 px per frame: a 120 px image restarts
     * after moving past -120, about 121 frames.
     */
    public final void updateBanner()
    {
        if (state.stageMode != 4)
        {
            return;
        }
        if (state.units[0].stage >= 1 && !bannerShown)
        {
            bannerShown = true;
            bannerX = 240;
            if (bannerWidth == 0)
            {
                Image img = (Image)SpriteManager.getResource(53);
                bannerWidth = img.getWidth();
            }
        }
        if (bannerShown)
        {
            bannerX -= 3;
            if (bannerX + bannerWidth < 0)
            {
                bannerX = 240;
            }
        }
    }

    /**
     * Result 3 drops the menu descriptions (scene 1 rebuilds them) and starts the next battle.
     * Result 4 returns to the main menu. Any other result is ignored.
     */
    public final void onMatchEnd(GameScreen screen)
    {
        switch(screen.result)
        {
        case 3:
            descriptions = null;
            state.startBattle();
            System.out.println("success!!!!!!!!!");
            break;
        case 4:
            selectItem(0);
            System.out.println("fail!!!!!");
            return;
        }
    }

    /**
     * Static accessors let the loader thread's anonymous class read and write the private logo
     * images, page index and return mode.
     */
    public static Image[] setLogoImages(GameCanvas2 engine, Image[] images)
    {
        engine.logoImages = images;
        return images;
    }

    public static Image[] getLogoImages(GameCanvas2 engine)
    {
        return engine.logoImages;
    }

    public static int setPageIndex(GameCanvas2 engine, int pageIndex)
    {
        engine.pageIndex = pageIndex;
        return pageIndex;
    }

    public static byte getLastMode(GameCanvas2 engine)
    {
        return engine.lastMode;
    }
}
