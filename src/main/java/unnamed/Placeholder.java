package unnamed;

/**
 * An empty placeholder class.
 */
public final class Placeholder {
    public Placeholder() {}
    /**
     * Both arguments are ignored; neither constructor sets any state.
     */
    public Placeholder(int param, int param2) {
    }
}
