// Engine: receives a map's objects while it loads (addObject) and runs scripts for the map (runScript).
package game.engine.core.sprite;

public interface ScriptListener {
    MapObject addObject(MapObject object);

    void runScript(Object script, Object host);
}
