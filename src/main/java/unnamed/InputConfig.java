package unnamed;

/**
 * Input settings of the text fields. maskIdlePasswordFully makes an idle password field fully
 * masked, so the next key replaces the whole text; nothing turns it on.
 */
public final class InputConfig {
    public static boolean maskIdlePasswordFully;
}
