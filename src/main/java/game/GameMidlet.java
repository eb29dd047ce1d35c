/*
 * Starts the game as a MIDlet: the constructor records the single instance, takes the Display and
 * builds the main canvas. startApp starts the canvas thread and makes the canvas current, pauseApp
 * shuts the canvas down, and destroyApp stops its thread. getInstance gives other code access to
 * the running MIDlet.
 */
package game;

import app.GameCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主控类
 *
 * 游戏流程与场景管理，显示切换线程启动等
 */
public final class GameMidlet extends MIDlet {
    // 静态变量 当前程序运行实例
    private static GameMidlet instance;
    protected Display   display;    // 显示设备管理器
    protected GameCanvas        game;       // 主屏对象

    public GameMidlet() {
        instance = this;                    //当前程序实例
        display = Display.getDisplay(this);	//屏幕
        // The canvas is built once; startApp runs again on every resume and reuses it.
        game = new MainGameCanvas();
    }

    // 启动或恢复运行
    protected void startApp() {
        try {
            game.startThread();     //启动主线程
            setScreen(game);    //显示主屏幕画面
        } catch (Exception e) {     //异常
            e.printStackTrace();    //输出错误信息
        }
    }

    // 暂停运行
    protected void pauseApp() {
        game.shutdown();
    }

    // 退出运行
    public void exit() {
        // Stops the game thread before notifying the platform, because notifyDestroyed does not
        // call destroyApp.
        destroyApp(true);
        super.notifyDestroyed();
    }

    // 资源销毁与释放
    protected void destroyApp(boolean unconditional) {
        game.stopThread();      // 停止线程
    }

    // 获取当前Midlet
    public static GameMidlet getInstance() {
        return instance;
    }

    // 设置显示的对象
    public void setScreen(Displayable next) {
        display.setCurrent(next);
    }

    // 设置震动
    public boolean vibrate(int duration) {
        // Returns false without vibrating unless GameCanvas.fullScreen is set.
        if (!GameCanvas.fullScreen) {
            return  false;
        } else {
            return display.vibrate(duration);
        }
    }

}
