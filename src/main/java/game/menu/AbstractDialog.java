/*
 * Runs a two-step confirmation dialog whose long job runs on a background thread, and records
 * whether the job succeeded. setBounds lays out the text area, start2 enters the first prompt, and
 * the host then calls update and paint once per frame. update moves between the Confirm, Save,
 * WaitState, Done and Prohibit states on OK/Cancel presses, and each setState re-wraps that
 * state's text and resets scrolling. On OK in Save or Prohibit the subclass's run() starts on a
 * new thread and must call finish, which stores a one-byte record under storeName when the job
 * succeeds. Done and Cancel hand control to SessionHelper.
 */
package game.menu;

import app.GraphicsUtil;
import app.Rect;

import game.MainGameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Flow: Confirm, then Save, then WaitState on a worker thread, then Done. Prohibit offers a retry
 * back into WaitState. Subclasses supply run(), which reaches Done, or Prohibit on failure, through finish.
 */
public abstract class AbstractDialog implements Runnable {
    
    /** 确认提示 */
    private static final byte Confirm = 1;
    
    /** 二次确认 */
    private static final byte Save = 2;
    
    /** 等待界面 */
    private static final byte WaitState = 3;
    
    /** 完成 */
    private static final byte Done = 4;
    
    /** 失败重试 */
    private static final byte Prohibit = 5;
    
    /** 状态 */
    private byte state;
    
    /** 存档记录名 */
    protected String storeName;
    
    /** 屏幕宽度 */
    private int width;
    
    /** 屏幕高度 */
    private int height;
    
    /** 点击区域是否左右相反 */
    private boolean leftAlign;
    
    /** 文本内容 */
    private String[] lines;
    
    /** 文本滚动坐标 */
    private int scrollY;
    
    /** 文本内容高度 */
    private int contentHeight;
    
    /** 文本区域 */
    private Rect textArea;
    
    /** 文本边框区域 */
    private Rect buttonArea;
    
    /** 是否有滚动 */
    private boolean hasScroll;
    
    /**
     * The four prompt texts are shown in Confirm, Save, Done and Prohibit. Each must be non-null
     * before its state is entered, because setText passes it to wrapText, which calls length() on
     * it.
     */
    protected String textMain;
    
    protected String textSecond;
    
    protected String textThird;
    
    protected String textFourth;
    
    /** 已保存 */
    private boolean saved;
    
    public AbstractDialog() {
        super();
    }
    
    /**
     * Must run before start2, since setText reads textArea, which only layoutArea creates.
     */
    public void setBounds(int width, int height, boolean leftAlign) {
        this.width = width;
        this.height = height;
        this.leftAlign = leftAlign;
        layoutArea();
    }
    
    public void start2() {
        setState(Confirm);
    }
    
    /**
     * 当前状态
     * 
     * @param state_
     *            状态
     */
    protected void setState(byte state_) {
        // Each transition re-wraps that state's text, so the line list, content height and scroll
        // offset are reset every time, and a state re-entered starts scrolled to the top or
        // centred again.
        switch (state_) {
            case Confirm:
                setText(this.textMain);
                break;
            case Save:
                setText(this.textSecond);
                break;
            case WaitState:
                setText("请等待……");
                break;
            case Done:
                setText(this.textThird);
                break;
            case Prohibit:
                setText(this.textFourth);
                break;
            default:
                break;
        }
        state = state_;
    }
    
    /**
     * WaitState has no case, so input is ignored while the worker runs; only finish, called from
     * run(), moves the dialog out of it.
     */
    public void update() {
        switch (state) {
            case Confirm:
                autoScroll();
                // 确认操作
                if (MainGameCanvas.isOkPressed()) {
                    setState(Save);
                }
                // 取消操作
                else if (MainGameCanvas.isCancelPressed()) {
                    onCancel();
                }
                break;
            case Save:
                autoScroll();
                // 确认操作
                if (MainGameCanvas.isOkPressed()) {
                    // The state changes before the thread starts, so later frames no longer reach
                    // the Save case and cannot start a second worker.
                    setState(WaitState);
                    // 开启线程
                    runAsync();
                }
                // 取消操作
                else if (MainGameCanvas.isCancelPressed()) {
                    setState(Confirm);
                }
                break;
            case Done:
                autoScroll();
                if (MainGameCanvas.isOkPressed()) {
                    onConfirm();
                }
                break;
            case Prohibit:
                autoScroll();
                // 确认操作
                if (MainGameCanvas.isOkPressed()) {
                    // Retry from the failure screen starts a new thread running run() again.
                    setState(WaitState);
                    // 开启线程
                    runAsync();
                } else if (MainGameCanvas.isCancelPressed()) {
                    onCancel();
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * The button codes match the keys update reacts to: Confirm/Save draw 确认 and 返回, Done draws
     * 确定, and Prohibit draws 重试 and 取消. WaitState draws text only.
     */
    public void paint(Graphics g) {
        GraphicsUtil.drawPanelBackground(g);
        
        switch (state) {
            case Confirm:
            case Save:
                drawText(g, Graphics.LEFT | Graphics.TOP);
                
                drawButton(g, (byte) 7, (byte) 1);
                drawButton(g, (byte) 5, (byte) 2);
                break;
            case WaitState:
                drawText(g, Graphics.HCENTER | Graphics.TOP);
                break;
            case Done:
                drawText(g, Graphics.HCENTER | Graphics.TOP);
                
                drawButton(g, (byte) 1, (byte) 1);
                break;
            case Prohibit:
                drawText(g, Graphics.HCENTER | Graphics.TOP);
                
                drawButton(g, (byte) 6, (byte) 1);
                drawButton(g, (byte) 2, (byte) 2);
                break;
            default:
                break;
        }
    }
    
    // 绘制软按键; button: 文字编号, type: 1 第一个软键, 2 第二个软键
    private void drawButton(Graphics g, byte button, byte type) {
        
        int leftX, leftX1;
        int rightX, rightX1;
        
        // When leftAlign is set, the first soft key moves to the right edge and the second to the
        // left. Each x position keeps its own anchor value, which is passed as the last drawString
        // argument.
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
        
        int xx, xx1, yy;
        switch (type) {
            case 1:
                xx = leftX;
                xx1 = leftX1;
                break;
            case 2:
                xx = rightX;
                xx1 = rightX1;
                break;
            default:
                return;
        }
        yy = height - 2;
        
        // An unknown button code or type returns without drawing anything.
        String s = null;
        switch (button) {
            case 1:
                s = "确定";
                break;
            case 2:
                s = "取消";
                break;
            case 3:
                s = "是";
                break;
            case 4:
                s = "否";
                break;
            case 5:
                s = "返回";
                break;
            case 6:
                s = "重试";
                break;
            case 7:
                s = "确认";
                break;
            
            default:
                return;
        }
        
        g.setColor(16766720);
        
        g.drawString(s, xx, yy, xx1);
    }
    
    private void layoutArea() {
        // 计算文字显示坐标
        Font font = GraphicsUtil.getFont();
        int x = 5;
        int y = 5;
        
        // Example: width 240, height 320, font height 16 gives w = 230 and h = 320 − 18 − 7 = 295,
        // so textArea is (5, 5, 230, 295), and buttonArea, the frame drawn around the text, is (0,
        // 4, 240, 296).
        int w = width - x * 2;
        
        // 文本区域高度，底部留出按键位置
        int h = height - (font.getHeight() + 2) - y * 3 / 2;
        
        // 文本区域
        this.textArea = new Rect(x, y, w, h);
        this.buttonArea = new Rect(0, this.textArea.y - 1, width, this.textArea.height + 1);
    }
    
    private void setText(String text) {
        Font font = GraphicsUtil.getFont();
        
        this.lines = wrapText(text, this.textArea.width, font, 0);
        
        // Lines are font height plus a 2-pixel gap apart, with no gap after the last line.
        // Example: 3 lines at font height 16 give 18·3 − 2 = 52. Empty text gives no lines and a
        // height of −2.
        this.contentHeight = (font.getHeight() + 2) * this.lines.length - 2;
        
        hasScroll = computeScroll();
    }
    
    // 自动换行
    private static String[] wrapText(String s, int w, Font font, int lineSpace) {
        // Greedy wrap: characters are added while the running width stays within w. A newline ends
        // the line and is dropped. A character that does not fit ends the line and starts the next
        // one. Example: w = 30 with 10-pixel characters turns "abcdef" into ["abc", "def"], and
        // "ab\ncd" into ["ab", "cd"]. A trailing newline adds no empty line.
        int accWidth = 0, start = 0, index = 0, length = s.length();
        byte b = 0;
        // The initial capacity estimates the line count from the total string width.
        Vector v = new Vector(font.stringWidth(s) / w, 4);
        
        while (index < length) {
            int cw = 0;
            char ch = 0;
            for (; index < length; index++) {
                ch = s.charAt(index);
                if (ch == '\n') {
                    break;
                }
                cw = font.charWidth(ch);
                
                // 加上字符宽度行宽将大于指定宽度
                if (accWidth + cw > w) {
                    break;
                }
                accWidth += cw + lineSpace;
            }
            
            // b records why the scan stopped: 2 for a newline, 1 for a character that overflows,
            // and 0 at the end of the string.
            b = 0;
            if (index < length) {
                switch (s.charAt(index)) {
                    case '\n':
                        b = 2;
                        break;
                    /** 强制换行 */
                    default:
                        b = 1;
                        break;
                }
            }
            
            String append = index > start ? s.substring(start, index) : "";
            v.addElement(append);
            // index moves past the breaking character. For an overflow break both index and start
            // move back one, so that character begins the next line instead of being lost.
            index++;
            start = index;
            /** 强制换行：当前字符留到下一行 */
            if (b == 1) {
                start--;
                index--;
                accWidth = 0;
            } else {
                accWidth = 0;
            }
        }

        int size = v.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) v.elementAt(i);
        }
        return result;
    }
    
    // 自动滚动
    private void autoScroll() {
        // Holding up or down moves the text 4 pixels per frame, but only when computeScroll found
        // the text taller than the area. Up adds to scrollY, which moves the text down.
        if (hasScroll) {
            int scroll = 0;
            if (MainGameCanvas.isUpPressed()) { // 向上
                scroll = 4;
            } else if (MainGameCanvas.isDownPressed()) { // 向下
                scroll = -4;
            }
            
            if (scroll != 0) {
                scrollBy(scroll, true);
            }
        }
    }
    
    private void drawText(Graphics g, int flags) {
        GraphicsUtil.saveClip(g);
        
        GraphicsUtil.drawFrame(g, buttonArea);
        
        /** 文字显示颜色 */
        g.setColor(16766720);
        int x = this.textArea.x;
        if ((flags & Graphics.HCENTER) != 0) {
            x = this.textArea.centerX();
        }
        // scrollY is the absolute y of the first line, not an offset inside textArea.
        int y = this.scrollY;
        
        drawLines(g, lines, x, y, flags, g.getFont().getHeight(), 2);
        
        GraphicsUtil.restoreClip(g);
    }
    
    /**
     * Text taller than the area starts top-aligned and can scroll. Shorter text is centred
     * vertically about textArea.centerY(). Example: a height of 52 puts scrollY at centerY − 26.
     */
    private boolean computeScroll() {
        boolean b = false;
        // 内容高度大于区域高度
        if (this.contentHeight > this.textArea.height) {
            this.scrollY = this.textArea.y;// 上对齐
            b = true;
        }
        // 不超过区域高度
        else {
            this.scrollY = this.textArea.centerY() - this.contentHeight / 2;// 垂直居中
        }
        return b;
    }
    
    // direct: >0 向上; <0 向下
    // check: 是否需要限制在文本区域内
    private void scrollBy(int direct, boolean check) {
        // With check set, the text can't move below the area's top or leave a gap above its
        // bottom. Example: area y 5, height 295, content 400 gives a scrollY range of −100 to 5.
        scrollY += direct;
        if (check) {
            // 向上
            if (direct > 0) {
                // 不超过顶部
                if (scrollY > this.textArea.y) {
                    scrollY = this.textArea.y;
                }
            }
            // 向下
            else if (direct < 0) {
                // 不超过底部
                if (scrollY + contentHeight < this.textArea.y + this.textArea.height) {
                    scrollY = this.textArea.y + this.textArea.height - contentHeight;
                }
            }
        }
    }
    
    /**
     * @return the saved
     */
    public boolean isSaved() {
        return saved;
    }
    
    /**
     * Only success sets and persists the saved flag and reaches Done; failure ends in Prohibit.
     */
    protected void finish(boolean success) {
        // Called by the subclass, normally from run() on the worker thread. A failure leaves saved
        // untouched and writes nothing.
        if (success) {
            saved = true;
            saveState();
        }
        setState(success ? Done : Prohibit);
    }
    
    private void saveState() {
        // The record is a single byte, 1 when saved and 0 otherwise.
        byte[] data = new byte[1];
        data[0] = (byte) (saved ? 1 : 0);
        GraphicsUtil.writeRecord(storeName, data);
    }
    
    protected void loadState() {
        byte[] data = GraphicsUtil.readRecord(storeName);
        // A missing record, where readRecord returns null, reads as not saved.
        saved = data != null && data[0] == 1;
    }
    
    private void runAsync() {
        // Every call starts a new thread on this object's run(); nothing limits how many are
        // started.
        new Thread(this).start();
    }
    
    private void onConfirm() {
        SessionHelper.enter();
    }
    
    private void onCancel() {
        SessionHelper.leave();
    }
    
    // 画字符串
    public static void drawLines(Graphics g, String[] lines, int x, int y, int flags, int lineHeight, int rowSpace) {
        // Horizontal alignment is taken from flags in the order LEFT, HCENTER, RIGHT. The vertical
        // anchor is always TOP. With BOTTOM, y is first moved up by the block height so the text
        // ends at y.
        int lineCount = lines.length;
        
        int anchorH = Graphics.LEFT;
        int anchorV = Graphics.TOP;
        
        if ((flags & Graphics.LEFT) != 0) {
            anchorH = Graphics.LEFT;
        } else if ((flags & Graphics.HCENTER) != 0) {
            anchorH = Graphics.HCENTER;
        } else if ((flags & Graphics.RIGHT) != 0) {
            anchorH = Graphics.RIGHT;
        }
        
        if ((flags & Graphics.TOP) != 0) {
            anchorV = Graphics.TOP;
        } else if ((flags & Graphics.BOTTOM) != 0) {
            // 底部对齐：起点上移整段文本高度
            anchorV = Graphics.TOP;
            y -= totalHeight(lineHeight, rowSpace, lineCount);
        }
        
        int anchor = anchorH | anchorV;
        
        int unit = lineHeight + rowSpace;
        for (int i = 0; i < lineCount; i++) {
            // Null entries are skipped without moving y, so they take up no row.
            if (lines[i] != null) {
                g.drawString(lines[i], x, y, anchor);
                y += unit;
            }
        }
    }
    
    // 文本行数总高度
    public static int totalHeight(int lineHeight, int rowSpace, int lineCount) {
        // 最后一行不用加分隔，所以减一
        return (lineHeight + rowSpace) * lineCount - rowSpace;
    }
    
}
