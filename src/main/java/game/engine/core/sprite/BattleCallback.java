// Engine: script runner handed to sprites, items and profiles (runs a script with its host object).
package game.engine.core.sprite;

public interface BattleCallback {
    void runScript(Object script, Object host);
}
