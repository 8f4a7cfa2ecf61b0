package unnamed;

/** A trigger of the map: its tiles (short[2] x, y each) and the script they start. */
public final class TriggerEntry {
    public Object[] points;
    /**
     * Commands as String[] words, split at '/' and ',' by parseTriggers.
     */
    public Object[] script;

    public TriggerEntry(Object[] points, Object[] script) {
        this.points = points;
        this.script = script;
    }
}
