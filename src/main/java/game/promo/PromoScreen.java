/*
 * Shows a three-step prompt that can open a fixed URL through the platform and then exit the game.
 * The owner calls setSize and then setState with Confirm, Action or Cancel, since state starts at
 * 0 and update and paint do nothing until then. Each frame, update reads input for the current
 * state and paint draws that state's text lines, logo and soft-key labels. launch makes the
 * platform request either on a new thread or inline, and in both cases ends by calling exitGame.
 */
package game.promo;

import app.GraphicsUtil;
import app.Rect;

import game.GameMidlet;
import game.MainGameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 外链推广页
 *
 */
public class PromoScreen implements Runnable {
    
    /** 基础区域 */
    private Rect area;
    
    private String url;
    
    /** 是否异步打开url */
    private boolean openAsync;
    
    /** 屏幕宽度 */
    private int width;
    
    /** 屏幕高度 */
    private int height;
    
    private int centerX;
    
    private int centerY;
    
    private boolean leftAlign;
    
    /** 确认操作提示 */
    private static final String[] confirmLines = { "你确定要访问", "游戏频道", "并退出游戏吗？" };
    
    /** 退出确认 */
    private static final String[] quitLines = { "确认退出" };
    
    /** 退出时的推广提示 */
    private static final String[] exitLines = { "更多精彩游戏", "尽在游戏频道", "mobile-games.example" };
    
    private Image lastImage;
    
    private byte state;
    
    /**
     * The state values 5, 6 and 7 choose the handlers in update and paint; any other value draws
     * and handles nothing.
     */
    private static final byte Confirm = 5;
    
    private static final byte Action = 6;
    
    private static final byte Cancel = 7;
    
    /**
     * The area is copied, so later changes to the caller's Rect do not move the text. The logo is
     * loaded once, here.
     */
    public PromoScreen(Rect area, String url) {
        this.setArea(area);
        this.url = url;
        loadLastImage();
    }
    
    public void setSize(int width, int height, boolean openAsync, boolean leftAlign) {
        this.width = width;
        this.height = height;
        this.centerX = this.width / 2;
        this.centerY = this.height / 2;
        
        this.openAsync = openAsync;
        this.leftAlign = leftAlign;
    }
    
    private void setArea(Rect area) {
        this.area = new Rect(area);
    }
    
    private void confirmAction() {
        if (MainGameCanvas.isOkPressed()) {
            // 直接打开游戏频道
            launch();
        } else if (MainGameCanvas.isCancelPressed()) {
            MainGameCanvas.getInstance().exitToMenu();
        }
    }
    
    private void paintMain(Graphics g) {
        GraphicsUtil.drawPanelBackground(g);
        
        paintLogo(g);
        
        drawLines(g, confirmLines);
        
        drawButtons(g, "确认", "返回");
    }
    
    /**
     * In Action, any move key returns to the menu and any fire key moves on to the Cancel step.
     */
    private void handleAction() {
        if (MainGameCanvas.isMoveAnyPressed()) {
            MainGameCanvas.getInstance().exitToMenu();
        } else if (MainGameCanvas.isFireAnyPressed()) {
            setState(Cancel);
        }
    }
    
    private void paintConfirm(Graphics g) {
        GraphicsUtil.drawPanelBackground(g);
        
        drawLines(g, quitLines);
        
        drawButtons(g, "否", "是");
    }
    
    /**
     * In the Cancel step, OK still opens the URL, while Cancel exits without opening it.
     */
    private void cancelAction() {
        if (MainGameCanvas.isOkPressed()) {
            launch();
        } else if (MainGameCanvas.isCancelPressed()) {
            MainGameCanvas.getInstance().exitGame();
        }
    }
    
    private void paintLogo(Graphics g) {
        if (this.lastImage != null) {
            g.drawImage(lastImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        }
    }
    
    private void drawLines(Graphics g, String[] lines) {
        // 画文字
        int rowSpace = 2;
        int lineHeight = GraphicsUtil.lineHeight;
        drawLinesIn(g, lines, this.area, lineHeight, rowSpace);
        
    }
    
    private static void drawLinesIn(Graphics g, String[] lines, Rect clip, int lineHeight, int rowSpace) {
        int lineCount = lines.length;
        int height = (lineHeight + rowSpace) * lineCount - rowSpace;
        
        // Shift binds looser than subtraction, so this is (clip.height − height) / 2. Example:
        // clip height 120 and 3 lines of 16 + 2 (height 52) give y = 34. Neither the x nor the y
        // of the clip is added.
        int y = clip.height - height >> 1; // 垂直居中
        int x = clip.centerX();// 水平居中
        
        int unit = lineHeight + rowSpace;
        
        for (int i = 0; i < lineCount; i++) {
            GraphicsUtil.drawShadowText(g, lines[i], x, y, 15790136, 8402984, Graphics.HCENTER | Graphics.TOP);
            y += unit;
        }
    }
    
    public void setState(byte state) {
        this.state = state;
        switch (this.state) {
        
        }
    }
    
    public void update() {
        switch (state) {
            case Confirm:
                confirmAction();
                break;
            case Action:
                handleAction();
                break;
            case Cancel:
                cancelAction();
                break;
            default:
                break;
        }
    }
    
    public void paint(Graphics g) {
        switch (state) {
            case Confirm:
                paintMain(g);
                break;
            case Action:
                paintConfirm(g);
                break;
            case Cancel:
                paintExit(g);
                break;
            default:
                break;
        }
    }
    
    private void loadLastImage() {
        if (lastImage == null) {
            // The logo comes from entry last.png of archive /r0. When lastImage is still null,
            // paintLogo just skips it.
            GraphicsUtil archive = GraphicsUtil.openArchive("/r0", false);
            lastImage = GraphicsUtil.createImage(archive.readEntry("last.png"));
        }
    }
    
    public void launch() {
        openAsync();
    }
    
    /**
     * With openAsync set, the request runs on a new thread through run(); otherwise it blocks the
     * calling frame.
     */
    private void openAsync() {
        if (openAsync) {
            new Thread(this).start();
        } else {
            openUrlAndExit();
        }
    }
    
    public void run() {
        openUrlAndExit();
    }
    
    /**
     * A failed request is only printed; exitGame runs whether or not the request succeeded and
     * whether or not url is null.
     */
    private void openUrlAndExit() {
        try {
            if (url != null) {
                GameMidlet.getInstance().platformRequest(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainGameCanvas.getInstance().exitGame();
    }
    
    private void drawButtons(Graphics g, String left, String right) {
        int leftX, leftX1;
        int rightX, rightX1;
        
        // When leftAlign is set the left label moves to the right edge, the same mirroring that
        // AbstractDialog.drawButton uses, with each side keeping its own anchor value.
        if (leftAlign) {
            leftX = width - 2;
            leftX1 = 40;
            rightX = 2;
            rightX1 = 36;
        } else {
            leftX = 2;
            leftX1 = 36;
            rightX = width - 2;
            rightX1 = 40;
        }
        int yy = height - 2;
        
        GraphicsUtil.drawShadowText(g, right, rightX, yy, 15790136, 8402984, rightX1);
        GraphicsUtil.drawShadowText(g, left, leftX, yy, 15790136, 8402984, leftX1);
    }
    
    private void paintExit(Graphics g) {
        GraphicsUtil.drawPanelBackground(g);
        paintLogo(g);
        drawLines(g, exitLines);
        drawButtons(g, "确认", "退出");
    }
    
}
