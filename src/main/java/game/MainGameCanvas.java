/*
 * Runs the game's top-level screen flow as a state machine on one canvas. Each frame, render sets
 * the font, calls updateLogic for the current state and then drawState to paint it, and the pause
 * screen and the overlay take precedence over the state's own handling. setState is the only place
 * the state field is written, and it runs each state's entry work, such as resetting the load
 * counter, laying out help text or wiping the save before the closing logo. The loading state
 * spreads resource reading over successive ticks, fills GameScreen tables through loadResource and
 * builds the menu sprites, then opens the main menu. The main menu, confirm dialogs, settings,
 * help and about screens lead back through exitToMenu or finishMenuSelect, while the in-game pause
 * menu is driven through openMenu, handleMenuKeys and drawMenu, with the confirmMenu and
 * confirmRestart flags making it wait on a yes/no answer.
 */
package game;

import app.Frames;
import app.GameCanvas;
import app.GraphicsUtil;
import app.IndexRange;
import app.Rect;
import app.Sprite;

import game.system.OverlayManager;
import game.system.SoundManager;
import game.menu.DialogManager;
import game.promo.PromoScreen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainGameCanvas extends GameCanvas
{
  /**
   * Set first thing in the constructor, so getInstance returns the most recently constructed
   * canvas.
   */
  private static MainGameCanvas instance;

  //游戏状态（主菜单，游戏界面）
  private byte state;
  /**
   * Shared GameScreen singleton that this canvas dispatches gameplay, logo, loading display, text
   * layout and resource table reading to.
   */
  private GameScreen screen;

  //游戏模式
  public static byte gameMode;

  public static String channelCode = "XX";

  //是否暂停
  private boolean pauseShown;
  /**
   * Used only by state 34, where up and down step it and fire jumps to area 1 at this stage.
   */
  private int stageIndex = 1;

  /**
   * Selects the confirm dialog shown in state 31: 0 exit, 1 new game over an existing save, 2
   * continue with no save. It must be set before entering state 31, and showDialog does both in
   * that order.
   */
  private static byte dialogType;

  /**
   * Becomes true at load step 60 and stays true, so a repeated load skips the data steps.
   */
  private boolean dataLoaded;

  /**
   * Resting Y of the closing logo, set to halfHeight in the constructor; updateLogo stops the logo
   * there.
   */
  private static short topY;

  private byte settingIndex;
  /**
   * Working copy of the sound setting while state 9 is open; it is written back to
   * GameScreen.soundOn and saved only when settings are left with cancel.
   */
  private boolean soundOn;
  /**
   * Current page in GameScreen.helpTexts, kept between 0 and the page count minus 1 by handleHelp.
   */
  private byte helpIndex;
  /**
   * While true, stop does not reopen the pause menu; handleMenuKeys clears it on resume or
   * restart.
   */
  public boolean menuOpen = false;
  /**
   * While this or confirmRestart is true, the pause menu waits on a yes/no question: up and down
   * are ignored, fire carries out the action and cancel only clears the flag.
   */
  public boolean confirmMenu = false;
  public boolean confirmRestart = false;

  /**
   * Action code for each pause menu row, read by selectMenuItem: 1 resume, 6 restart, 2 settings,
   * 3 help, 7 main menu.
   */
  private static byte[] menuActions;

  /**
   * Cursor over menuActions, rebuilt by initMenus and reset by openMenu each time the menu opens.
   */
  private IndexRange pauseMenu;

  //箭头精灵
  private static Sprite arrowSprites;
  //加载进度
  public byte loadStep;

  /**
   * Main menu entry codes by position, rebuilt at load step 90 from the current mode and screen
   * setting.
   */
  private static byte[] menuTypes;

  /**
   * Cursor into menuTypes; left and right move it, and only the selected entry is drawn.
   */
  private IndexRange mainMenu;

  //按钮精灵
  public static Sprite buttonSprites;

  //背景精灵
  public static Sprite backgroundSprites;

  //菜单精灵
  public static Sprite menuSprites;

  public boolean ready;
  public boolean openedFromGame;
  /**
   * Phase of state 20; only phase 2, the rising logo, is handled.
   */
  private byte subState;
  /**
   * Y of the closing logo or its text, starting at screenHeight and moving up to topY.
   */
  private short logoY;
  /**
   * Stays null in modes 8 and 12 because loadLogo returns early, and drawLogo then draws a text
   * line instead.
   */
  private Image logoImage;
  private Image helpIcon;
  /**
   * Built lazily by initWebPage and dropped by resetToMain, so it is rebuilt on the next use.
   */
  public PromoScreen webPage;

  /**
   * Builds the canvas and picks the first state: modes 8 and 12 go straight to loading (state 4),
   * and any other mode starts with the logo sequence (state 1). resetMode runs before the switch,
   * so the switch tests the mode it sets.
   */
  public MainGameCanvas()
  {
    instance = this;

    GraphicsUtil.useFontCache = true;
    GraphicsUtil.setFontSize(GraphicsUtil.fontSize);

    resetMode();

    initSound();

    //设置LOGO页Y轴坐标
    topY = (short)GameCanvas.halfHeight;

    // screen has to be assigned before setState, since entering state 1 calls
    // screen.startLogoSequence.
    screen = GameScreen.getInstance();
    switch (gameMode)
    {
      case 8:
      case 12:
        setState((byte)4);
        break;
      default:
        setState((byte)1);
        break;
    }
  }

  /**
   * Starts sound playback through the SoundManager singleton as soon as the canvas is built.
   */
  private void initSound()
  {
    //播放音效
    SoundManager.getInstance().play("000045351000");
  }

  /**
   * 重置游戏模式
   */
  public static void resetMode()
  {
    // Mode 14 is one of the modes isSingleMode accepts, so after a reset the main menu gets the
    // single-mode entry list.
    gameMode = 14;
  }

  /**
   * 游戏模式是否为2、3、4或14
   *
   * @return 是否属于该组模式
   */
  public static boolean isSingleMode()
  {
    return (gameMode == 2) || (gameMode == 14) || (gameMode == 3) || (gameMode == 4);
  }

  /**
   * 游戏模式是否为8或12
   *
   * @return 是否属于该组模式
   */
  public static boolean isSpecialMode()
  {
    return (gameMode == 8) || (gameMode == 12);
  }

  /**
   * 获取实例
   *
   * @return 画布实例
   */
  public static MainGameCanvas getInstance()
  {
    return instance;
  }

  /**
   * Clears held keys and raises the pause screen, except in state 100. If gameplay is running and
   * the pause menu is not already open, it opens that too, so dismissing the pause screen with
   * cancel leaves the game on its menu instead of running.
   */
  protected void stop()
  {
    GameCanvas.resetKeys();

    checkPause();

    if (!menuOpen)
    {
      if (getState() == 8)
      {
        if (screen.isPlaying())
        {
          openMenu();
        }
      }
    }
  }

  private void checkPause()
  {
    // State 100 is left alone, so the dialog manager keeps drawing with no pause screen over it.
    if (getState() == 100)
    {
      return;
    }

    if (!pauseShown)
    {
      pauseShown = true;
    }
  }

  //如果按下取消键则取消暂停
  private void resumeIfKey()
  {
    if (GameCanvas.isPressed(GameCanvas.secondaryKeys))
    {
      pauseShown = false;
    }
  }

  /**
   * Blacks out the whole screen with a centred pause label and offers only the second soft key as
   * back, which matches resumeIfKey listening for the cancel keys.
   */
  private void drawPaused(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    GraphicsUtil.drawShadowText(g, "暂停", GameCanvas.halfWidth, GameCanvas.halfHeight, 15790136, 8402984, 65);

    drawSoftKey(g, (byte)2, (byte)4);
  }

  /**
   * Only clears key state; pauseShown stays set until cancel is pressed.
   */
  protected void start()
  {
    GameCanvas.resetKeys();
  }

  /**
   * Stores the new state and runs its one-time entry work. Entering 9 copies the saved sound flag
   * into soundOn, 10 resets to page 0 and lays it out, 11 lays out the about text, 20 rewrites the
   * save before starting the logo phase, and 31 sets the message chosen by dialogType. Other
   * states only change the field.
   */
  public void setState(byte state)
  {
    this.state = state;
    switch (this.state)
    {
      case 1:
        screen.startLogoSequence();
        break;
      case 4:
        loadStep = 0;
        break;
      case 9:
        setSound(GameScreen.soundOn);
        break;
      case 10:
        helpIndex = 0;
        GameScreen.drawLines(GameScreen.helpTexts[helpIndex], getMenuRect());
        break;
      case 11:
        GameScreen.drawLines(GameScreen.infoLabels, getMenuRect());
        break;
      case 20:
        // The save is deleted, needReload is cleared and the game is saved again, so after this
        // closing sequence the main menu treats the player as having no game to continue.
        GameScreen.deleteSave();
        GameScreen.needReload = false;
        GameScreen.saveGame();

        setSubState((byte)2);
        break;
      case 31:
        showConfirmDialog();
        break;
      case 33:
        initWebPage();
        break;
      case 100:
        DialogManager.getInstance().restart();
        break;
      default:
        break;
    }
  }

  public byte getState()
  {
    return state;
  }

  /**
   * Runs one logic tick for the current state. The pause screen and an active overlay each take
   * the whole tick and return early, so the state beneath them does not advance while they are up.
   */
  protected void updateLogic()
  {
    if (pauseShown)
    {
      resumeIfKey();
      return;
    }

    if (OverlayManager.active)
    {
      OverlayManager.getInstance().update();
      return;
    }

    switch (this.state)
    {
      case 1:
        screen.updateLogoScreen();
        break;
      case 4:
        doInitStep();
        break;
      case 5:
        handleStateInput();
        break;
      case 8:
        screen.update();
        break;
      case 9:
        handleSettings();
        break;
      case 10:
        handleHelp();
        break;
      case 11:
        screen.updateTextScroll();
        if (GameCanvas.isPressed(GameCanvas.secondaryKeys))
        {
          finishMenuSelect();
        }
        break;
      case 20:
        updateSubState();
        break;
      case 31:
        handleConfirm();
        break;
      case 33:
        updateWebPage();
        break;
      // Up and down step stageIndex by one per press, and fire jumps to area 1 at that stage.
      case 34:
        if (GameCanvas.isPressed(GameCanvas.upKeys))
        {
          this.stageIndex -= 1;
        }
        else if (GameCanvas.isPressed(GameCanvas.downKeys))
        {
          this.stageIndex += 1;
        }
        else if (GameCanvas.isPressed(GameCanvas.fireKeys))
        {
          screen.jumpToArea(1, this.stageIndex);
        }
        break;
      case 100:
        DialogManager.getInstance().update();
        break;
      default:
        break;
    }
  }

  /**
   * Logic runs inside render, one tick per render call, and before drawing, so a state change made
   * in this tick is painted in the same frame.
   */
  protected void render(Graphics g)
  {
    Font font = GraphicsUtil.getFont();
    if (font != null)
    {
      g.setFont(font);
    }

    updateLogic();

    drawState(g);
  }

  /**
   * The overlay is painted last, on top of every state; the pause screen returns before reaching
   * it.
   */
  private void drawState(Graphics g)
  {
    if (pauseShown)
    {
      drawPaused(g);
      return;
    }

    switch (this.state)
    {
      case 1:
        screen.renderLogo(g);
        break;
      default:
        break;
      case 4:
        GraphicsUtil.resetClip(g);
        screen.drawLoading(g, this.loadStep);
        break;
      case 33:
        drawWebPage(g);
        break;
      case 20:
        drawLogo(g);
        break;
      case 11:
        drawAbout(g);
        break;
      case 10:
        drawHelp(g);
        break;
      case 9:
        drawSettings(g);
        break;
      case 31:
        drawConfirmDialog(g);
        break;
      case 8:
        screen.render(g);
        break;
      case 5:
        GraphicsUtil.resetClip(g);
        drawMenuScene(g);
        break;
      case 100:
        DialogManager.getInstance().paint(g);
        break;
      case 34:
        GraphicsUtil.resetClip(g);
        g.setColor(16777215);
        // Anchor 20 is TOP | LEFT, so the label's top-left corner sits at (20, 20).
        g.drawString(new StringBuffer().append("小关").append(this.stageIndex).toString(), 20, 20, 20);
    }

    OverlayManager.getInstance().paint(g);
  }

  /**
   * dialogType has to be written first, because setState(31) at once calls showConfirmDialog,
   * which reads it to pick the message.
   */
  private void showDialog(byte type)
  {
    dialogType = type;
    setState((byte)31);
  }

    /**
     * Hands the text to screen.drawMessage, which drawConfirmDialog later shows through
     * renderCenteredText; a dialogType outside 0 to 2 sets no message.
     */
    private void showConfirmDialog() {
        switch (dialogType) {
            case 0:
                screen.drawMessage("确定退出游戏吗？");
                break;
            case 1:
                screen.drawMessage("开始游戏会清空所有记录，是否继续？");
                break;
            case 2:
                screen.drawMessage("开始游戏后才能继续游戏。");
                break;
        }
    }

    /**
     * Fire acts on the dialog type: 0 exits, 1 wipes the save and starts area 1, 2 only returns to
     * the menu. Cancel returns to the main menu for every type.
     */
    private void handleConfirm() {
        if (GameCanvas.isPressed(GameCanvas.fireKeys)) {
            switch (dialogType) {
                case 0:
                    exitGame();
                    break;
                case 1:
                    GameScreen.deleteSave();
                    GameScreen.needReload = false;
                    GameScreen.saveGame();
                    screen.jumpToArea(1, 1);
                    break;
                case 2:
                    exitToMenu();
                    break;
                default:
                    break;
            }
        } else if (GameCanvas.isPressed(GameCanvas.secondaryKeys)) {
            exitToMenu();
        }
    }

  /**
   * The main menu scene stays visible behind the message. Type 2 is only a notice, so its cancel
   * key is hidden (cancelMode 0) and only OK (action 1) is drawn; types 0 and 1 show OK and cancel
   * (action 2).
   */
  private void drawConfirmDialog(Graphics g)
  {
    byte okMode = 1;
    byte cancelMode = 2;

    switch (dialogType)
    {
      case 2:
        cancelMode = 0;
    }

    drawMenuScene(g);
    screen.renderCenteredText(g);

    if (okMode != 0)
    {
      drawSoftKey(g, (byte)1, okMode);
    }

    if (cancelMode != 0)
    {
      drawSoftKey(g, (byte)2, cancelMode);
    }
  }

  /**
   * Reads one archive entry fully into memory and gives readRecord a DataInputStream over it. Any
   * exception thrown while opening, reading or parsing is printed and swallowed, so loading
   * carries on with that table left as far as the parser got.
   */
  public void loadResource(String pkg, String entry, byte type)
  {
    try
    {
      byte[] data = GraphicsUtil.openArchive(pkg, false).readEntry(entry);
      DataInputStream ins = new DataInputStream(new ByteArrayInputStream(data));
      readRecord(type, ins);
      ins.close();
      ins = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Routes by the type code doInitStep passes; for example enemyType.std comes with 4 and goes to
   * readRuleIds. A type with no case reads nothing.
   */
  private void readRecord(byte type, DataInputStream ins) throws Exception
  {
    switch (type)
    {
      case 5:
        this.screen.readUnitTypes(ins);
        break;
      case 4:
        this.screen.readRuleIds(ins);
        break;
      case 6:
        this.screen.readCombos(ins);
        break;
      case 7:
        this.screen.readFactories(ins);
        break;
      case 8:
        this.screen.readRecords(ins);
        break;
      case 9:
        this.screen.readGroups(ins);
        break;
      case 23:
        this.screen.readSceneData(ins);
        break;
      case 24:
        this.screen.readStageData(ins);
        break;
      case 25:
        this.screen.readScripts(ins);
        break;
    }
  }

  /**
   * Builds the entry lists for both menus from gameMode and GameCanvas.fullScreen, then the
   * cursors over them. Both pause lists hold resume, restart, help and main menu, and full screen
   * adds settings (2) as the third row. It reads gameMode when it runs, at load step 90, so a
   * later mode change does not alter the lists until it runs again.
   */
  private void initMenus()
  {
    if (!GameCanvas.fullScreen)
    {
      // Each menuTypes value is a case in handleMenuSelect and is also passed to
      // menuSprites.paint in drawMenuScene. Single modes add 8, special modes drop 4, and full
      // screen adds 2. For example, a non-full-screen single mode gives six entries: 0, 1, 8, 3,
      // 4, 5.
      if (isSingleMode())
        menuTypes = new byte[] { 0, 1, 8, 3, 4, 5 };
      else
        menuTypes = isSpecialMode() ? new byte[]{0, 1, 3, 5} : new byte[]{0, 1, 3, 4, 5};
      menuActions = new byte[] { 1, 6, 3, 7 };
    }
    else
    {
      if (isSingleMode())
        menuTypes = new byte[] { 0, 1, 8, 2, 3, 4, 5 };
      else
        menuTypes = isSpecialMode() ? new byte[]{0, 1, 2, 3, 5} : new byte[]{0, 1, 2, 3, 4, 5};
      menuActions = new byte[] { 1, 6, 2, 3, 7 };
    }

    mainMenu = new IndexRange();
    mainMenu.setup(menuTypes.length, 1);

    Rect rect = GameScreen.makeRect(0, 0);
    pauseMenu = new IndexRange();
    pauseMenu.setup(rect, menuActions.length, GraphicsUtil.lineHeight + 2, 5);
  }

  /**
   * Left and right both toggle sound, since it is a single on/off choice, and only while
   * settingIndex is 0. Cancel is the only way out: it commits soundOn to GameScreen and saves
   * before leaving.
   */
  private void handleSettings()
  {
    if ((GameCanvas.isPressed(GameCanvas.rightKeys)) || (GameCanvas.isPressed(GameCanvas.leftKeys)))
    {
      if (this.settingIndex == 0)
      {
        setSound(!this.soundOn);
      }
    }
    else if (GameCanvas.isPressed(GameCanvas.secondaryKeys))
    {
      GameScreen.soundOn = this.soundOn;
      GameScreen.saveGame();
      finishMenuSelect();
    }
  }

  /**
   * Shared exit for settings, help and about: back to gameplay (state 8), or to the main menu
   * through exitToMenu, which also clears keys.
   */
  private void finishMenuSelect()
  {
    // openedFromGame is true only when settings or help was opened from the in-game menu.
    if (this.openedFromGame)
    {
      setState((byte)8);
    }
    else
    {
      exitToMenu();
    }
  }

  /**
   * Turning sound on gives a 500 millisecond vibration as feedback; this also happens on entering
   * settings with sound already on, since setState(9) calls this.
   */
  private void setSound(boolean on)
  {
    if (on)
    {
      GameMidlet.getInstance().vibrate(500);
    }
    this.soundOn = on;
  }

  /**
   * The chosen value and the other one are drawn in two different colours; 开 sits 18 pixels right
   * of centre and 关 18 pixels left, with arrows 42 pixels out on a row 10 pixels lower. The title
   * moves down to y 20 when screenSizeIndex is 3, and anchor 17 is TOP | HCENTER.
   */
  private void drawSettings(Graphics g)
  {
    GraphicsUtil.drawPanelBackground(g);

    int cx = GameCanvas.halfWidth;
    int y = 10;

    if (GameCanvas.screenSizeIndex == 3) {
      y = 20;
    }
    g.setColor(9483775);
    g.drawString("设置", cx, y, 17);

    int stringX = cx;
    int singleY = GameCanvas.halfHeight - 20;
    int selectX = cx - 18;
    int selectX2 = cx + 18;
    int selectY = GameCanvas.halfHeight + 20;
    int x = cx - 42;
    int x2 = cx + 42;
    int y2 = selectY + 10;

    g.setColor(14259797);
    g.drawString(GameScreen.settingLabels[1], stringX, singleY, 17);

    if (this.soundOn) {
      g.setColor(15100779);
      g.drawString("开", selectX2, selectY, 17);
      g.setColor(418656);
      g.drawString("关", selectX, selectY, 17);
    }
    else {
      g.setColor(418656);
      g.drawString("开", selectX2, selectY, 17);
      g.setColor(15100779);
      g.drawString("关", selectX, selectY, 17);
    }

    drawScrollArrows(g, x, x2, y2);

    drawSoftKey(g, (byte)2, (byte)4);
  }

  /**
   * Leaves 10 pixels at each side, one line plus 5 pixels at the top for the title and room at the
   * bottom for the soft keys. On a 240 by 320 screen with a 16 pixel line: x 10, y 21, width 220,
   * height 320 - 32 - 10 = 278.
   */
  private Rect getMenuRect()
  {
    int x = 10;
    int y = GraphicsUtil.lineHeight + 5;
    int w = GameCanvas.screenWidth - 20;
    int h = GameCanvas.screenHeight - GraphicsUtil.lineHeight * 2 - 10;

    return new Rect(x, y, w, h);
  }

  /**
   * Text scrolling updates every tick. Left and right change the page only within 0 to count minus
   * 1 and lay the new page out in getMenuRect; cancel is checked apart from them and leaves
   * through finishMenuSelect.
   */
  private void handleHelp()
  {
    screen.updateTextScroll();

    if (GameCanvas.isPressed(GameCanvas.leftKeys))
    {
      if (this.helpIndex > 0)
      {
        this.helpIndex -= 1;
        GameScreen.drawLines(GameScreen.helpTexts[this.helpIndex], getMenuRect());
      }
    }
    else if (GameCanvas.isPressed(GameCanvas.rightKeys))
    {
      int total = getHelpCount();
      if (this.helpIndex < total - 1)
      {
        this.helpIndex += 1;
        GameScreen.drawLines(GameScreen.helpTexts[this.helpIndex], getMenuRect());
      }
    }

    if (GameCanvas.isPressed(GameCanvas.secondaryKeys))
    {
      finishMenuSelect();
    }
  }

  /**
   * The page label is helpIndex + 1 over the count, for example 2/3 on the second of three pages,
   * anchored BOTTOM | HCENTER (33) three pixels above the bottom. The previous arrow (frame 2)
   * sits left of centre and the next arrow (frame 0) right of it, each hidden at its end of the
   * list.
   */
  private void drawHelp(Graphics g)
  {
    GraphicsUtil.drawPanelBackground(g);

    //中间X
    int cx = GameCanvas.halfWidth;
    //底部Y
    int bottom = GameCanvas.screenHeight - 3;

    g.setColor(9483775);
    g.drawString("帮助", cx, 0, 17);

    screen.renderPanel(g);

    int total = getHelpCount();
    String pageText = new StringBuffer().append(this.helpIndex + 1).append("/").append(total).toString();

    //绘制“页码”文字
    g.setColor(16776960);
    g.drawString(pageText, cx, bottom, 33);

    //当前不是第一个帮助
    boolean showPrev = this.helpIndex != 0;

    //当前不是最后一个帮助
    boolean showNext = this.helpIndex != total - 1;

    int arrowY = bottom - GraphicsUtil.lineHeight / 2;
    if (showPrev)
    {
      arrowSprites.paintFrame(g, 0, 2, GameCanvas.halfWidth - GraphicsUtil.arrowGap - 5, arrowY);
    }
    if (showNext)
    {
      arrowSprites.paintFrame(g, 0, 0, GameCanvas.halfWidth + GraphicsUtil.arrowGap + 5, arrowY);
    }

    drawSoftKey(g, (byte)2, (byte)4);
  }

  /**
   * With a single page, helpIndex is both 0 and count minus 1, so drawHelp shows no arrows.
   */
  private int getHelpCount()
  {
    return GameScreen.helpTexts.length;
  }

  /**
   * The about text was laid out on entering state 11, so this only paints the panel, title and
   * back key.
   */
  private void drawAbout(Graphics g)
  {
    GraphicsUtil.drawPanelBackground(g);

    g.setColor(14147102);
    g.drawString("关于", GameCanvas.halfWidth, 0, 17);

    screen.renderPanel(g);
    drawSoftKey(g, (byte)2, (byte)4);
  }

  /**
   * Switches to gameplay (state 8) and drops the promo page and the button and background sprites;
   * loadImages rebuilds the button sprites only when null and the background sprites on every
   * call.
   */
  public void resetToMain()
  {
    setState((byte)8);
    webPage = null;
    buttonSprites = null;
    backgroundSprites = null;
  }

  /**
   * Opens the pause menu with the cursor reset and ready cleared.
   */
  public void openMenu()
  {
    menuOpen = true;
    pauseMenu.reset();
    ready = false;
  }

  /**
   * Handles one key per tick for the pause menu. Fire on a pending quit calls quitToMainMenu, fire
   * on a pending restart restarts the scene and closes the menu, and otherwise it selects the row
   * under the cursor. Cancel dismisses a pending question first, and only with none pending does
   * it close the menu and resume.
   */
  public void handleMenuKeys()
  {
    if (GameCanvas.isPressed(GameCanvas.downKeys))
    {
      if ((!confirmMenu) && (!confirmRestart))
      {
        pauseMenu.next();
      }
    }
    else if (GameCanvas.isPressed(GameCanvas.upKeys))
    {
      if ((!confirmMenu) && (!confirmRestart))
      {
        pauseMenu.previous();
      }
    }
    else if (GameCanvas.isPressed(GameCanvas.fireKeys))
    {
      if (confirmMenu)
      {
        screen.quitToMainMenu();
        confirmMenu = false;
      }
      else if (confirmRestart)
      {
        screen.restartScene();
        menuOpen = false;
        confirmRestart = false;
      }
      else
        selectMenuItem();
    }
    else if (GameCanvas.isPressed(GameCanvas.secondaryKeys))
    {
      if ((!confirmMenu) && (!confirmRestart))
      {
        menuOpen = false;
        screen.resumeGame();
      }
      else
      {
        confirmMenu = false;
        confirmRestart = false;
      }
    }
  }

  /**
   * The row index picks an action code from menuActions, so one row position can mean different
   * actions: row 2 is help normally and settings in full screen. Restart and main menu only raise
   * their flag and message; the action waits for fire in handleMenuKeys.
   */
  public void selectMenuItem()
  {
    int type = this.pauseMenu.index;
    switch (menuActions[type])
    {
      case 1:
        this.screen.resumeGame();
        menuOpen = false;
        break;
      case 2:
        openSettings(true);
        break;
      case 3:
        openHelp(true);
        break;
      case 6:
        confirmRestart = true;
        screen.drawMessage("确定要重新开始游戏吗？");
        break;
      case 7:
        confirmMenu = true;
        screen.drawMessage("确定返回主菜单吗？");
    }
  }

  /**
   * The pending question, if any, is painted over the rows; the first soft key shows OK (action 1)
   * and the second back (action 4).
   */
  public void drawMenu(Graphics g)
  {
    GraphicsUtil.resetClip(g);
    GameScreen.drawMenuItems(g, this.pauseMenu, menuActions);

    drawMenuItem(g, pauseMenu);

    if ((confirmMenu) || (confirmRestart))
    {
      screen.renderCenteredText(g);
    }

    drawSoftKey(g, (byte)1, (byte)1);
    drawSoftKey(g, (byte)2, (byte)4);
  }

  /**
   * Frame 0 of arrowSprites goes at nameX and frame 2 at selectX, both on row y; callers decide
   * which side each lands on.
   */
  public void drawScrollArrows(Graphics g, int nameX, int selectX, int y)
  {
    arrowSprites.paintFrame(g, 0, 0, nameX, y);
    arrowSprites.paintFrame(g, 0, 2, selectX, y);
  }

  /**
   * Advances loading by one step per tick: loadStep goes 0, 5, 10 up to 100 and runs the case
   * matching its value, so a full load takes 21 ticks before the main menu opens. Steps 10 to 60
   * fill GameScreen tables and build the menu sprite, 70 loads the menu images and 90 builds the
   * menus; other values only advance the counter drawn by drawLoading.
   */
  private void doInitStep()
  {
    //初始化未完成
    if (loadStep != 100)
    {
      if (loadStep <= 60) {
        // dataLoaded is set at step 60. If state 4 is entered again (setState resets loadStep to
        // 0), steps up to 60 load nothing. Steps 70 and 90 still rerun.
        if (!dataLoaded) {
          switch (this.loadStep) {
            case 10:
              GameScreen.getInstance().initTextRenderer();
              GameScreen.loadSave();
              break;
            case 35:
              loadResource("/r15", "enemyType.std", (byte)4);
              loadResource("/r15", "enemyData.std", (byte)5);
              break;
            case 45:
              loadResource("/r15", "enemyGroup.std", (byte)6);
              loadResource("/r15", "enemyFactory.std", (byte)7);
              break;
            case 50:
              loadResource("/r15", "propType.std", (byte)8);
              loadResource("/r15", "package.std", (byte)9);
              break;
            // readEntries returns the bytes in the order the names are given, so data[0] is the
            // image and data[1] its frame table.
            case 55:
              // 读取资源包r1
              byte[][] data = GraphicsUtil.openArchive("/r1", false).readEntries(new String[]{"menu.png", "menu.sprite"});
              // 创建菜单精灵
              Image image = GraphicsUtil.createImage(data[0]);
              Frames frames = new Frames(data[1]);
              menuSprites = new Sprite(image, frames);
              break;
            case 60:
              dataLoaded = true;
              break;
            case 25:
              // 加载键盘
              BattleState.loadKeys();
              // 准备游戏界面
              this.screen.loadItemGraphics();
              break;
          }

        }

      } else {
        switch (this.loadStep) {
          case 70:
            //加载菜单界面图标
            loadImages();
            break;
          case 90:
            //初始化菜单按键信息
            initMenus();
            break;
        }

      }

      // The cast keeps the counter a byte; the largest value stored is 100, below the byte limit
      // of 127.
      this.loadStep = ((byte)(this.loadStep + 5));
    }
    else
    {
      //进入主界面
      setState((byte)5);
      mainMenu.reset();
      GameScreen.loadSave();
      // The selection starts at the reset position. It is moved one step only when needReload is
      // set after loadSave.
      if (GameScreen.needReload)
      {
        // Every menuTypes list starts 0, 1, so if reset leaves the cursor on the first entry, this
        // lands on continue (type 1).
        mainMenu.next();
      }
    }
  }

  /**
   * Only one key is handled per tick, checked in the order right, left, fire.
   */
  public void handleStateInput()
  {
      if (GameCanvas.isPressed(GameCanvas.rightKeys)) {
          mainMenu.next();
      } else if (GameCanvas.isPressed(GameCanvas.leftKeys)) {
          mainMenu.previous();
      } else if (GameCanvas.isPressed(GameCanvas.fireKeys)) {
          handleMenuSelect();
      }
  }

    /**
     * 绘制主界面
     * @param g 画笔
     */
  private void drawMenuScene(Graphics g) {
      // 背景图标X轴中心
      int x = GameCanvas.halfWidth;
      // 背景图标Y轴中心
      int y = GameCanvas.screenHeight;
      // 绘制主界面背景精灵，位置（halfWidth，screenHeight）
      backgroundSprites.paint(g, x, y);
      // 菜单宽度
      int baseWidth = 64;
      // 菜单左边X轴位置
      int buttonLeftX = GameCanvas.halfWidth - (baseWidth - 8) / 2;
      // 获取当前选中的菜单
      int menuIndex = mainMenu.index;
      // 菜单Y轴位置
      int menuY = GameCanvas.screenHeight - GraphicsUtil.lineHeight + 5;
      // 获取选中的菜单
      byte type = menuTypes[menuIndex];
      buttonSprites.paint(g, GameCanvas.halfWidth + 10, menuY - 80);
      // 绘制选中的菜单项
      menuSprites.paintFrame(g, type, 0, GameCanvas.halfWidth, menuY);

      // With baseWidth 64, buttonLeftX is halfWidth - 28, so frame 0 lands 28 pixels right of
      // centre and frame 2 28 pixels left; on a 240 wide screen that is x 148 and x 92.
      drawScrollArrows(g, buttonLeftX + baseWidth - 8, buttonLeftX, menuY);
  }

  /**
   * Places the arrows 42 pixels either side of the option's centre, with frame 0 on the left.
   */
  public void drawMenuItem(Graphics g, IndexRange option)
  {
    int cx = option.centerX;
    int offset = 42;

    drawScrollArrows(g, cx - offset, cx + offset, option.getCenterY());
  }

    /**
     * 处理菜单事件
     */
  public void handleMenuSelect() {
      int menuIndex = mainMenu.index;
      byte type = menuTypes[menuIndex];
      // Cases follow the entry codes in menuTypes: 0 new game, 1 continue, 5 exit, 2 settings, 4
      // about, 8 promo page, 3 help.
      switch (type) {
          case 0:
              // With a save present, a new game first asks through dialog 1, whose fire wipes the
              // save before starting.
              if (GameScreen.needReload) {
                  showDialog((byte)1);
                  break;
              }
              startFromFirstArea();
              break;
          case 1:
              // With needReload set, modes 3 and 4 go to area 1 when the dialog reports it is
              // not saved, and otherwise resume. Every other mode resumes the recorded area. Each
              // branch returns early, so it clears keys itself.
              if (GameScreen.needReload) {
                  switch (gameMode) {
                      case 4:
                      case 3:
                          if (!DialogManager.getInstance().getDialog().isSaved()) {
                              startFromFirstArea();
                              GameCanvas.resetKeys();
                              return;
                          }
                          resumeSavedGame();
                          GameCanvas.resetKeys();
                          return;
                  }
                  resumeSavedGame();
                  GameCanvas.resetKeys();
                  return;
              }
              showDialog((byte)2);
              break;
          case 5:
              showDialog((byte)0);
              break;
          // The settings screen is entered with openedFromGame false, so leaving it goes back to the
          // main menu, not into the game.
          case 2:
              openSettings(false);
              break;
          case 4:
              setState((byte)11);
              break;
          case 8:
              // The promo page is built if needed and launched here; the state stays at 5, so
              // state 33 is not entered from this case.
              initWebPage();
              webPage.launch();
              break;
          case 3:
              openHelp(false);
              break;
      }

      // Keys are cleared so the fire press that chose the entry is not seen again by the next
      // state.
      GameCanvas.resetKeys();
  }

//从记录的区域继续游戏
  private void resumeSavedGame()
  {
    GameScreen.getInstance().mapX = -1;
    GameScreen.getInstance().mapY = -1;

    // Resumes from the stored area and map position. mapX and mapY are reset to -1 first.
    screen.jumpToArea(GameScreen.lastMapX, GameScreen.lastMapY);
  }

//从第一区域开始游戏
  private void startFromFirstArea()
  {
    screen.jumpToArea(1, 1);
  }

  public void openSettings(boolean fromGame)
  {
    openedFromGame = fromGame;
    setState((byte)9);
  }

  /**
   * This shares the openedFromGame flag with openSettings. On the help screen it decides whether
   * cancel resumes the game (state 8) or goes to the main menu.
   */
  public void openHelp(boolean fromGame)
  {
    openedFromGame = fromGame;
    setState((byte)10);
  }

  public void exitGame()
  {
    GameMidlet.getInstance().exit();
  }

  /**
   * Keys are cleared before the switch so the key that closed the previous screen does not also
   * act on the main menu.
   */
  public void exitToMenu()
  {
    GameCanvas.resetKeys();
    setState((byte)5);
  }

  /**
   * Entering phase 2 loads the logo and places it at the bottom edge before subState is stored.
   */
  private void setSubState(byte v)
  {
    switch (v)
    {
      case 2:
        loadLogo();
        logoY = (short)GameCanvas.screenHeight;
    }
    subState = v;
  }

  private void updateSubState()
  {
    switch (subState)
    {
      case 2:
        updateLogo();
    }
  }

  /**
   * The logo rises 3 pixels per tick; holding down makes it 5, and holding up gives +1 so it
   * sinks. It is clamped at topY: from 320 to a topY of 160 takes 54 ticks at the normal speed.
   * Once it has arrived, a key press stops audio, drops the image and calls quitToMainMenu.
   */
  private void updateLogo()
  {
    if (logoY > topY)
    {
      int num = -3;

      if (GameCanvas.isActive(GameCanvas.downKeys))
      {
        num -= 2;
      }
      else if (GameCanvas.isActive(GameCanvas.upKeys))
      {
        num += 4;
      }

      logoY += num;

      if (logoY <= topY)
        logoY = topY;
    }
    else if (GameCanvas.anyPressed())
    {
      GameScreen.getInstance().stopAudio();

      logoImage = null;
      GameScreen.getInstance().quitToMainMenu();
    }
  }

  /**
   * Modes 8 and 12 load no image, so drawLogo draws the text instead; otherwise the entry is read
   * on each call but the image is built only once.
   */
  private void loadLogo()
  {
    if (isSpecialMode()) {
      return;
    }

    byte[][] gl = GraphicsUtil.openArchive("/r0", false).readEntries(new String[] { "logo4.png" });

    if (logoImage == null)
    {
      this.logoImage = GraphicsUtil.createImage(gl[0]);
    }

  }

  /**
   * Anchor 3 is HCENTER | VCENTER, so the logo's centre follows logoY; both branches draw only in
   * phase 2.
   */
  private void drawLogo(Graphics g)
  {
    switch (subState)
    {
      case 2:
        GraphicsUtil.fillBackground(g, 0);
        if (logoImage == null)
        {
          GraphicsUtil.resetClip(g);
          GraphicsUtil.drawShadowText(g, "祝您游戏愉快!", GameCanvas.halfWidth, this.logoY, 16766720, 0, 65);
        }
        else
        {
          GraphicsUtil.resetClip(g);
          g.drawImage(this.logoImage, GameCanvas.halfWidth, this.logoY, 3);
        }
    }
  }

  /**
   * which 1 is the left soft key and 2 the right one, swapped when swapOffsets is set; anchors 36
   * and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, 2 pixels in from the corner. action picks the
   * label, and a which or action with no case draws nothing.
   */
  public void drawSoftKey(Graphics g, byte which, byte action)
  {
    int x;

    int anchor = 0;

    switch (which)
    {
      case 1:
        if (GameCanvas.swapOffsets)
        {
          x = GameCanvas.screenWidth - 2;
          anchor = 40;
        }
        else
        {
          x = 2;
          anchor = 36;
        }
        break;
      case 2:
        if (GameCanvas.swapOffsets)
        {
          x = 2;
          anchor = 36;
        }
        else
        {
          x = GameCanvas.screenWidth - 2;
          anchor = 40;
        }
        break;
      default:
        return;
    }

    int y = GameCanvas.screenHeight - 2;

    String label;
    //软键的文本标签
    switch (action)
    {
      case 3:
        label = "下一页";
        break;
      case 4:
        label = "返回";
        break;
      case 5:
        label = "确认";
        break;
      case 2:
        label = "取消";
        break;
      case 6:
        label = "重试";
        break;
      case 1:
        label = "确定";
        break;
      default:
        return;
    }

    //设置颜色
    g.setColor(16776960);
    //绘制文本标签
    g.drawString(label, x, y, anchor);
  }

  /**
   * debugMode selects the bottom right corner (anchor 40) over the bottom left (anchor 36).
   */
  public void drawHelpIcon(Graphics g)
  {
    int x = GameCanvas.screenWidth - 1;

    int y = GameCanvas.screenHeight - 3;

    g.setColor(16776960);
    if (GameCanvas.debugMode)
    {
      g.drawImage(this.helpIcon, x, y, 40);
    }
    else
    {
      g.drawImage(this.helpIcon, 1, y, 36);
    }
  }

  /**
   * readEntries returns the entries in the order named, so each index pairs an image with its
   * .sprite frame table. Button and arrow sprites and the icons are built only when missing, while
   * the background sprite is rebuilt on every call.
   */
  public void loadImages()
  {
    byte[][] data = GraphicsUtil.openArchive("/r1", false).readEntries(new String[] { "ui12.png", "ui12.sprite", "ui24.png", "ui24.sprite", "uif10.png", "ui48.png", "ui49.png", "ui50.png", "mainMenuBg.png", "mainMenuBg.sprite" });

    if (buttonSprites == null)
    {
      Image imgSrc = GraphicsUtil.createImage(data[0]);
      Frames frm = new Frames(data[1]);
      buttonSprites = new Sprite(imgSrc, frm);
    }

    if (arrowSprites == null)
    {
      Image imgSrc = GraphicsUtil.createImage(data[2]);
      Frames frm = new Frames(data[3]);
      arrowSprites = new Sprite(imgSrc, frm);
    }

    if (helpIcon == null)
    {
      GraphicsUtil.createImage(data[4]);
      screen.topIcon = GraphicsUtil.createImage(data[5]);
      helpIcon = GraphicsUtil.createImage(data[6]);
    }
    Image imgSrc = GraphicsUtil.createImage(data[8]);
    Frames frm = new Frames(data[9]);
    backgroundSprites = new Sprite(imgSrc, frm);
  }

  /**
   * Clearing helpIcon makes the next loadImages rebuild both helpIcon and screen.topIcon.
   */
  public void releaseImages()
  {
    helpIcon = null;

    screen.topIcon = null;

    screen.background = null;
    screen.scrollSprites = null;
  }

  /**
   * Built once; the page area ends one text line above the bottom to leave room for the soft keys,
   * and setSize gets the full screen size with the WAP 2 flag off.
   */
  private void initWebPage()
  {
    if (webPage == null)
    {
      String url = "http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID;";
      boolean useWap2 = false;

      Rect rect = new Rect();
      rect.x = 0;
      rect.width = GameCanvas.screenWidth;
      rect.y = 0;
      rect.height = (GameCanvas.screenHeight - GraphicsUtil.lineHeight);
      webPage = new PromoScreen(rect, url);
      webPage.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight, useWap2, GameCanvas.swapOffsets);
    }
  }

  /**
   * State 33 relies on webPage having been built by initWebPage when that state was entered.
   */
  private void updateWebPage()
  {
    webPage.update();
  }

  private void drawWebPage(Graphics g)
  {
    webPage.paint(g);
  }

  /**
   * Static key helpers for other classes; each is true when GameCanvas.isPressed reports its key
   * group.
   */
  public static boolean isOkPressed()
  {
    return GameCanvas.isPressed(GameCanvas.fireKeys);
  }

  public static boolean isCancelPressed()
  {
    return GameCanvas.isPressed(GameCanvas.secondaryKeys);
  }

  public static boolean isUpPressed()
  {
    return GameCanvas.isPressed(GameCanvas.upKeys);
  }

  public static boolean isDownPressed()
  {
    return GameCanvas.isPressed(GameCanvas.downKeys);
  }

  public static boolean isFireAnyPressed()
  {
    // The key constants are OR-ed into one mask, so a press of any of them counts.
    return GameCanvas.isPressed(GameCanvas.keyRight | GameCanvas.actionFire | GameCanvas.keyNum5);
  }

  public static boolean isMoveAnyPressed()
  {
    return GameCanvas.isPressed(GameCanvas.keyLeft | GameCanvas.keyFire);
  }
}
