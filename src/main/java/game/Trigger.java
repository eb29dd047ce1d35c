package game;

import java.io.DataInputStream;

/**
 * 脚本节点：GameScreen.checkNpc(id) 找到它后运行它的脚本（buildMenuActions 的菜单序号）。
 */
public final class Trigger {
    public short id;
    private short script;

    public void readState(DataInputStream in) throws Exception {
        id = in.readShort();
        script = in.readShort();
    }

    public boolean check() {
        return GameScreen.getInstance().buildMenuActions(script);
    }
}
