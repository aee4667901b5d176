package composer;

// A media job whose progress a StateListener follows
public interface ComposerState {
}
