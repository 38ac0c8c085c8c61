package unnamed;

/**
 * The saved send count of one purchase slot, with the rule it counts against.
 */
public final class StyleRecord {
    public int group;
    public int subgroup;
    public int slot;
    public int code;
    public int sentCount;
    public SmsRule current;

    public StyleRecord(int group, int subgroup, int slot, int code, int sentCount, SmsRule rule) {
        this.group = group;
        this.subgroup = subgroup;
        this.slot = slot;
        this.code = code;
        this.sentCount = sentCount;
        this.current = rule;
    }
}
