/**
 * Exposes a two-entry int table of key codes along with everything inherited from GameConstants.
 */
public interface KeyCodes extends GameConstants {
    int[] keyCodes = { 5, 13};
}
