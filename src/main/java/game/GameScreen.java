/*
 * Runs one game scene as a single shared instance: the state byte picks what update and render do,
 * covering loading, play, the banner slide between maps, the continue prompt and the black-bar
 * transitions. Loading goes 5 percent per update, and each step reads the map, sprites, battle,
 * entity lists, effects, messages or the save. During play, updateWorld either steps a queued
 * action script or steps the battle and characters, then the dialog, effects and camera. The data
 * tables are parallel arrays filled by the read methods, most pointing into image and frame arrays
 * by 1-based slots. Progress lives in static fields that saveGame and loadSave move to and from
 * the "save" record.
 */
package game;

import app.Frames;
import app.GameCanvas;
import app.GraphicsUtil;
import app.IndexRange;
import app.Action;
import app.Rect;
import app.Sprite;
import app.TextRenderer;
import app.TileMap;

import game.menu.DialogManager;
import game.menu.SessionHelper;
import game.system.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏主场景，负责地图、战斗及剧情效果的显示与控制
public final class GameScreen {
    
    /** 单例引用 */
    private static GameScreen instance;
    /** 当前状态 */
    private byte state;

    /** 延迟计数器 */
    private int delayCounter;
	/** 滚动背景精灵数组 */
	public Sprite[] scrollSprites;
	/** 滚动精灵X偏移 */  
	private int[] scrollOffsets; 
	/** 背景帧区域与剪裁区域 */
	private Rect frameBox,viewRect;
    
	/** 背景滚动偏移 */
	private int scrollOffset;

	/** 场景运行阶段 */
    private byte phase;
    /** 加载进度百分比 */
    public byte loadPercent;
    /** 背景精灵 */
    public Sprite background;
    /** 地图图片资源名 */
    public String mapImageName;
    /** 地图数据资源名 */
    public String mapSpriteName;
    
    /** 当前地图 */
    public TileMap tileMap;
    /** 地图X坐标 */
    public int mapX;
    /** 地图Y坐标 */
    public int mapY;
    /** 当前事件ID */
    private short eventId;
    /** 上下遮挡条高度 */
    private byte fadeLevel;
    /** 加载完成后的帧计数 */
    private static int readyCount = 0;
    /** 顶部图标 */
    public Image topIcon;
    /** 效果动画列表 */
    public static Vector effects = new Vector();
    /** 特效资源是否已加载 */
    private static boolean effectsLoaded;
    /** 特效图片列表 */
    public static Image[] effectImages = new Image[10];
    /** 特效精灵列表 */
    public static Frames[] effectSprites = new Frames[10];
    /**
     * Effects read with the scene or made by spawnResourceEffect; their images come from
     * itemImages by recordSlots.
     */
    public Vector activeEffects = new Vector();
    /** 道具是否已加载 */
    private boolean itemsLoaded;
    /** 道具图片列表 */
    Image[] itemImages = new Image[10];
    /** 道具精灵列表 */
    Frames[] itemSprites = new Frames[10];
    /**
     * Parallel arrays filled by readGroups and sharing one index; row i of groupItems holds
     * resource ids, and the matching groupWeights row holds their weights for the roll in
     * spawnRandomEffect.
     */
    public int[] groupIds;
    public short[] groupCounts;
    public int[][] groupItems;
    public short[][] groupWeights;
    
    /**
     * Parallel arrays filled by readRecords and sharing one index; recordSlots gives each record's
     * 1-based item image slot, used when effects are bound to images.
     */
    public int[] recordIds;
    public short[] recordTypes;
    public short[] recordSlots;
    public short[] recordSequences;
    public short[] recordStates;
    public int[][] recordData;
    public String[] recordNames;
    public String[] recordTags;
    
    /**
     * Parallel with eventIds and eventParams and filled by readScripts; getEventAction passes the
     * type and params at one index to buildAction.
     */
    private short[] eventTypes;
    
    public int[] eventIds;
    public int[][] eventParams;

    /** 构建的动作是否需要阻塞场景逻辑 */
    public boolean blockingAction;
    /**
     * 脚本id
     */
    public int[] scriptIds;
    /**
     * 脚本事件数
     */
    private int[] scriptLengths;
    /**
     * 脚本事件id列表
     */
    private int[][] scriptEventIds;
    /** 脚本事件连续标志 */
    private boolean[][] scriptChained;
    
    /** 瓦片图片数组 */
    public Image[] tileImages = new Image[10];
    /**
     * Filled at slot id - 1 by loadTileSprites, so an entity with tileIndex 3 draws from
     * tileImages[2] and tileSprites[2].
     */
    public Frames[] tileSprites = new Frames[10];
    /** 待加载瓦片精灵ID列表 */
    private Vector pendingIds = new Vector();
    /** 触发器列表 */
    public Vector triggers = new Vector();
    /** 类型57行为列表 */
    public Vector areas = new Vector();
    /** 类型55行为列表 */
    public Vector objects = new Vector();
    /** 类型12行为列表 */
    public Vector stageItems = new Vector();
    /** 类型14行为列表 */
    public Vector stageConditions = new Vector();
    /** 类型22行为列表 */
    public Vector stageRules = new Vector();
    /** 类型50行为列表 */
    public Vector stageEvents = new Vector();
    /** 类型23行为列表 */
    public Vector stageTriggers = new Vector();
    
    
    /**
     * Copy of pendingIds in the order ids were first seen, passed to loadSprites so each tile id
     * is read once.
     */
    public short[] tileIds;

    /** 角色图片 */
    public Image playerImage;
    /** 角色帧数据 */
    public Frames playerSprite;
    /** 战斗状态 */
    public BattleState battle;
    /** 敌人图片数组 */
    private Image[] unitImages = new Image[10];
    /** 敌人帧数据数组 */
    private Frames[] unitSprites = new Frames[10];
    
    
    /**
     * Set to {8} at load step 40, so the unit image and frames land in unitImages[7] and
     * unitSprites[7], the slot a rule with value 8 points to.
     */
    public short[] spriteIds;

    /** 单位列表 */
    public Vector characters = new Vector();
    
    
    /**
     * Rule tables as parallel arrays. Image and sprite slots are 1-based slots into unitImages and
     * unitSprites.
     */
    public int[] ruleIds;
	public short[] ruleImageSlots;
	/**
	 * readRuleIds fills all three arrays in one pass, so index i of ruleIds, ruleImageSlots and
	 * ruleSpriteSlots describes one rule, and unitRuleIndexes stores that i.
	 */
	public short[] ruleSpriteSlots;
    
    /**
     * Combo tables as parallel arrays sharing one index, filled by readCombos.
     */
    public int[] comboIds;
    public short[] comboIntervals;
    public short[] comboCounts;
    /**
     * Row i has exactly comboCounts[i] entries, because readCombos sizes each row from the count
     * it has just read.
     */
    public short[][] comboUnitTypes;

    /** 敌人类型ID数组 */
    public int[] unitTypeIds;
    /** 敌人规则索引数组 */
    public int[] unitRuleIndexes;
    /** 敌人攻击力 */
    public short[] unitAttacks;
    /** 敌人最大生命 */
    public short[] unitMaxHps;
    /** 敌人名称标签索引 */
    public short[] unitLabels;

    /**
     * Parallel with the other unit arrays.
     */
    public short[] unitDeathTriggers;
    /** 敌人掉落组 */
    public int[] unitDropGroups;
    /** 敌人巡逻范围 */
    public short[] unitPatrolRanges;
    /** 敌人冲刺范围 */
    public short[] unitDashRanges;
    /** 刷怪器ID数组 */
    public int[] factoryIds;
    /** 刷怪器轮换模式 */
    public byte[] factoryCursorModes;
    /** 刷怪器起始槽 */
    public short[] factoryStartSlots;
    /** 刷怪器出怪模式 */
    public byte[] factoryCountModes;
    /** 刷怪器出怪方向 */
    public byte[] factoryDirs;
    /** 刷怪器槽数 */
    public short[] factorySlotCounts;
    /** 刷怪器各槽的组合ID */
    public short[][] factoryComboIds;
    /** 刷怪器每轮之间的停顿 */
    public short[] factoryPauses;
    /** 出怪点数 */
    public short[] factoryPointCounts;
    /** 出怪点X */
    public short[][] factoryPointX;
    /** 出怪点Y */
    public short[][] factoryPointY;
    /** 出怪点方向 */
    public byte[][] factoryPointDirs;

    /**
     * 瓦片尺寸（像素）
     */
    private static short tileSize = 16;

    /** 相机跟随目标 */
    private Actor cameraTarget;
    /** 移动步长 */
    private static int moveStep;
    /** 当前滑动X位置 */
    public static int slideX;
    /** 滑动起始X位置 */
    public static int slideSource;
    /** 滑动目标X位置 */
    private static int slideTarget;
    /** 滑动方向标志 */
    private static boolean slideForward;
    /** 滑动完成标志 */
    private static boolean slideDone = true;

    /** 消息文件路径 */
    private String scriptPath;



    /** 调试模式开关 */
    public static boolean debugMode = false;


    






	/** 游戏信息标签数组（名称/版本/版权等） */
	public static String[] infoLabels = 
    { 
    	"\\y5游戏名称", 
    	"\\y1幻仙奇谭", 
    	"\\y5版本号", 
    	"\\y11.0.0", 
    	"", 
    	"\\y5版权说明", 
    	"\\y1示例工作室为幻仙奇谭游戏的软件著作权人。示例工作室授权样例运营方在中国大陆从事本游戏的商业运营。样例运营方同时负责处理本游戏运营的相关客户服务及技术支持。", 
    	"", 
    	"\\y5客服联系人:", 
    	"\\y1王小明", 
    	"\\y5客服电话", 
    	"\\y14000000000", 
    	"\\y5email:", 
    	"\\y1support@service.example"
	};
	
    /** 游戏帮助文本数组（描述/操作/声音等分类） */
	public static String[][] helpTexts = { 
    /*0*/ { "\\y5【游戏描述】", "\\y1本作以一段曲折的故事作为游戏的骨干，将特别的世界展现在玩家面前。通过独特的叙事形式，让游戏更加引人入胜。游戏精美的画面和独特的人物设定，画面风格明亮欢快，操作简洁流畅，特效华丽炫目，场景人物协调美观！力道强劲，效果震撼的大招，更能让玩家感到痛快淋漓！" },
    /*1*/ { "\\y5【使用规则】", "\\y1使用\\y6数字键盘\\y1或\\y6导航键盘\\y1进行游戏操作，根据对话中出现的\\y6按键提示\\y1进行游戏。" },
    /*2*/ { "\\y5【声音说明】", "本游戏无声音" },
    /*3*/ { "\\y5【菜单操作】", "\\y62键或方向键上：\\y1向上移动选项", "\\y68键或方向键下：\\y1向下移动选项", "\\y64键或方向键左：\\y1向左移动选项", "\\y66键或方向键右：\\y1向右移动选项", "\\y65键或确认键：\\y1确定当前选项", "\\y6左软键：\\y1确定", "\\y6右软键：\\y1返回" },
    /*4*/ { "\\y5【基本操作】", "\\y64键或方向键左：\\y1左移动", "\\y66键或方向键右：\\y1右移动", "\\y65键或确认键：\\y1攻击", "\\y68键或方向键下：\\y1防御" },
    /*5*/ { "\\y5【其它操作】", "\\y60：\\y1必杀技", "\\y6左软键：\\y1菜单" } };


    public static final byte[][] pairTable =
    { 	{ 1, 1 }, 
    	{ 1, 2 }, 
    	{ 1, 3 }, 
    	{	1, 4 }, 
    	{ 1, 5 }, 
    	{ 1, 6 }, 
    	{ 4, 1 }, 
    	{ 4, 2 }, 
    	{ 4, 3 } 
    };

    /** 场景名称数组 */
	public static final String[][] areaNames = { 
    	{ "圣殿祸起", "殿外通道", "神界广场" } 
	};

	/** 设置菜单标签数组（音量/震动） */
	public static final String[] settingLabels = 
    { 		"音量设置", "震动开关" 
	};

    /** 文本换行渲染器 */
    public static TextRenderer textRenderer;
    /** 文本分行缓冲 */
    public static Vector[] wrappedLines;

    /**
     * Cycles 0 to 9 on the loading screen; the prompt is skipped only on the frame where it is 0,
     * so it blinks off one frame in ten.
     */
    private byte blinkCounter;
    /**
     * Built by runScript, stepped by runActions and cleared by startGame; null means no script is
     * running.
     */
    private Action actionQueue;
    /** Logo数量 */
    private byte logoCount;
    /** Logo显示时长数组（毫秒） */
    private short[] logoDurations;
    /** Logo背景色数组 */
    private int[] logoBackColors;
    /** Logo显示开始时间（毫秒） */
    private long logoStartTime;
    /** 当前Logo显示时长 */
    private short logoDuration;
    /** Logo显示中标志 */
    private boolean logoShowing;
    /** 当前Logo图片 */
    private Image logoImage;
    /** 当前Logo索引 */
    private byte logoIndex;
    /** Logo播放完成标志 */
    private boolean logoDone;

    /**
     * True while renderTransition draws the bars; updateTransition returns it, and states 16 and
     * 17 move on once it turns false.
     */
    private boolean transitionActive;
    
	/**
	 * Width of each black bar in pixels: type 1 shrinks it from barWidth toward 0, and type 2
	 * grows it from 0 to barWidth.
	 */
	private short transitionOffset;
    /** 转场步长 */
	private short transitionSpeed = 1;
    /** 转场条带宽度 */
	private short barWidth = 16;
    /** 转场条带位置数组 */
	private short[] barX; 

    /** 边框闪光效果开关 */
	private boolean borderActive;
	
	public static final int[] panelColors = 
	{ 
    	15303938, 16445382, 16445382, 16765201 
	};

	/**
	 * Passed as the colour rows of the HP bar in renderTopBar; drawHorizontalBar draws one row per
	 * colour, so that bar is four pixels tall.
	 */
	public static final int[] barColors = 
	{ 
    	12849952, 15679564, 15405602, 8652560 
	};


	/**
	 * 1 for the shrinking bars set by state 16, and 2 for the growing bars set by state 17; other
	 * values leave updateTransition without any change.
	 */
	private byte transitionType;
	/** 边框渐变色 */
	private static final int[] borderColors =
    { 
    	3604480, 4851977, 258217751, 8660518, 10958903, 13322826, 15423833 
	};
	/** 边框效果帧计数 */
	private int borderFrame;

    /** 消息文本表 */
	private Hashtable messageTable = new Hashtable();
    /** 消息分页 */
    private Vector[][][] pages;
    /** 当前消息段索引 */
    private int pageGroup;
    /** 当前页索引 */
    private int pageIndex;
    /** 弹窗状态 */
    private byte popupState;
    /** 弹窗区域 */
    private Rect popupRect;
    /** 弹窗文本边距与尺寸 */
    private int[] popupSizes;

	/** 存档数据 */
	public static int savedHp;
	/**
	 * Written and read together with savedHp by saveGame and loadSave; loadSave leaves it
	 * untouched when no save record exists.
	 */
	public static int savedCharge;
	/**
	 * lastMapX and lastMapY are set by startGame and setArea and default to 1; saveGame writes
	 * them as shorts, so only their low 16 bits survive.
	 */
	public static int lastMapX = 1;
	public static int lastMapY = 1;
	/**
	 * Defaults to 60 when no save exists; it is saved as a single byte.
	 */
	public static byte savedDifficulty;
	/**
	 * Gates playSound; loadSave turns it on when no save exists.
	 */
	public static boolean soundOn;
	/** 存档中的重载标志 */
	public static boolean needReload;

	/** 上次事件ID */
	public static int lastEventId = -1;
	/** 事件计数器 */
	public static int eventCounter; 
	
    /**
     * 获取单例实例
     */
    public static GameScreen getInstance() {
        // Created on the first call only, so the constructor's bar layout uses the value
        // GameCanvas.screenWidth has at that moment.
        if (instance == null) {
            instance = new GameScreen();
        }
        return instance;
    }

	/**
	 * 私有构造函数
	 */
	private GameScreen() {
        // barWidth already holds 16 here because field initializers run before the constructor
        // body.
        initTransitionBars();
	}

    /**
     * 设置状态
     * @param newState 新状态常量
     */
    public void setState(byte newState) {
        // Setup runs before state is stored; for example, state 5 starts the banner sliding from
        // 100 pixels right of the screen to its centre and then holds it for the delay counted
        // below.
        switch (newState) {
        	case 1: 
                loadPercent = 0;
                break;
            case 16:
            	startTransition((byte) 1);
                break;
            case 17:
            	startTransition((byte) 2);
                break;
            case 5:
            	startSlide(GameCanvas.screenWidth + 100, 0, GameCanvas.halfWidth, 0);
            	delayCounter = 10;
                break;
        	case 20:
        		loadPercent = 0;
        		break;
        }
        // The new value is stored after the setup, so the setup code still sees the old state.
        state = newState;
    }

    /**
     * 更新游戏逻辑
     */
    public void update() {
        // While the main canvas menu is open, only menu keys are handled and the scene does not
        // advance.
        if (MainGameCanvas.getInstance().menuOpen) {
        	MainGameCanvas.getInstance().handleMenuKeys();
            return;
        }
        // Flow: 1 or 20 loads, then startGame goes to 16 (bars shrink) and then 2 (play); a
        // finished battle goes to 6; a map change goes 5 (banner in), 70 (banner out), 17 (bars
        // grow) and then advanceStage.
        switch (state) {
            case 1:
            	advanceLoad(false);
                break;
            case 2:
                updateBattle();
                break;
            case 5:
        		// Once the slide has arrived, delayCounter counts down from 10 and the slide-out
        		// starts when it drops below 0, so the banner rests for 11 updates.
        		if(updateSlide()) {
        			delayCounter--;
        			if(delayCounter < 0) {
        				startSlide(GameCanvas.halfWidth, 0, -100, 0);
        				setState((byte) 70);
        			}
        		}
        		break; 
        	case 6:
        		handleContinuePromptKeys();
        		break;
            case 16:
            	if(!updateTransition()) {
            		setState((byte) 2);
            	}
            	break;
            case 17: 
            	if(!updateTransition()) {
            		// advanceStage reads the entry stored by triggerEvent and starts loading the
            		// target map.
            		advanceStage();
            	}
            	break;
        	case 20:
        		advanceLoad(true);
        		break;
            case 21:
            	updateBattle();
            	break;
            case 70: 
            	if(updateSlide()) {
        			setState((byte) 17);
        		}
            	break;
        }
    }

    /**
     * 渲染游戏画面
     * @param graphics 图形对象
     */
    public void render(Graphics graphics) {
        // With the menu open and GameCanvas.resumeOnShow false, the scene is not drawn at all;
        // only the menu below can draw.
        boolean activeMenu = true;
        if (MainGameCanvas.getInstance().menuOpen && !GameCanvas.resumeOnShow) {
            activeMenu = false;
        }
        if (activeMenu) {
            switch (state) {
                case 1:
                	renderLoadScreen(graphics);
                    break;
                case 2:
                	renderScene(graphics);
                    break;
                case 5:
                case 70: 
                	renderClearedMessage(graphics, slideX);
                    break;
                case 6:
                	GraphicsUtil.drawPanelBackground(graphics);
                	graphics.setColor(0xE21E1E);
                    graphics.drawString("是否继续游戏？", GameCanvas.halfWidth, GameCanvas.halfHeight + 10, Graphics.HCENTER | Graphics.BOTTOM);
                	MainGameCanvas.getInstance().drawSoftKey(graphics, (byte) 1, (byte) 1);
                    MainGameCanvas.getInstance().drawSoftKey(graphics, (byte) 2, (byte) 2);
                    break;
				case 16:
				case 17:
                	renderScene(graphics);
                	renderTransition(graphics);
					break;
				case 20:
					renderLoadScreen(graphics);
					break;
                case 21:
                	renderBattle(graphics);
                	break;
            }
        }

        // The menu is drawn over the scene only while the main canvas is in state 8.
        if (MainGameCanvas.getInstance().menuOpen && MainGameCanvas.getInstance().getState() == 8) {
        	MainGameCanvas.getInstance().drawMenu(graphics);
        }
    }

    /** 渲染战斗场景 */
    private void renderBattle(Graphics g) { 
    	// Drawn back to front: panel, characters, effects bound to item images, battle, floating
    	// effects, then the top bar.
    	GraphicsUtil.drawPanelBackground(g);
    	Actor.renderAll(g, characters);
    	Actor.renderAll(g, activeEffects);
    	battle.paint(g);
    	Actor.renderAll(g, effects);
    	renderTopBar(g);
    }

    /**
     * 进入指定区域
     * @param x X坐标
     * @param y Y坐标
     */
    public void enterArea(int x, int y) {
        // Re-entering the current map keeps loaded images and uses the fast load (state 20); any
        // other map clears everything and loads fully. The byte casts wrap coordinates, so 200
        // becomes -56.
        if (mapX == x && mapY == y) {
            clearSceneKeep();
            setState((byte) 20);
        } else {
            clearScene(true);
            mapX = (byte) x;
            mapY = (byte) y;
            setState((byte) 1);
        }
    }

    /**
     * 更新战斗逻辑
     */
    private void updateBattle() {
        // Each update also checks battle.finished and switches to the continue prompt (state 6)
        // once it is set.
        updateWorld();
        if (isBattleReady()) {
            handleBattleInput();
        }
        if (battle.finished) {
            setState((byte) 6);
        }
    }

    /** 处理战斗按键 */
    private void handleBattleInput() {
        // The key that opens the menu swaps sides: keyLeft normally, and keyRight when debugMode
        // or swapOffsets is set.
        if (battle.canAct()) {
            if (GameCanvas.isPressed(GameCanvas.keyLeft)) {
                if (!GameCanvas.debugMode && !GameCanvas.swapOffsets) {
                	MainGameCanvas.getInstance().openMenu();
                }
            } else if (GameCanvas.isPressed(GameCanvas.keyRight) && 
            		(GameCanvas.debugMode || GameCanvas.swapOffsets)) {
            	MainGameCanvas.getInstance().openMenu();
            }
        }
    }

    /** 更新游戏世界 */
    private void updateWorld() {
        // Phase 1 is free play and pauses while a popup is open; in any other phase the action
        // queue runs, and it returns to phase 1 when runActions reports the script done.
        if (phase == 1) {
            if (!isPopupOpen()) {
            	battle.update();
            	Actor.updateAll(characters);
            }
        } else if (runActions()) {
            phase = 1;
        }

        // These three lists update in every phase, including during scripts and popups.
        Actor.updateAll(stageItems);
        Actor.updateAll(stageEvents);
        Actor.updateAll(stageConditions);

        // A positive eventId means triggerEvent has queued a map change, so dialog, effects and
        // camera stop until startGame clears it.
        if (eventId > 0) {
            return;
        }

        updateDialog();
        Actor.updateAll(activeEffects);
        Actor.updateAll(effects);
        // Both camera coordinates are set before clampView is called, so it sees the final pair.
        updateCameraX();
        int cameraY = computeCameraY();
        tileMap.viewY = cameraY;
        tileMap.clampView();
        // Called after every list has been updated this frame.
        Actor.flushRemoved();
    }

    /** 渲染游戏场景 */
    public void renderScene(Graphics g) {
        // The map view clip keeps the layers and actors inside the map's screen area; it is
        // restored before the top bar, fade bars and dialog draw over the full screen.
        GraphicsUtil.saveClip(g);
        GraphicsUtil.clipTo(g, tileMap.getScreenView());

        renderLayers(g);
        tileMap.paint(g);
        Actor.renderAll(g, stageItems);
        Actor.renderAll(g, stageConditions);
        Actor.renderAll(g, stageEvents);
        Actor.renderAll(g, characters);
        Actor.renderAll(g, activeEffects);
        battle.paint(g);
        Actor.renderAll(g, effects);

        GraphicsUtil.restoreClip(g);
        renderTopBar(g);
        renderFadeBars(g);
        renderDialog(g);

        if (isBattleReady()) {
        	MainGameCanvas.getInstance().drawHelpIcon(g);
        }
        renderBorderFrame(g);
    }

    /** 初始化滚动背景 */
    private void initScrollSprites(Sprite s) {
        frameBox = s.getCurrentBox();
        // Enough copies to cover the screen and a full frame of shift: with screen width 240 and
        // frame width 100, 240 / 100 + 2 = 4 copies spanning 400 pixels.
        int count = GameCanvas.screenWidth / frameBox.width + 2;
        scrollSprites = new Sprite[count];
        scrollOffsets = new int[count];

        int offset = 0;
        for (int i = 0; i < scrollSprites.length; i++) {
        	// Every copy uses the image and frame data of s; only the x offsets differ.
        	scrollSprites[i] = new Sprite(s.image, s.data);
        	scrollOffsets[i] = offset;
            offset += frameBox.width;
        }
        scrollOffset = 0;
        viewRect = new Rect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * 渲染滚动背景层
     */
    private void renderLayers(Graphics graphics) {
        GraphicsUtil.saveClip(graphics);
        GraphicsUtil.clipTo(graphics, viewRect);
        // The background moves at a quarter of the map scroll and wraps every frame width: with
        // viewX 500 and width 100, 125 % 100 = 25, so all copies shift 25 pixels left.
        scrollOffset = (tileMap.viewX / 4) % frameBox.width;
        for (int i = 0; i < scrollSprites.length; i++) {
        	scrollSprites[i].paint(graphics, 
        			scrollOffsets[i] - scrollOffset, 
        			GameCanvas.screenHeight - tileSize - (18 - 2));
        }
        GraphicsUtil.restoreClip(graphics);
    }

    /** 检查战斗是否就绪 */
    private boolean isBattleReady() {
        // True only in state 2 with no menu, no popup and a phase other than 2, so input and the
        // help icon wait while a blocking script runs.
        if (MainGameCanvas.getInstance().menuOpen) {
            return false;
        }
        if (isPopupOpen()) {
            return false;
        }
        if (state == 2 && phase != 2) {
            return true;
        }
        return false;
    }

    /** 处理继续游戏提示按键 */
    private void handleContinuePromptKeys() {
        // Fire reloads the save and re-enters the same map; the secondary keys leave for the main
        // menu.
        if (GameCanvas.isPressed(GameCanvas.fireKeys)) {
        	restartStage();
        } else if (GameCanvas.isPressed(GameCanvas.secondaryKeys)) {
        	quitToMainMenu();
        }
    }

    /**
     * 推进加载进度
     * @param fast 快速加载模式（跳过部分资源）
     */
    private void advanceLoad(boolean fast) {
        // Each call does the step for the current percent and then adds 5, so a load takes 20
        // calls; percents without a case do nothing. Fast mode (state 20) skips every step from 25
        // to 60 and relies on images kept from before.
        if (loadPercent != 100) {
            if (loadPercent <= 20) {
                switch (loadPercent) {
                    case 10:
                        // mapFileName always returns a string, such as m3_2.gdf for map (3, 2), so
                        // the resource request is always made.
                        String mapFile = mapFileName(mapX, mapY);
                        if(mapFile != null) {
                        	MainGameCanvas.getInstance().loadResource("/r5", mapFile, (byte) 23);
                        }
                        break;
                    case 20:
                    	loadMapData();
                        break;
                    default:
                        break;
                }
            } else if (loadPercent <= 60 && !fast) {
                switch (loadPercent) {
                    case 30:
                    	loadPlayerImage();
                        break;
                    case 35:
                    	loadBackground();
                        break;
                    case 40:
                    	// Only unit sprite set 8 is loaded for any map.
                    	spriteIds = new short[] {8};
                    	loadSprites("/r7", "emy", spriteIds, unitImages, unitSprites);
                    	break;
                    case 45:
                    	loadTileSprites();
                    	break;
                    case 60:
                        loadEffectGraphics();
                        break;
                    default:
                        break;
                }
            } else {
                switch (loadPercent) {
                    case 65:
                    	// battle.load uses the player image from step 30, so the steps must keep
                    	// this order.
                    	battle.load(playerImage, playerSprite);
                        break;
                    case 75:
                    	// Rebinds units already placed by readSceneData to the unit images loaded
                    	// at step 40 or kept from an earlier load.
                    	refreshBattleUnits();
                    	break;
                    case 80:
                    	// Binds each entity to the tile sprites from step 45 and calls enter on
                    	// it, including entities without a sprite.
                    	updateEntityList(stageItems);
                        updateEntityList(stageConditions);
                        updateEntityList(stageRules);
                        updateEntityList(stageEvents);
                        updateEntityList(stageTriggers);
                        break;
                    case 90:
                        int effCount = activeEffects.size();
                        for (int i = 0; i < effCount; i++) {
                            Effect eff = (Effect) activeEffects.elementAt(i);
                            // recordSlots holds 1-based slots into itemImages. Slot 0 gives -1,
                            // leaving the effect without an image, but begin still runs.
                            int ridx = recordSlots[eff.resourceIndex] - 1;
                            if (ridx >= 0) {
                                eff.load(itemImages[ridx], itemSprites[ridx]);
                            }
                            eff.begin();
                        }
                        break;
                    case 95:
                        // Message file format: a short entry count, then per entry a short key, a
                        // short string count and that many UTF strings, stored in messageTable
                        // under the key.
                        if (scriptPath != null) {
                            try {
                                byte[] buf = GraphicsUtil.openArchive("/r5", false).readEntry(scriptPath);
                                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
                                short numEntries = dis.readShort();
                                for (int i = 0; i < numEntries; i++) {
                                    short key = dis.readShort();
                                    short numStrings = dis.readShort();
                                    String[] strArray = new String[numStrings];
                                    for (int j = 0; j < numStrings; j++) {
                                        strArray[j] = dis.readUTF();
                                    }
                                    Integer intKey = new Integer(key);
                                    messageTable.put(intKey, strArray);
                                }
                                dis.close();
                                buf = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Statics are refreshed from the save as the last step before 100.
                        loadSave();
                        break;
                    default:
                        break;
                }
            }
            // 95 + 5 gives exactly 100, the value that ends loading; every case is a multiple of
            // 5, so each one is reached.
            loadPercent += 5;
        } else if (!fast) {
            // A full load waits for any key, while a fast load starts at once.
            if (GameCanvas.anyPressed()) {
            	readyCount = 0;
                startGame();
            }
        } else {
        	readyCount = 0;
            startGame();
        }
    }

    /**
     * 加载滚动背景图像
     */
    private void loadBackground() {
        // The background is read once and kept, because resetResources never clears it.
        if (background == null) {
            byte[][] bgData = GraphicsUtil.openArchive("/r2", false).readEntries(
                    new String[]{"bg.png", "bg.sprite"});
            background = new Sprite(GraphicsUtil.createImage(bgData[0]), new Frames(bgData[1]));
            initScrollSprites(background);
        }
    }

    /** 渲染加载界面 */
    private void renderLoadScreen(Graphics graphics) {
    	GraphicsUtil.fillBackground(graphics, 0x170A0A);
        // The key prompt replaces the progress bar only after three renders at 100 percent,
        // counted by readyCount below.
        if (loadPercent >= 100 && readyCount == 3) {
        	blinkCounter = (byte) (blinkCounter + 1);
            if (blinkCounter >= 10) {
            	blinkCounter = 0;
            }
            if (blinkCounter > 0) {
            	graphics.setColor(0xFFFFFF);
            	graphics.drawString("按任意键继续", GameCanvas.halfWidth, GameCanvas.halfHeight + GraphicsUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
        	graphics.setColor(0xFFFFFF);
        	graphics.drawString("载入中", GameCanvas.halfWidth, GameCanvas.halfHeight + GraphicsUtil.lineHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
        	graphics.drawString(loadPercent+"%", GameCanvas.halfWidth, GameCanvas.halfHeight + GraphicsUtil.lineHeight, Graphics.HCENTER | Graphics.TOP);
            drawProgressBar(graphics, loadPercent);
            if (loadPercent == 100) {
            	readyCount++;
            }
        }
    }

    /** 渲染启动加载界面（主画布状态4） */
    public void drawLoading(Graphics graphics, byte step) {
    	// step is drawn as a percent on the same bar as the scene loader.
    	GraphicsUtil.fillBackground(graphics, 0x170A0A);
    	graphics.setColor(0xFFFFFF);
    	graphics.drawString("载入中", GameCanvas.halfWidth, GameCanvas.halfHeight + GraphicsUtil.lineHeight - 3, Graphics.HCENTER | Graphics.BOTTOM);
        drawProgressBar(graphics, step);
    }

    /**
     * 从数据流初始化场景
     * @param dis 数据输入流
     */
    public void readSceneData(DataInputStream dis) throws Exception {
        // Stream layout: image name, sprite name, three optional strings each behind a short flag
        // (greater than 0 means present), the battle state, a short and a boolean that are read
        // past, the units and the effects.
        mapImageName = dis.readUTF();
        mapSpriteName = dis.readUTF();
        scriptPath = dis.readShort() > 0 ? dis.readUTF() : null;
        popupState = 0;
        String r1 = dis.readShort() > 0 ? dis.readUTF() : null;
        if(r1 != null) {
        	MainGameCanvas.getInstance().loadResource("/r5", r1, (byte) 24);
        }
        String r2 = dis.readShort() > 0 ? dis.readUTF() : null;
        if(r2 != null) {
        	MainGameCanvas.getInstance().loadResource("/r5", r2, (byte) 25);
        }
        
        battle = new BattleState();
        battle.readState(dis);
        // These two values are read only to keep the stream position aligned.
        dis.readShort();
        dis.readBoolean();
        short unitCount = dis.readShort();
        for (int i = 0; i < unitCount; i++) {
            Unit unit = new Unit();
            unit.readState(dis);
            // The lookup uses unitTypeIds, so readUnitTypes must run before this; an unknown type
            // gives -1.
            unit.unitIndex = indexOf(unit.typeId, unitTypeIds);
        	characters.addElement(unit);
        }
        short effectCount = dis.readShort();
        for (int i = 0; i < effectCount; i++) {
            Effect eff = Effect.create();
            eff.readState(dis);
            activeEffects.addElement(eff);
        }
    }

    /**
     * 清除场景并重置地图坐标
     */
    public void clearScene(boolean clear) {
		// The coordinates go to (0, 0), a pair that setArea ignores, so nothing is saved until a
		// real map is set.
		resetResources(clear);
		mapX = 0;
        mapY = 0;
        System.gc();
    }

    /**
     * 清除场景（保留引用）
     */
    private void clearSceneKeep() {
        resetResources(false);
    }

    /** 加载地图数据 */
    private void loadMapData() {
        // A new TileMap is made for every load and shared with all actors through the static
        // Actor.tileMap.
        tileMap = new TileMap(tileSize, tileSize);
        tileMap.setScreenRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Actor.tileMap = tileMap;
        
        byte[][] mapRes = GraphicsUtil.openArchive("/r5", false).readEntries(new String[]{ mapImageName, mapSpriteName });
        Image mapImg = GraphicsUtil.createImage(mapRes[0]);
        // Only the first layer of the loaded map data is given to the tile map.
        short[][][] mapData = TileMap.loadMap(mapRes[1]);
        tileMap.setMap(mapImg, mapData[0]);
    }

    /** 开始游戏 */
    private void startGame() {
        // Order matters: the camera needs the prepared battle and the tile map from step 20, and
        // lastMapX and lastMapY must hold the current map before reloadMap saves.
        GameCanvas.resetKeys();
        resetFade();
        actionQueue = null;
        eventId = 0; 
        phase = 1;
        battle.prepare();
        setCameraTarget(battle);
        lastMapY = mapY;
        lastMapX = mapX;
        // The world is stepped once before the bars open; state still holds the loading value, so
        // isBattleReady is false, and any state set here is replaced by 16 on the next line.
        updateBattle();
        setState((byte) 16);
        // Saves the current map through setArea, with needReload set to true.
        reloadMap();
    }

    /**
     * 游戏是否进行中
     */
    public boolean isPlaying() {
        return state == 2;
    }

    /**
     * The id is passed on to GameMidlet.vibrate, and only while soundOn is true.
     */
    public static void playSound(int soundId) {
        if (soundOn) {
            GameMidlet.getInstance().vibrate(soundId);
        }
    }

	/** 触发事件 */
    public boolean triggerEvent(short eventId) {
    	// A type 14 entry from stageConditions: targetMapX and targetMapY are the target map, and targetNode
    	// is passed on. On the same map the player is placed at that node. Otherwise the id is
    	// kept for advanceStage and the map is left through the banner (state 5). Always returns
    	// true.
    	Behavior entry = findEntry(14, eventId);
        byte targetX = entry.targetMapX;
        byte targetY = entry.targetMapY;
    	if(mapX == targetX && mapY == targetY) {
    		battle.placeAtNode(entry.targetNode);
    	} else {
    		this.eventId = eventId;
    		enterMap(targetX, targetY);
    	}
    	return true;
    }

    /**
     * setArea saves the target map as the last map before the banner plays.
     */
    private void enterMap(int jumpX, int jumpY) {
    	setArea(jumpX, jumpY);
    	setState((byte) 5);
    }

    /** 重新加载地图 */
    public void reloadMap() {
        setArea(mapX, mapY);
    }

    /**
     * Closes the game menu path on the main canvas (state 8) and resumes play.
     */
    public void resumeGame() {
    	MainGameCanvas.getInstance().openedFromGame = false;
        MainGameCanvas.getInstance().setState((byte) 8);
        setState((byte) 2);
    }

    /** 退出当前场景 */
    public void quitToMainMenu() {
    	// Does a full clear and resets the menu flags before the main canvas goes to state 4, the
    	// same state the logo sequence ends in.
    	MainGameCanvas.getInstance().openedFromGame = false;
    	clearScene(true);
        MainGameCanvas.getInstance().confirmMenu = false;
        MainGameCanvas.getInstance().ready = false;
        MainGameCanvas.getInstance().menuOpen = false;
        MainGameCanvas.getInstance().setState((byte) 4);
    }

	/** 跳转关卡 */
    public void jumpToArea(int targetX, int targetY) {
        // Starts from the saved statics with no pending node (lastEventId -1) and then enters the
        // map.
        MainGameCanvas.getInstance().resetToMain();
        loadSave();
        lastEventId = -1;
        enterArea(targetX, targetY);
    }
    
    /**
     * The save is reloaded first, so the statics match what setArea wrote for this map. In game
     * modes 3 and 4 with an unsaved dialog, the main canvas moves to state 100 and audio is not
     * stopped.
     */
    public void advanceStage() {
    	// Reads the same type 14 entry that triggerEvent stored. Its targetNode becomes lastEventId.
    	Behavior event = findEntry(14, eventId);
        int nextMapX  = event.targetMapX;
        int nextMapY = event.targetMapY;
        short nodeId = event.targetNode;
        loadSave();
        lastEventId = nodeId;
        enterArea(nextMapX, nextMapY);
        switch(MainGameCanvas.gameMode) {
	        case 3:
	        case 4:
	        	if(!DialogManager.getInstance().getDialog().isSaved()) {
	        		MainGameCanvas.getInstance().setState((byte) 100);
	        		return;
	        	}
	        	break;
	    }
        stopAudio();
    }

    /**
     * Stops whatever SessionHelper.sessionState names and then clears it to 0.
     */
    public void stopAudio() {
        SoundManager.getInstance().stop(SessionHelper.sessionState);
		SessionHelper.sessionState = 0;
    }

    /** 恢复声音（本游戏无声音，stopAudio 停下的也无可恢复） */
    public void resumeAudio() {
    }

	/** 重新开始关卡 */
    public void restartScene() {
        // Same as restartStage but also puts the main canvas in state 8 first.
        MainGameCanvas.getInstance().setState((byte) 8);
        loadSave();
        enterArea(mapX, mapY);
    }

	public void restartStage() {
        loadSave();
        enterArea(mapX, mapY);
	}

	/** 设置关卡参数并保存 */
    public void setArea(int x, int y) {
    	// Ignores (0, 0), the pair clearScene leaves. It saves twice: once with the old map, then
    	// again after lastMapX, lastMapY and needReload are set; the second write replaces the
    	// first.
    	if ((x == 0) && (y == 0)) return;
        battle.restoreSettings();
        saveGame();
        lastMapY = y;
        lastMapX = x;
        needReload = true;
        saveGame();
    }

    public void applyAction(Action act) {
        // Runs once when an action starts: 4 opens a message popup, 7 applies a flag and 10 runs a
        // trigger; other types need no start work.
        switch (act.type) {
            case 4:
            	loadMessage(act.args[0]);
                break;
            case 7:
            	applyFlagAction(act);
                break;
            case 10:
            	runTrigger(act.args[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Called on every update after an action has started, until it returns true; types without a
     * case finish on their first call.
     */
    public boolean executeAction(Action action) {
        boolean completed = false;
        switch (action.type) {
            case 1:
            	completed = applyIncrease(action);
                break;
            case 2:
            	completed  = applyDecrease(action);
                break;
            case 4:
            	completed  = updateMessageAction(action);
                break;
            default:
            	completed = true;
                break;
        }
        return completed;
    }

    /**
     * args[0] is the target level and args[1] the step added per update.
     */
    public Action newIncreaseAction(int target, int speed) {
        Action action = new Action();
        action.type = 1;
        action.args = new int[2];
        action.args[0] = target;
        action.args[1] = speed;
        return action;
    }

    private boolean applyIncrease(Action action) {
        int target = action.args[0];
        int speed = action.args[1];
        // Grows by speed each update and stops at the target: with target 16 and speed 4 it goes
        // 4, 8, 12, 16 and reports done on the fourth call.
        fadeLevel += speed;
        if (fadeLevel >= target) {
        	fadeLevel = (byte) target;
            return true;
        }
        return false;
    }

    public Action newDecreaseAction(int target, int speed) {
        Action action = new Action();
        action.type = 2;
        action.args = new int[2];
        action.args[0] = target;
        action.args[1] = speed;
        return action;
    }

    private boolean applyDecrease(Action action) {
        int target = action.args[0];
        int speed = action.args[1];
        // Shrinks by speed each update and stops at the target: from 16 with speed 4 it reaches 0
        // on the fourth call.
        fadeLevel -= speed;
        if (fadeLevel <= target) {
        	fadeLevel = (byte) target;
            return true;
        }
        return false;
    }

    private void resetFade() {
        fadeLevel = 0;
    }

	/** 渲染上下遮挡条 */
    private void renderFadeBars(Graphics g) {
        // The top bar covers the rows above the map plus fadeLevel, and the bottom bar covers the
        // rows from fadeLevel above the map's bottom to the screen bottom; with screenY 0, view
        // height 320 and level 16, rows 0 to 16 and 304 to 320 are black.
        if (fadeLevel > 0) {
            int viewY = tileMap.screenY;
            int viewH = viewY + tileMap.viewHeight;
            g.setColor(0x000000);
            g.fillRect(0, 0, GameCanvas.screenWidth, fadeLevel + viewY);
            g.fillRect(0, viewH - fadeLevel, GameCanvas.screenWidth, fadeLevel + GameCanvas.screenHeight - viewH);
        }
    }

    public Action newFlagAction(short flag) {
        Action action = new Action();
        action.type = 7;
        action.args = new int[1];
        action.args[0] = flag;
        return action;
    }

    private void applyFlagAction(Action action) {
        short flag = (short) action.args[0];
        // Only flag 1 does anything: it moves the main canvas to state 20.
        if (flag == 1) {
        	MainGameCanvas.getInstance().setState((byte) 20);
        }
    }

	/** 渲染顶部状态栏 */
    public void renderTopBar(Graphics g) {
        int barX = 10;
        int barY = 5;
        // The HP bar is 60 pixels wide at (10, 13), filled to 60 * hp / maxHp; hp 50 of 100 fills
        // 30 pixels.
        drawHorizontalBar(g, barX, barY + 8, 60, battle.hp, battle.maxHp, barColors, 0x808080, 0xFFFFFF, false);
        g.drawImage(topIcon, GameCanvas.screenWidth - 3, barY, Graphics.TOP | Graphics.RIGHT);
        int skill = battle.charge;
        if (skill > 0) {
        	g.setColor(0x000000);
            // Black rows cover the icon from its bottom in proportion to charge: with a 24-pixel
            // icon and charge 5 of 10, the bottom 12 rows are covered.
            int fillH = (topIcon.getHeight() * skill) / battle.maxCharge;
            g.fillRect(GameCanvas.screenWidth - 3 - topIcon.getWidth(), 
            		barY + topIcon.getHeight() - fillH, topIcon.getWidth(), fillH);
        }
    }

    /**
     * effects is static but is still emptied by resetResources with the other lists.
     */
    public static Effect spawnEffect(byte type, byte variant, int x, int y) {
        Effect eff = Effect.spawn(type, variant, x, y);
        effects.addElement(eff);
        return eff;
    }
    
    public void addEffect(int value, int x, int y, int color) {
    	Effect eff = Effect.createValue(value, x, y, color);
        effects.addElement(eff);
    }

    /**
     * 创建文本效果并添加到特效列表
     */
    public void addTextEffect(String text, int x, int y, int color) {
        Effect eff = Effect.createText(text, x, y, color);
        effects.addElement(eff);
    }

    /** 必杀技：击中画面内所有敌人 */
    public void fireSkill() {
        Actor.hitsRect(battle, tileMap.getView(), BattleState.ultimatePower, true);
    }

    /** 加载剧情资源 */
    public static void loadEffectGraphics() {
        // Loads e1 to e3 into slots 0 to 2; a full resetResources clears them and the flag, so the
        // next full load reads them again.
        if (effectsLoaded) {
            return;
        }
        loadSprites("/r10", "e", new short[]{1, 2, 3}, effectImages, effectSprites);
        effectsLoaded = true;
    }

	/** 加载角色资源 */
    public void loadItemGraphics() {
        // Loads p1 to p3 into slots 0 to 2; resetResources does not touch itemsLoaded or
        // itemImages, so these stay loaded across scenes.
        if (itemsLoaded) {
            return;
        }
        loadSprites("/r10", "p", new short[]{1, 2, 3}, itemImages, itemSprites);
        itemsLoaded = true;
    }

	public Effect spawnResourceEffect(int resId, int x, int y, byte facing, boolean timed) {
	    Effect eff = Effect.ofResource(resId);
	    // recordSlots is a 1-based slot into itemImages and itemSprites; 0 leaves the effect
	    // without an image.
	    int idx = recordSlots[eff.resourceIndex] - 1;
	    if (idx >= 0) {
	        eff.load(itemImages[idx], itemSprites[idx]);
	    }
	    // start is called after load so the effect already has its image.
	    eff.start(x, y, facing, timed);
	    activeEffects.addElement(eff);
	    return eff;
	}

    /**
     * Weighted pick: the roll is compared with running sums of the weights; with weights 30, 50,
     * 20 and a roll of 65, the sums 30 and 80 select index 1. An unknown group, a roll above the
     * total or an item id of 0 returns null.
     */
    public Effect spawnRandomEffect(int groupId, int x, int y, byte facing, boolean timed) {
        Effect eff = null;
        int pick = 0;
        int gidx = indexOf(groupId, groupIds);
        if (gidx != -1) {
            int sel = -1;
            if (groupCounts[gidx] > 0) {
                int roll = GraphicsUtil.random(1, 101);
                int sum = 0;
                for (int i = 0; i < groupCounts[gidx]; i++) {
                    sum += groupWeights[gidx][i];
                    if (roll <= sum) {
                        sel = i;
                        break;
                    }
                }
            }
            if (sel >= 0 && sel < groupCounts[gidx]) {
                pick = groupItems[gidx][sel];
            }
        }
        if (pick != 0) {
            eff = spawnResourceEffect(pick, x, y, facing, timed);
        }
        return eff;
    }

    public int findRecordIndex(int id) {
        return indexOf(id, recordIds);
    }

    /**
     * 从数据流读取记录数据
     * 
     * @param stream 数据输入流
     */
    public void readRecords(DataInputStream stream) throws Exception {
        // Per record: int id, UTF name, shorts for type, slot, sequence and state, a UTF tag, then
        // a short count of int data values.
        short count = stream.readShort();
        recordIds = new int[count];
        recordTypes = new short[count];
        recordSlots = new short[count];
        recordSequences = new short[count];
        recordStates = new short[count];
        recordData = new int[count][];
        recordNames = new String[count];
        recordTags = new String[count];
        for (int idx = 0; idx < count; idx++) {
        	recordIds[idx] = stream.readInt();
            recordNames[idx] = stream.readUTF();
            recordTypes[idx] = stream.readShort();
            recordSlots[idx] = stream.readShort();
            // Sequence and state are stored minus 1, so a file value of 0 becomes -1 and 3 becomes
            // 2.
            recordSequences[idx] = (short) (stream.readShort() - 1);
            recordStates[idx] = (short) (stream.readShort() - 1);
            recordTags[idx] = stream.readUTF();
            short subCount = stream.readShort();
            recordData[idx] = new int[subCount];
            for (int j = 0; j < subCount; j++) {
            	recordData[idx][j] = stream.readInt();
            }
        }
    }

    /**
     * 从数据流读取效果组数据
     * 
     * @param stream 数据输入流
     */
    public void readGroups(DataInputStream stream) throws Exception {
        // Per group: int id, short count, then that many pairs of an int item id and a short
        // weight.
        short count = stream.readShort();
        groupIds = new int[count];
        groupCounts = new short[count];
        groupItems = new int[count][];
        groupWeights = new short[count][];
        for (int idx = 0; idx < count; idx++) {
            groupIds[idx] = stream.readInt();
            groupCounts[idx] = stream.readShort();
            groupItems[idx] = new int[groupCounts[idx]];
            groupWeights[idx] = new short[groupCounts[idx]];
            for (int j = 0; j < groupCounts[idx]; j++) {
                groupItems[idx][j] = stream.readInt();
                groupWeights[idx][j] = stream.readShort();
            }
        }
    }

    /**
     * 获取记录的第一个数据值
     * 
     * @param index 记录索引
     * @return 第一个数据值
     */
    public int getRecordFirstData(int index) {
        return recordData[index][0];
    }

    /**
     * 从数据流读取脚本数据
     * 
     * @param stream 数据输入流
     */
    public void readScripts(DataInputStream stream) throws Exception {
        // Two sections: scripts, each a short id and a short length followed by pairs of a short
        // event id and a chained flag; then events, each an int id, a short type and a short count
        // of int params.
        short count = stream.readShort();
        scriptIds = new int[count];
        scriptLengths = new int[count];
        scriptEventIds = new int[count][];
        scriptChained = new boolean[count][];
        for (int idx = 0; idx < count; idx++) {
            scriptIds[idx] = stream.readShort();
            scriptLengths[idx] = stream.readShort();
            scriptEventIds[idx] = new int[scriptLengths[idx]];
            scriptChained[idx] = new boolean[scriptLengths[idx]];
            for (int j = 0; j < scriptLengths[idx]; j++) {
                scriptEventIds[idx][j] = stream.readShort();
                scriptChained[idx][j] = stream.readBoolean();
            }
        }
        short eventCount = stream.readShort();
        eventIds = new int[eventCount];
        eventTypes = new short[eventCount];
        eventParams = new int[eventCount][];
        for (int idx = 0; idx < eventCount; idx++) {
        	eventIds[idx] = stream.readInt();
        	eventTypes[idx] = stream.readShort();
            short subCount = stream.readShort();
            eventParams[idx] = new int[subCount];
            for (int j = 0; j < subCount; j++) {
            	eventParams[idx][j] = stream.readInt();
            }
        }
    }

    /**
     * 获取指定事件ID的动作
     * 
     * @param eventId 事件ID
     * @return 对应的动作对象
     */
    public Action getEventAction(int eventId) {
        // Returns null for an unknown id; otherwise buildAction also sets blockingAction for the
        // caller to read.
        int eventIndex = indexOf(eventId, eventIds);
        Action action = null;
        if (eventIndex != -1) {
            action = buildAction(eventTypes[eventIndex], eventParams[eventIndex]);
        }
        return action;
    }

    /**
     * Linear scan that returns the first matching index, or -1 when the value is absent or the
     * array is empty.
     */
    public static int indexOf(int value, int[] values) {
        int index = -1;
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != value) continue;
            index = i;
            break;
        }
        return index;
    }

    /**
     * 根据命令类型和参数构建动作对象
     * 
     * @param commandType 命令类型
     * @param params 参数数组
     * @return 构建的动作对象
     */
    public Action buildAction(short commandType, int[] params) {
        // blockingAction starts true, and only type 4 and types without a case clear it. Types map
        // as follows: 5 becomes a message action (type 4), 23 a fade down to 0, 24 a fade up to 16
        // (both in steps of 4), 29 a trigger action and 36 a flag action.
        blockingAction = true;
        Action action;
        switch (commandType) {
            case 1:
                action = battle.buildAction(params);
                break;
            case 4:
            	// Type 4 sets battle.locked at build time, not when the action runs; params[0]
            	// == 1 turns it on.
                battle.locked = params[0] == 1;
                // Type 108 divides to kind 1, so the battle state starts and runs it.
                action = new Action(108);
                blockingAction = false;
                break;
            case 5:
            	action = new Action(4);
                action.args = new int[1];
                action.args[0] = params[0];
                break;
            case 23:
            	action = newDecreaseAction(0, 4);
                break;
            case 24:
            	action = newIncreaseAction(16, 4);
                break;
            case 29:
            	// Type 10 runs runTrigger at start; executeAction has no case for it, so it
            	// completes at once.
            	action = new Action(10);
                action.args = new int[1];
                action.args[0] = params[0];
                break;
            case 36:
            	action = newFlagAction((short) params[0]);
                break;
            default:
                blockingAction = false;
                action = new Action();
                action.type = commandType;
                action.args = params;
                break;
        }
        return action;
    }

    /**
     * Steps the popup and reports completion once it has fully closed, which holds a message
     * action until the player dismisses it.
     */
    private boolean updateMessageAction(Action action) {
        updateDialog();
        return !isPopupOpen();
    }

    /**
     * 构建脚本动作
     * 
     * @param scriptIndex 脚本索引
     * @return 是否成功
     */
    public boolean runScript(int scriptIndex) {
        // If any built item is blocking, phase becomes 2 so updateWorld runs the queue; otherwise
        // phase is left as it was, and updateWorld calls runActions only while phase is not 1.
        int blocking = 0;
        // scriptIndex is used directly as an index into the script arrays, not looked up in scriptIds. Each
        // item points to the one after it and the last gets -1, which ends the queue.
        actionQueue = Action.newSequence(scriptLengths[scriptIndex]);
        for (int i = 0; i < scriptLengths[scriptIndex]; ++i) {
            Action item = getEventAction(scriptEventIds[scriptIndex][i]);
            item.chained = scriptChained[scriptIndex][i];
            if (i == scriptLengths[scriptIndex] - 1) {
                item.next = -1;
            } else {
                item.next = (short) (i + 1);
            }
            actionQueue.setItem(i, item);
            if (!blockingAction) continue;
            blocking = 1;
        }
        if (blocking != 0) {
            phase = 2;
        }
        return true;
    }

    /**
     * 从数据流读取场景数据
     * 
     * @param dis 数据输入流
     */
    public void readStageData(DataInputStream dis) throws Exception {
    	// The stream order must be triggers, areas, nodes, pending tile ids, then items,
    	// conditions, rules, triggers and events.
    	readTriggers(dis);
    	readAreas(dis);
    	readNodes(dis);
    	readPendingIds(dis);
        readEntityList(dis, stageItems);
        readEntityList(dis, stageConditions);
        readEntityList(dis, stageRules);
        readEntityList(dis, stageTriggers);
        readEntityList(dis, stageEvents);
    }
    
	private void readTriggers(DataInputStream dis) throws Exception {
		short count = dis.readShort();
		for(int i = 0; i < count; i++) {
			Trigger trigger = new Trigger();
			trigger.readState(dis);
			triggers.addElement(trigger);
		}
	}
    
	private void readAreas(DataInputStream dis) throws Exception {
		short count = dis.readShort();
		for(int i = 0; i < count; i++) {
			// Areas are stored as Character objects so createArea can copy them by id with type
			// 57.
			Behavior area = new Character();
			area.readState(dis);
			areas.addElement(area);
		}
	}

	private void readNodes(DataInputStream dis) throws Exception {
		short count = dis.readShort();
		for(int i = 0; i < count; i++) {
			// Nodes go into objects, which findEntry searches with type 55.
			Behavior node = Behavior.newEvent();
			node.readState(dis);
			objects.addElement(node);
		}
	}

    private void readPendingIds(DataInputStream dis) throws Exception {
		short count = dis.readShort();
		for(int i = 0; i < count; i++) {
			short spriteIndex = dis.readShort();
			// addUnique keeps each tile sprite id once: reading 3, 5, 3 leaves 3 and 5.
			GraphicsUtil.addUnique(pendingIds, spriteIndex);
		}
	}

    /**
     * 从数据流读取实体列表
     * 
     * @param stream 数据输入流
     * @param entities 实体列表
     */
    private void readEntityList(DataInputStream stream, Vector entities) throws Exception {
    	// Each entity is preceded by a short type that createRecord uses to choose its behavior
    	// object.
    	short count = stream.readShort();
        for (int i = 0; i < count; ++i) {
            Behavior entity = createRecord(stream.readShort());
            entity.readState(stream);
            entities.addElement(entity);
        }
    }

    /**
     * 创建记录
     * @param type 类型
     * @return 记录
     */
    private static Behavior createRecord(short type) {
        // Only types 14, 12, 22, 23 and 50 have a case; every other value returns null.
        Behavior record = null;
        switch (type) {
	        case 14:
	        	record = Behavior.newTrigger();
	        	break;
	        case 12:
	        	record = Behavior.newMover();
	        	break;
	        case 22:
	        	record = Behavior.newIdle();
	            break;
	        case 23:
	        	record = Behavior.newValueSetter();
	        	break;
	        case 50:
	        	record = Behavior.newSequence();
	            break;
        }
        return record;
    }

    /**
     * 加载瓦片精灵
     */
    public void loadTileSprites() {
    	int count = pendingIds.size();
        tileIds = new short[count];

        for (int i = 0; i < count; ++i) {
        	// pendingIds holds Short objects, which are unboxed here.
        	tileIds[i] = (Short) pendingIds.elementAt(i);
        }
        // Each id is stored at index id - 1, so only ids 1 to 10 fit the 10-slot arrays.
        loadSprites("/r9", "t", tileIds, tileImages, tileSprites);
    }

    /**
     * 为实体列表绑定精灵资源
     * 
     * @param entities 实体列表
     */
    private void updateEntityList(Vector entities) {
        // A tileIndex of 3 binds tileImages[2] and tileSprites[2] before enter is called.
        int count = entities.size();
        for (int idx = 0; idx < count; ++idx) {
            Behavior entity = (Behavior) entities.elementAt(idx);
            int spriteIdx = entity.tileIndex - 1;
            // tileIndex is 1-based; 0 calls enter without loading a sprite.
            if (spriteIdx >= 0) {
                entity.load(tileImages[spriteIdx], tileSprites[spriteIdx]);
            }
            entity.enter();
        }
    }

    /**
     * 创建类型57对象：id为0时新建，否则复制已有对象
     * 
     * @param id 对象ID
     * @return 新对象
     */
    public Character createArea(int id) {
        Character area;
        if (id == 0) {
            area = new Character();
        } else {
            Character source = (Character) findEntry(57, id);
            area = new Character(source);
        }
        return area;
    }

    /**
     * 根据ID获取实体
     * 
     * @param type 实体类型
     * @param id 实体ID
     * @return 实体对象
     */
    public Behavior findEntry(int type, int id) {
        // The type picks the list to search, and findInList checks the type again, so an entry of
        // another type with the same param is not returned; unlisted types give null.
        Behavior entity = null;
        switch (type) {
	        case 12:
	        	entity = findInList(stageItems, type, id);
	            break;
	        case 14:
	        	entity = findInList(stageConditions, type, id);
	            break;
	        case 22:
	        	entity = findInList(stageRules, type, id);
	            break;
	        case 23:
	        	entity = findInList(stageTriggers, type, id);
	            break;
	        case 50:
	        	entity = findInList(stageEvents, type, id);
	            break;
	        case 55:
	        	entity = findInList(objects, type, id);
	            break;
	        case 57:
	        	entity = findInList(areas, type, id);
	            break;
	        default:
	        	entity = null;
	            break;
        }
        return entity;
	}

    /**
     * 在实体列表中查找指定实体
     * 
     * @param entities 实体列表
     * @param type 实体类型
     * @param id 实体ID
     * @return 实体对象
     */
    private Behavior findInList(Vector entities, int type, int id) {
        int count = entities.size();
        for (int idx = 0; idx < count; ++idx) {
            Behavior entity = (Behavior) entities.elementAt(idx);
            // The entity's param is the id that it is looked up by.
            if (entity.getType() == type && entity.param == id) {
                return entity;
            }
        }
        return null;
    }

    /**
     * 检查触发器事件
     * 
     * @param eventId 事件ID
     * @return 检查结果
     */
    public boolean runTrigger(int eventId) {
        // Only positive ids are checked. The first trigger with the id decides the result; none gives
        // false.
        if (eventId > 0) {
            for (int i = 0; i < triggers.size(); ++i) {
            	Trigger trigger = (Trigger) triggers.elementAt(i);
                if (trigger.id != eventId) continue;
                return trigger.check();
            }
        }
        return false;
    }

	/** 加载角色图片 */
	public void loadPlayerImage() {
		// Read from /r6 on every call; nothing is cached here.
		byte[][] playerRes = GraphicsUtil.openArchive("/r6", false).readEntries(new String[]{"player1.png", "player1.sprite"});
		playerImage = GraphicsUtil.createImage(playerRes[0]);
		playerSprite = new Frames(playerRes[1]);
	}

	/**
	 * 读取规则精灵索引数据
	 * 
	 * @param dis 数据输入流
	 */
    public void readRuleIds(DataInputStream dis) throws Exception { 
    	// A short count, then per rule an int id and two shorts for the image and frame slots.
    	short dataLen = dis.readShort();
    	ruleIds = new int[dataLen];
    	ruleImageSlots = new short[dataLen];
    	ruleSpriteSlots = new short[dataLen];
    	for(int i = 0; i < dataLen; i++) {
    		ruleIds[i] = dis.readInt();
    		ruleImageSlots[i] = dis.readShort();
    		ruleSpriteSlots[i] = dis.readShort();
    	}
    }

    /**
     * 读取敌人类型数据
     * 
     * @param dis 数据输入流
     */
    public void readUnitTypes(DataInputStream dis) throws Exception {
        short count = dis.readShort();
        unitTypeIds = new int[count];
        unitRuleIndexes = new int[count];
        unitAttacks = new short[count];
        unitLabels = new short[count];
        unitMaxHps = new short[count];
        unitDropGroups = new int[count];
        unitPatrolRanges = new short[count];
        unitDashRanges = new short[count];
        unitDeathTriggers = new short[count];
        
        for (int i = 0; i < count; i++) { 
            // The type id is read as a short but kept as an int, so it can be matched by indexOf.
            unitTypeIds[i] = dis.readShort();
            int index = dis.readInt();
            // unitRuleIndexes holds a position in ruleIds, or -1 when absent, so readRuleIds must run
            // first.
            unitRuleIndexes[i] = indexOf(index, ruleIds);
            
            unitAttacks[i] = dis.readShort(); 
            unitMaxHps[i] = dis.readShort();
            unitLabels[i] = dis.readShort();
            unitDropGroups[i] = dis.readInt();
            unitPatrolRanges[i] = dis.readShort();
            unitDashRanges[i] = dis.readShort();
            unitDeathTriggers[i] = dis.readShort();

            // Ranges are read in tiles and kept in pixels: 5 tiles become 80 pixels.
            unitPatrolRanges[i] *= tileSize;
            unitDashRanges[i] *= tileSize;
        }
    }

    /**
     * 从数据流读取敌人组合数据
     * 
     * @param stream 数据输入流
     */
    public void readCombos(DataInputStream stream) throws Exception {
        // Per combo: a short id, a short interval, a short count and that many short unit type
        // ids.
        short count = stream.readShort();
        comboIds = new int[count];
        comboIntervals = new short[count];
        comboCounts = new short[count];
        comboUnitTypes = new short[count][];

        for (int idx = 0; idx < count; idx++) {
            comboIds[idx] = stream.readShort();
            comboIntervals[idx] = stream.readShort();
            comboCounts[idx] = stream.readShort();
            comboUnitTypes[idx] = new short[comboCounts[idx]];
            for (int j = 0; j < comboCounts[idx]; j++) {
                comboUnitTypes[idx][j] = stream.readShort();
            }
        }
    } 
    
    /**
     * 从数据流读取刷怪器数据
     * 
     * @param stream 数据输入流
     */
    public void readFactories(DataInputStream stream) throws Exception {
        // Per factory: short id, cursor mode byte, start slot, count mode byte, direction byte,
        // slot count and that many combo ids, pause, point count, then per point a short x, a
        // short y and a direction byte.
        short count = stream.readShort();
        factoryIds = new int[count];
        factoryCursorModes = new byte[count];
        factoryStartSlots = new short[count];
        factoryCountModes = new byte[count];
        factoryDirs = new byte[count];
        factorySlotCounts = new short[count];
        factoryComboIds = new short[count][];
        factoryPauses = new short[count];
        factoryPointCounts = new short[count];
        factoryPointX = new short[count][];
        factoryPointY = new short[count][];
        factoryPointDirs = new byte[count][];

        for (int idx = 0; idx < count; idx++) {
            factoryIds[idx] = stream.readShort();
            factoryCursorModes[idx] = stream.readByte();
            factoryStartSlots[idx] = stream.readShort();
            factoryCountModes[idx] = stream.readByte();
            factoryDirs[idx] = stream.readByte();
            factorySlotCounts[idx] = stream.readShort();
            factoryComboIds[idx] = new short[factorySlotCounts[idx]];
            for (int j = 0; j < factorySlotCounts[idx]; j++) {
                factoryComboIds[idx][j] = stream.readShort();
            }
            factoryPauses[idx] = stream.readShort();
            factoryPointCounts[idx] = stream.readShort();
            factoryPointX[idx] = new short[factoryPointCounts[idx]];
            factoryPointY[idx] = new short[factoryPointCounts[idx]];
            factoryPointDirs[idx] = new byte[factoryPointCounts[idx]];
            for (int j = 0; j < factoryPointCounts[idx]; j++) {
                // Grid to pixels: shifting by 4 multiplies by 16, so grid x 0 gives 16 and 4 gives
                // 80.
                factoryPointX[idx][j] = (short) ((stream.readShort() + 0x1) << 0x4);
                factoryPointY[idx][j] = (short) ((stream.readShort() + 0x1) << 0x4);
                factoryPointDirs[idx][j] = stream.readByte();
            }
        }
    } 

    /**
     * 创建单位
     * 
     * @param type 单位类型
     * @param x X坐标
     * @param y Y坐标
     * @param dir 方向
     * @return 创建的单位对象
     */
    public Unit spawnUnit(int type, int x, int y, byte dir) {
    	Unit unit = new Unit();
        unit.typeId = (short) type;
        unit.unitIndex = indexOf(type, unitTypeIds);
        // type must be present in unitTypeIds. The image comes from ruleImageSlots and the frames from
        // ruleSpriteSlots, both 1-based; if either is 0 nothing is loaded. Reset, position, direction and
        // dash follow in that order.
        int ruleIndex = unitRuleIndexes[unit.unitIndex];
        short spriteStart = ruleImageSlots[ruleIndex];
        short spriteEnd = ruleSpriteSlots[ruleIndex];
        int spriteStartIdx = spriteStart - 1;
        int spriteEndIdx = spriteEnd - 1;
        if (spriteStartIdx >= 0 && spriteEndIdx >= 0) {
            unit.load(unitImages[spriteStartIdx], unitSprites[spriteEndIdx]);
        }
        unit.reset();
        unit.setPosition(x, y);
        unit.setDirIndex(dir);
        unit.startDash();
        // Adding it to characters makes it update, draw and get rebound by refreshBattleUnits like
        // the units read from the scene.
        characters.addElement(unit);
        return unit;
    }

    /**
     * 重新绑定单位精灵资源
     */
    public void refreshBattleUnits() {
        // Every element of characters is cast to Unit, so only units may be stored in it.
        int count = characters.size();
        for (int idx = 0; idx < count; ++idx) {
        	Unit unit = (Unit) characters.elementAt(idx);
            // unitIndex is resolved again because the tables may have been re-read since the
            // unit was made.
            unit.unitIndex = indexOf(unit.typeId, unitTypeIds);
            int ruleIndex = unitRuleIndexes[unit.unitIndex];
            short spriteStart = ruleImageSlots[ruleIndex];
            short spriteEnd = ruleSpriteSlots[ruleIndex];
            int spriteStartIdx = spriteStart - 1;
            int spriteEndIdx = spriteEnd - 1;
            if (spriteStartIdx >= 0 && spriteEndIdx >= 0) {
                unit.load(unitImages[spriteStartIdx], unitSprites[spriteEndIdx]);
            }
            unit.reset();
        }
    }

    /**
     * 设置相机目标
     * 
     * @param target 目标Actor对象
     */
    public void setCameraTarget(Actor target) {
    	cameraTarget = target;
        updateCameraX();
        int cameraY = computeCameraY();
        tileMap.viewY = cameraY;
    }

    /**
     * 更新相机X坐标
     */
    private void updateCameraX() {
        // The target's x is a short, widened here.
        short cameraX = cameraTarget.x;
        // Centres the target: x 300 with viewWidth 240 gives viewX 180.
        tileMap.viewX = cameraX - tileMap.viewWidth / 2;
    }

    /**
     * 计算相机Y坐标
     * 
     * @return 相机Y坐标
     */
    private int computeCameraY() {
        // Puts the target one tile above the screen bottom: y 200 with height 320 gives -104
        // before clamping. setCameraTarget does not clamp; updateWorld does.
        return cameraTarget.y - GameCanvas.screenHeight + tileSize;
    }

    /**
     * 启动滑动效果
     * 
     * @param startX 起始X坐标
     * @param sourceX 记录的来源位置
     * @param targetX 目标X坐标
     * @param unused 未使用参数
     */
    public static void startSlide(int startX, int sourceX, int targetX, int unused) {
        // Equal start and target finish the slide at once, leaving slideX and the step unchanged.
        if (startX == targetX) {
            slideDone = true;
            return;
        }
        slideX = startX;
        slideSource = sourceX;
        slideTarget = targetX;
        slideForward = targetX >= startX;
        slideDone = false;
        // The step starts at 20 and grows by 15 per update: from 340 to 120 the positions are 320,
        // 285, 235 and 170, then 90 snaps to 120, so the slide takes five updates.
        moveStep = 0x14;
    }

    /**
     * 更新滑动状态
     * 
     * @return 滑动是否完成
     */
    public static boolean updateSlide() {
        if (!slideDone) {
            if (slideForward) {
                slideX += moveStep;
                slideDone = slideX >= slideTarget;
            } else {
                slideX -= moveStep;
                slideDone = slideX <= slideTarget;
            }
            if (slideDone) {
                // Overshoot is cut back so slideX ends exactly on the target.
                slideX = slideTarget;
            }
            moveStep += 15;
        }
        return slideDone;
    }

    /**
     * 清除场景资源
     * 
     * @param full 是否完全清除（包括精灵资源）
     */
    private void resetResources(boolean full) {
        // A full clear also drops tile, unit and effect images; a partial one keeps them, which is
        // what lets the fast load skip steps 25 to 60. The background and item images are kept
        // either way.
        if (full) {
            if (tileMap != null) {
                tileMap.clear();
            }
            playerImage = null;
            playerSprite = null;
            GraphicsUtil.fillAll(unitImages, null);
            GraphicsUtil.fillAll(unitSprites, null);
            GraphicsUtil.fillAll(tileImages, null);
            GraphicsUtil.fillAll(tileSprites, null);
            pendingIds.removeAllElements();
            GraphicsUtil.fillAll(effectImages, null);
            GraphicsUtil.fillAll(effectSprites, null);
            effectsLoaded = false;
        }

        cameraTarget = null;
        // battle is set to null here; readSceneData creates a new BattleState.
        battle = null;
        characters.removeAllElements();
        triggers.removeAllElements();
        areas.removeAllElements();
        objects.removeAllElements();
        stageItems.removeAllElements();
        stageConditions.removeAllElements();
        stageRules.removeAllElements();
        stageEvents.removeAllElements();
        stageTriggers.removeAllElements();
        activeEffects.removeAllElements();
        effects.removeAllElements();
        scriptPath = null;
    }

    
    /**
     * 初始化文本渲染器
     */
    public void initTextRenderer() {
    	// Colour tags such as \y5 in the info and help texts select these colours; untagged text
    	// uses 0xC4C4C4.
    	TextRenderer.setColorTags(new String[] { "y1", "y2", "y5", "y6", "y7" },
                new int[] { 0xC4C4C4, 0x000000, 0xFDFF95, 0xFFA891, 0x6BB962 });
        Font font = GraphicsUtil.getFont();
        textRenderer = new TextRenderer(font, 0, 2, 0xC4C4C4);
    }

    /**
     * 设置文本内容与区域
     * 
     * @param text 文本内容
     * @param rect 文本区域
     */
    public static void renderText(Vector[] text, Rect rect) {
        // Lines, then bounds, then layout, then reset; layout needs both the lines and the bounds.
        textRenderer.setLines(text);
        textRenderer.setBounds(rect.x, rect.y, rect.width, rect.height);
        textRenderer.layout();
        textRenderer.reset();
    }

    /**
     * 更新文本滚动
     */
    public void updateTextScroll() {
        // Scrolls 2 pixels per update by default; holding down makes it 4, holding up gives +2,
        // reversing the direction. Text that leaves the view wraps around.
        int scrollDelta = -2; // 滚动增量

        if (GameCanvas.isActive(GameCanvas.downKeys)) {
            scrollDelta += -2;
        }
        else if (GameCanvas.isActive(GameCanvas.upKeys)) {
            scrollDelta += 4;
        }
        textRenderer.scroll(scrollDelta);
        if (textRenderer.isOutOfView()) {
            textRenderer.wrapAround();
        }
    }
    
    /**
     * 在文本区域内绘制文本
     * @param g 图形对象
     */
    public void renderPanel(Graphics g) {
        GraphicsUtil.saveClip(g);
        // Clipped to the renderer's own bounds, so scrolled lines outside them are not visible.
        Rect clipRect = textRenderer.getBounds();
        GraphicsUtil.clipTo(g, clipRect);

        int centerX = clipRect.centerX();
        int textY = textRenderer.getScrollOffset();
        textRenderer.draw(g, centerX, textY, Graphics.HCENTER | Graphics.TOP, clipRect);
        GraphicsUtil.restoreClip(g);
    }

    /**
     * 绘制带框文本区域
     * 
     * @param graphics 图形对象
     * @param boxX 文本区域X坐标
     * @param boxY 文本区域Y坐标
     * @param boxWidth 文本区域宽度
     * @param boxHeight 文本区域高度
     */
    public static void drawFramedBox(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight) {
        // Black fill with light lines at the top and bottom edges and darker lines two pixels
        // inside them; no side lines are drawn.
        int borderColor = 0xD7D7B5;
        int fillColor = 0x565648;

        graphics.setColor(0x000000);
        graphics.fillRect(boxX, boxY, boxWidth, boxHeight);

        int left = boxX;
        int right = boxX + boxWidth - 1;
        int top = boxY;
        int bottom = boxY + boxHeight - 1;
        int innerTop = top + 2;
        int innerBottom = bottom - 2;

        graphics.setColor(borderColor);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, bottom, right, bottom);

        graphics.setColor(fillColor);
        graphics.drawLine(left, innerTop, right, innerTop);
        graphics.drawLine(left, innerBottom, right, innerBottom);
    }

    /**
     * 渲染居中文本框
     * 
     * @param graphics 图形对象
     */
    public void renderCenteredText(Graphics graphics) {
        int boxHeight = 0x3c;
        int boxY = centerYOffset(boxHeight);
        drawFramedBox(graphics, 0 + 0, boxY, GameCanvas.screenWidth, 0x3c);  
        int textX = 0 + GameCanvas.screenWidth / 2;
        // Text is centred vertically in the 60-pixel box: with content 30 high it starts 15 pixels
        // below the box top.
        int textY = boxY + (boxHeight - textRenderer.contentHeight) / 2;
        textRenderer.draw(graphics, textX, textY, Graphics.HCENTER | Graphics.TOP, null);
    }

    /**
     * 绘制多行文本
     * 
     * @param lines 文本行数组
     * @param rect 绘制区域
     */
    public static void drawLines(String[] lines, Rect rect) {
        String joined = joinLines(lines);
        // The lines are joined with newlines and then wrapped to the rect width.
        drawText(joined, rect);
    }

    /**
     * 绘制文本到指定区域
     * 
     * @param text 文本内容
     * @param rect 绘制区域
     */
    public static void drawText(String text, Rect rect) {
        wrappedLines = textRenderer.wrap(text, rect.width);
        renderText(wrappedLines, rect);
    }

    /**
     * 绘制消息文本
     * 
     * @param text 消息文本
     */
    public static void drawMessage(String text) {
        // Wraps to the screen width minus 16 but sets neither bounds nor layout, so the caller
        // positions the text when drawing.
        wrappedLines = textRenderer.wrap(text, GameCanvas.screenWidth - 0x10);
        textRenderer.setLines(wrappedLines);
        textRenderer.reset();
    }

    /**
     * 计算垂直居中偏移量
     * 
     * @param height 内容高度
     * @return 偏移量
     */
    public int centerYOffset(int height) {
        // Centres height in the screen minus 25 bottom pixels: with height 320 and box 60, (320 -
        // 25 - 60) / 2 = 117.
        return (GameCanvas.screenHeight - 23 - 2 - height) / 2;
    }

    /**
     * 连接多行文本为单个字符串
     * 
     * @param lines 文本行数组
     * @return 连接后的字符串
     */
    public static String joinLines(String[] lines) {
        StringBuffer sb = new StringBuffer();
        int count = lines.length;
        for (int i = 0; i < count; i++) {
        	// Every line, the last included, is followed by a newline.
        	sb.append(lines[i] + "\n");
        }
        return sb.toString();
    }

    /**
     * 获取行高
     * 
     * @return 行高
     */
    public static int getRowHeight() {
        return GraphicsUtil.lineHeight + 2;
    }

    /**
     * 创建矩形区域
     * 
     * @param x X坐标
     * @param y Y坐标
     * @return 矩形区域
     */
    public static Rect makeRect(int x, int y) {
        // Equal margins of x on both sides, with one row height kept free at the bottom: x 10 and
        // y 40 on a 240 by 320 screen with line height 14 give width 220 and height 264.
        Rect rect = new Rect();
        rect.x = x;
        rect.width = GameCanvas.screenWidth - rect.x * 2;
        rect.y = y;
        rect.height = GameCanvas.screenHeight - rect.y - getRowHeight();
        return rect;
    }

    /**
     * 运行动作队列
     * 
     * @return 是否完成
     */
    public boolean runActions() {
        // Returns true when no script is left. An item is started once, when the queue state is 0,
        // and it is executed in the same update only if it is chained; otherwise execution begins
        // on a later call. A finished item jumps to its next index, and -1 resets the queue and
        // ends the script.
        if (actionQueue == null) {
            return true;
        }
        Action current = actionQueue.current();
        if (current.type <= 0) {
            return true;
        }
        // This local phase is the queue's step state and shadows the scene field of the same name.
        byte phase = actionQueue.state;
        if (phase == 0) {
        	runActionStep(current);
        	actionQueue.markStarted();
            if (current.chained) {
                phase = 1;
            }
        }
        boolean advance = false;
        if (phase == 1) {
        	advance = runActionKind(current, advance);
        }
        Action next = actionQueue.current();
        int typeChanged = 0;
        // typeChanged is also set when actionQueue.current() now has a different type from the
        // item handled above.
        if (current.type != next.type) {
            typeChanged = 1;
        } else if (advance) {
            short nextIndex = current.next;
            if (nextIndex < 0 || nextIndex >= actionQueue.items.length) {
            	actionQueue.reset();
                return true;
            }
            actionQueue.jumpTo(nextIndex);
            next = actionQueue.current();
            typeChanged = 1;
        }
        // A chained next item runs at once by recursion, so a run of chained items can finish
        // within one update.
        if (typeChanged != 0 && next.chained) {
            return runActions();
        }
        return false;
    }

    private void runActionStep(Action action) {
    	// The hundreds digit picks the handler: 0 to 99 go to this class and 100 to 199 to the
    	// battle state, so 4 runs here and 108 in battle.
    	int kind = action.type / 100;
        switch (kind) {
        case 1:
        	battle.applyAction(action);
        	break;
        case 0:
        	applyAction(action);
        	break;
        }
    }

    private boolean runActionKind(Action action, boolean finish) {
        int kind = action.type / 100;
        // For any other kind, finish stays as passed in, which runActions passes as false.
        switch (kind) {
            case 1:
               finish = battle.executeAction(action);
               break;
            case 0:
            	finish = executeAction(action);
               break;
        }
        return finish;
    }

    /**
     * 开始Logo播放
     */
    public void startLogoSequence() {
        // Four logos, each 2000 ms on a black background; the index starts at -1 so loadNextLogo
        // loads logo1.png as index 0.
        loadLogo(0x4);
        logoIndex = -1;
        logoDone = false;
        loadNextLogo();
        GameCanvas.resetKeys();
    }

    /**
     * 更新Logo显示
     */
    public void updateLogoScreen() {
        updateLogoTimer();
        if (logoDone) {
        	logoImage = null;
            MainGameCanvas.getInstance().setState((byte) 4);
        }
    }

    /**
     * 渲染Logo
     */
    public void renderLogo(Graphics g) {
    	// The timer starts when the logo is first drawn, so its time counts from when it appears.
    	GraphicsUtil.fillBackground(g, logoBackColors[logoIndex]);
        if (logoImage != null) {
            g.drawImage(logoImage, GameCanvas.halfWidth, GameCanvas.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            if (!logoShowing) {
                startLogoTimer();
            }
        }
    }

    /** 加载Logo */
    public void loadLogo(int count) {
        logoCount = (byte) count;
        logoDurations = new short[logoCount];
        logoBackColors = new int[logoCount];
        for (int i = 0; i < logoCount; i++) {
            logoDurations[i] = 2000;
            logoBackColors[i] = 0;
        }
    }

    /** 更新Logo定时器 */
    public void updateLogoTimer() {
        if (logoShowing && System.currentTimeMillis() - logoStartTime >= logoDuration) {
        	logoShowing = false;
            // After the last logo (index logoCount - 1), logoDone is set and the next update
            // leaves for state 4.
            if (logoIndex >= logoCount - 1) {
            	logoDone = true;
            } else {
                loadNextLogo();
            }
        }
    }

    /** 开始Logo定时器 */
    private void startLogoTimer() {
        logoStartTime = System.currentTimeMillis();
        logoDuration = logoDurations[logoIndex];
        logoShowing = true;
    }

    /** 加载下一个Logo */
    private void loadNextLogo() {
        logoIndex++;
        // Logos are named logo1.png to logo4.png inside /r0.
        logoImage = GraphicsUtil.createImage(GraphicsUtil.openArchive("/r0", false).readEntry("logo" + (logoIndex + 1) + ".png"));
    }

    // 地图文件管理
    public static String mapFileName(int mapX, int mapY) {
        StringBuffer sb = new StringBuffer();
        sb.append("m");
        sb.append(formatKey(mapX, mapY));
        sb.append(".gdf");
        return sb.toString();
    }

    public static String formatKey(int x, int y) {
        StringBuffer sb = new StringBuffer();
        sb.append(x);
        sb.append('_');
        sb.append(y);
        return sb.toString();
    }

    // 资源加载
    public static void loadSprites(String path, String name, short[] ids, Image[] images, Frames[] sprites) {
        // All files are read in one archive call: name t with id 5 requests t5.png and t5.sprite
        // and stores them at slot 4. An empty id list reads nothing.
        int idCount = ids.length;
        if (idCount > 0) {
            GraphicsUtil archive = GraphicsUtil.openArchive(path, false);
            String[] resourceNames = new String[idCount * 2];
            for (int i = 0; i < idCount; i++) {
                resourceNames[i * 2] = name + ids[i] + ".png";
                resourceNames[i * 2 + 1] = name + ids[i] + ".sprite";
            }
            byte[][] resourceData = archive.readEntries(resourceNames);
            for (int i = 0; i < idCount; i++) {
                int index = ids[i] - 1;
                images[index] = GraphicsUtil.createImage(resourceData[i * 2]);
                sprites[index] = new Frames(resourceData[i * 2 + 1]);
            }
        }
    }

    // 绘制方法
    public static void drawHorizontalBar(Graphics g, int x, int y, int width, int height, int total, int[] colors, int bgColor, int borderColor, boolean reverseColor) {
        // height is the current value and total the maximum: width 60 with 50 of 100 fills 30
        // pixels. The bar is as thick as the colour array, one row per colour.
        int colorCount = colors.length;
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, width, colorCount);
        }

        int filledWidth = width * height / total;
        // A result of 0 returns before the border, so an empty bar is drawn without its outline.
        if (filledWidth == 0) return;

        for (int i = 0; i < colorCount; i++) {
            int colorIndex = reverseColor ? (colorCount - i - 1) : i;
            g.setColor(colors[colorIndex]);
            g.drawLine(x, y + i, x + filledWidth, y + i);
        }

        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(x - 1, y - 1, width + 1, colorCount + 1);
        }
    }

    /**
     * The same as drawHorizontalBar turned upright: width is the bar length, filled to width *
     * height / total, and each colour is one column.
     */
    public static void drawVerticalBar(Graphics g, int x, int y, int width, int height, int total, int[] colors, int bgColor, int borderColor, boolean reverseColor) {
        int colorCount = colors.length;
        if (bgColor != -1) {
            g.setColor(bgColor);
            g.fillRect(x, y, colorCount, width);
        }

        int filledHeight = width * height / total;
        if (filledHeight == 0) return;

        for (int i = 0; i < colorCount; i++) {
            int colorIndex = reverseColor ? (colorCount - i - 1) : i;
            g.setColor(colors[colorIndex]);
            g.drawLine(x + i, y, x + i, y + filledHeight);
        }

        if (borderColor != -1) {
            g.setColor(borderColor);
            g.drawRect(x - 1, y - 1, colorCount + 1, width + 1);
        }
    }

    /**
     * An 80-pixel bar two rows thick, 30 pixels above the screen bottom; progress 45 fills 36
     * pixels.
     */
    public static void drawProgressBar(Graphics g, int progress) {
        int barWidth = 80;
        int barX = (GameCanvas.screenWidth - barWidth) / 2;
        int barY = GameCanvas.screenHeight - 30;
        int fillColor = 0xE4D4B0;
        int[] barColors = {fillColor, fillColor};
        drawHorizontalBar(g, barX, barY, barWidth, progress, 100, barColors, 0xAC825B, -1, false);
    }

    /**
     * The box is centred on x, which is slideX during states 5 and 70, with 16 pixels of padding
     * per side and 10 above and below the text.
     */
    public void renderClearedMessage(Graphics g, int x) {
    	renderScene(g);
        String text = "关卡已记录";  
        Font font = g.getFont();
        int textWidth = font.stringWidth(text);
        int boxWidth = textWidth + 32;
        int textHeight = font.getHeight();
        int boxHeight = textHeight + 20;
        int boxX = x - boxWidth / 2;
        int boxY = centerYOffset(boxHeight);
        int textY = boxY + (boxHeight - textHeight) / 2;
        drawFramedBox(g, boxX, boxY, boxWidth, boxHeight);
        int textColor = 0xFFD456;
        int shadowColor = 0x5A3D23;
        GraphicsUtil.drawShadowText(g, text, x - 1, textY, textColor, shadowColor, Graphics.HCENTER | Graphics.TOP);
    }

	public static void drawMenuItems(Graphics g, IndexRange range, byte[] items) {
		int startIndex = range.first;
		int endIndex = range.last;
		int centerX = range.centerX;
		// The range is inclusive of both first and last, and items gives each row's frame in
		// menuSprites.
		for(int i = startIndex; i <= endIndex; i++) {
			int rowY = range.rowCenterY(i);
			byte frame = items[i];
			MainGameCanvas.menuSprites.paintFrame(g, frame, 0, centerX, rowY);
		}
	}

    private void initTransitionBars() {
        // One bar per 16 pixels plus one: a 240-pixel screen gets 16 bars starting at 0, 16 and so
        // on up to 240.
        int count = GameCanvas.screenWidth / barWidth + 1;
        barX = new short[count];
        for (int i = 0; i < count; i++) {
        	barX[i] = (short) (i * barWidth);
        }
    }

    public void startTransition(byte type) {
        if (type == 1) {
        	// Type 1 starts with bars as wide as their spacing, covering the screen, and shrinks
        	// them; type 2 starts from nothing and grows them.
        	transitionOffset = barWidth;
        } else {
        	transitionOffset = 0;
        }
        transitionType = type;
        transitionActive = true;
    }

    public boolean updateTransition() {
        switch (transitionType) {
            case 1:
                // The limit is checked before the step: from 16 at speed 1, updateTransition
                // returns true 16 times and false on the 17th call.
                if (transitionOffset <= 0) {
                	transitionActive = false;
                }
                transitionOffset -= transitionSpeed;
                break;
            case 2:
                if (transitionOffset >= barWidth) {
                	transitionActive = false;
                }
                transitionOffset += transitionSpeed;
                break;
            default:
                break;
        }
        return transitionActive;
    }

    public void renderTransition(Graphics g) {
        if (transitionActive) {
            g.setColor(0x000000);
            for (int i = 0; i < barX.length; i++) {
                g.fillRect(barX[i], 0, transitionOffset, GameCanvas.screenHeight);
            }
        }
    }

    public void startBorder() {
        // Starts a seven-frame flash drawn by renderBorderFrame.
        borderFrame = 0;
        borderActive = true;
    }

    public void renderBorderFrame(Graphics g) {
        if (borderActive) {
            int colorCount = borderColors.length;
            // Counts one frame per render; at frame 8 the effect stops. Each frame moves the
            // seven-row colour bands one pixel further off the screen edges, so at frame 7 the top
            // band spans rows -7 to -1.
            borderFrame++;
            if (borderFrame > colorCount) {
                borderActive = false;
                return;
            }
            int offset = colorCount - borderFrame;
            int frameThickness = offset;
            int sideLength = GameCanvas.screenHeight;
            int edgeLength = GameCanvas.screenWidth;
            // Value 1 of total 1 draws full length, and -1 skips both background and outline.
            drawHorizontalBar(g, offset, 0 - borderFrame, edgeLength, 1, 1, borderColors, -1, -1, false);
            drawHorizontalBar(g, offset, GameCanvas.screenHeight - colorCount + borderFrame, edgeLength, 1, 1, borderColors, -1, -1, true);
            drawVerticalBar(g, 0 - borderFrame, frameThickness, sideLength, 1, 1, borderColors, -1, -1, false);
            drawVerticalBar(g, GameCanvas.screenWidth - colorCount + borderFrame, frameThickness, sideLength, 1, 1, borderColors, -1, -1, true);
        }
    }

    public boolean loadMessage(int messageId) {
        // The state is cleared first, so an unknown id also cancels any open popup and returns
        // false.
        popupState = 0;
        Integer key = new Integer(messageId);
        String[] messageStrings = (String[]) messageTable.get(key);
        if (messageStrings == null) {
            return false;
        }

        popupRect = new Rect();
        popupRect.x = 8;
        popupRect.y = centerYOffset(60) - 16;
        popupRect.width = GameCanvas.screenWidth - popupRect.x * 2;
        popupRect.height = 60;
        popupSizes = new int[4];
        popupSizes[0] = 6;
        popupSizes[1] = 6;
        // Text area inside 6-pixel margins: on a 240-pixel screen the box is 224 wide, giving text
        // 212 wide and 48 high.
        popupSizes[2] = popupRect.width - popupSizes[0] * 2;
        popupSizes[3] = popupRect.height - popupSizes[1] * 2;

        int stringCount = messageStrings.length;
        pages = new Vector[stringCount][][];
        for (int i = 0; i < stringCount; i++) {
            // A slash in a message marks a line break; each string is wrapped and then split into
            // pages, so pages[i] holds the pages of string i.
            String processedText = messageStrings[i].replace('/', '\n');
            Vector[] textLines = textRenderer.wrap(processedText, popupSizes[2]);
            pages[i] = textRenderer.wrapPages(textLines, popupSizes[3]);
        }

        pageGroup = 0;
        pageIndex = 0;
        // The popup slides in from the right just like the banner; updateDialog shows the text
        // once the slide ends.
        startSlide(GameCanvas.screenWidth + 100, 0, GameCanvas.halfWidth, 0);
        popupState = 1;
        return true;
    }

    private void showCurrentPage() {
        textRenderer.setLines(pages[pageGroup][pageIndex]);
    }

    public boolean isPopupOpen() {
        return popupState != 0;
    }

    public void closePopup() {
        // Calling it again while already closing does not restart the slide.
        if (popupState != 4) {
            startSlide(GameCanvas.halfWidth, 0, -100, 0);
            popupState = 4;
        }
    }

    public void updateDialog() {
        if (!isPopupOpen()) {
            return;
        }
        boolean slideFinished = updateSlide();
        // 1 slides in, 2 shows pages, 4 slides out and then clears to 0. In state 2, fire moves on
        // a page when textRenderer.hasMore() is true, crossing into the next string's pages or
        // closing after the last page; otherwise it calls reset. Secondary keys close at once.
        switch (popupState) {
            case 1:
                if (slideFinished) {
                    showCurrentPage();
                    popupState = 2;
                }
                break;
            case 2:
                if (GameCanvas.isPressed(GameCanvas.fireKeys)) {
                    if (textRenderer.hasMore()) {
                        if (pageGroup == pages.length - 1 && pageIndex == pages[pages.length - 1].length - 1) {
                            closePopup();
                        } else {
                            pageIndex++;
                            if (pageIndex >= pages[pageGroup].length) {
                                pageIndex = 0;
                                pageGroup++;
                            }
                            showCurrentPage();
                        }
                    } else {
                        textRenderer.reset();
                    }
                } else if (GameCanvas.isPressed(GameCanvas.secondaryKeys)) {
                    closePopup();
                }
                break;
            case 4:
                if (slideFinished) {
                    pages = null;
                    popupState = 0;
                }
                break;
        }
        // Keys are cleared on every popup update, so one press is used only once.
        GameCanvas.resetKeys();
    }

    public void renderDialog(Graphics g) {
        if (!isPopupOpen()) {
            return;
        }
        // The popup's centre follows slideX, which makes the box slide with it.
        int popupX = slideX - popupRect.width / 2;
        int popupY = (GameCanvas.screenHeight - popupRect.height - GraphicsUtil.lineHeight) / 2;
        drawFramedBox(g, popupX, popupY, popupRect.width, popupRect.height);

        if (popupState == 2) {
            int textX = popupX + popupSizes[0];
            int textY = popupY + popupSizes[1];
            textRenderer.draw(g, textX, textY, Graphics.LEFT | Graphics.TOP, null);
        }

        MainGameCanvas.getInstance().drawSoftKey(g, (byte) 1, (byte) 3);
        MainGameCanvas.getInstance().drawSoftKey(g, (byte) 2, (byte) 2);
    }

	public static void loadSave() {
		try {
		    // If reading fails partway, the fields read so far keep their new values and the rest
		    // keep their old ones.
		    byte[] buf = GraphicsUtil.readRecord("save");
		    if (buf == null) {
		    	// With no save, defaults apply: difficulty 60, sound on, map (1, 1). savedHp and
		    	// savedCharge are not touched here.
		    	BattleState.storeDefaults();
		        savedDifficulty = 60;
		        soundOn = true;
		    	lastMapY = 1;
		        lastMapX = 1;
		        return;
		    }
		    ByteArrayInputStream bais = new ByteArrayInputStream(buf);
		    DataInputStream dis = new DataInputStream(bais);
		    // Layout: hp, charge, mapX, mapY as shorts, then needReload, a difficulty byte and the
		    // sound flag, 11 bytes in all. It must match saveGame.
		    savedHp = dis.readShort();
		    savedCharge = dis.readShort();
		    lastMapX = dis.readShort();
		    lastMapY = dis.readShort();
		    needReload = dis.readBoolean(); 
		    savedDifficulty = dis.readByte();
		    soundOn = dis.readBoolean();
		    dis.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Field order must match loadSave. writeShort keeps only the low 16 bits, so a savedHp of
	 * 70000 reads back as 4464.
	 */
	public static void saveGame() {
		try {
		    ByteArrayOutputStream buf = new ByteArrayOutputStream();
		    DataOutputStream dos = new DataOutputStream(buf);
		    dos.writeShort(savedHp);
		    dos.writeShort(savedCharge);
		    dos.writeShort(lastMapX);
		    dos.writeShort(lastMapY);
		    dos.writeBoolean(needReload);
		    dos.writeByte(savedDifficulty);
		    dos.writeBoolean(soundOn);
		    GraphicsUtil.writeRecord("save", buf.toByteArray());
		    dos.close();
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	/**
	 * Only the map and battle defaults are reset; savedHp, savedCharge, difficulty and soundOn
	 * keep their current values.
	 */
	public static void deleteSave() {
		try {
		    RecordStore.deleteRecordStore("save");
		} catch (Exception e) { 
		    e.printStackTrace();
		}
	    BattleState.storeDefaults();
	    lastMapX = 1;
	    lastMapY = 1;
	}
	
}
