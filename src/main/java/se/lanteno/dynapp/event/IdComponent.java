package se.lanteno.dynapp.event;

/**
 * Base class to handle the Id used when the component was instantiated.
 */
public abstract class IdComponent implements Startable {
    /**
     * The id used when the component was instantiated.
     */
    private int sceneId;

    /**
     * The id is set only here and never changes afterwards.
     */
    public IdComponent(int sceneId) {
        this.sceneId = sceneId;
    }

    public int getSceneId() {
        return sceneId;
    }
}
