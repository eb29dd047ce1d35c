/*
 * A singleton whose play and stop calls do nothing.
 */
package game.system;

/**
 * 声音管理。本游戏无声音（见帮助），所以播放与停止都不做任何事。
 */
public class SoundManager {
    private static SoundManager instance = new SoundManager();

    public static SoundManager getInstance() {
        return instance;
    }

    public void play(String id) {
    }

    public void stop(int id) {
    }
}
