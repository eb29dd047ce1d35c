/*
 * A script node that sends a stored command to each of its target entries and then runs its
 * script.
 */
package game;

import java.io.DataInputStream;

/**
 * 脚本节点：GameScreen.runTrigger(id) 找到它后，先把命令发给它的目标实体（Behavior.onCommand），再运行它的脚本（runScript 的脚本序号）。
 */
public final class Trigger {
    public short id;
    private short script;
    // 目标：实体类型、实体ID、命令
    private short[][] targets;

    public void readState(DataInputStream in) throws Exception {
        id = in.readShort();
        script = in.readShort();
        // Target count, then three shorts per target.
        targets = new short[in.readShort()][3];
        for (int i = 0; i < targets.length; i++) {
            for (int j = 0; j < 3; j++) {
                targets[i][j] = in.readShort();
            }
        }
    }

    public boolean check() {
        GameScreen screen = GameScreen.getInstance();
        for (int i = 0; i < targets.length; i++) {
            // Each target must resolve to an entry, since the result is used directly.
            screen.findEntry(targets[i][0], targets[i][1]).onCommand(targets[i][2]);
        }
        // All commands are sent before the script starts.
        return screen.runScript(script);
    }
}
