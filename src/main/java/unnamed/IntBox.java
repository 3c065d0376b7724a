package unnamed;

/** A mutable int. */
public final class IntBox {
    public int value;
}
