/*
 * A mutable holder that the adapter reads. The name is fixed at construction, while setValue
 * replaces value, complete and done together.
 */
package biz.obralin.toonrunner;

/**
 * One objective row of the results screen: the task's name, its value text, whether the task is
 * complete and whether the row has finished animating.
 */
public class ObjectiveViewData {
    private final String name;
    private String value;
    private boolean complete;
    /**
     * False until the first setValue call; the constructor does not set it.
     */
    private boolean done;

    public ObjectiveViewData(String name, String value, boolean complete) {
        this.name = name;
        this.value = value;
        this.complete = complete;
    }

    /**
     * All three fields are overwritten, so a caller must pass the current complete flag even when
     * only the text changes.
     */
    public void setValue(String value, boolean complete, boolean done) {
        this.value = value;
        this.complete = complete;
        this.done = done;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isDone() {
        return done;
    }
}
