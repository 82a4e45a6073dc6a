/**
 * Base of KeyCodes; it declares nothing of its own.
 */
public interface GameConstants {
}
