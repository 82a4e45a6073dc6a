import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress and settings, kept as one record of a record store, together with the
 * values the screens hand to each other while the program runs (mode, menu positions). It is also
 * the model of the achievements list.
 */
public final class GameProgress {

    private static final String STORE_NAME = "progress";

    /**
     * Name and description label of each achievement; achievements 7 and 8 are granted in a round.
     */
    private static final int[][] ACHIEVEMENTS = { {111, 112}, {113, 114}, {115, 116}, {117, 118}, {119, 120}, {121, 122},
            {123, 124}, {125, 126}, {127, 128} };
    /**
     * Name label, price and the stage from which each combo of TrackPanel.getCombos() is for sale.
     */
    private static final int[] COMBO_NAMES = {140, 141, 142, 143, 144, 145, 146, 147};
    private static final int[] COMBO_PRICES = {0, 0, 150, 300, 450, 600, 800, 1000};
    private static final int[] COMBO_STAGES = {0, 0, 0, 0, 1, 1, 2, 2};
    /**
     * Bits of the combos every new game knows, 0 and 1.
     */
    private static final int START_COMBOS = 3;

    private static int nextCombo = 2;

    public int money = 0;
    public int stage = 0;
    /**
     * The game type MenuScreen asks for (0, or 4 from entry 169), then the round's mode (0 for 104,
     * 1 for 106, 2 for 107); -1 when none is chosen.
     */
    public int mode = -1;
    public boolean musicEnabled = true;
    public int characterIndex = -1;
    public int savedCursor = 0;
    public int savedState = -1;
    public Vector menuStack = null;
    public Vector menuCursors = null;
    /**
     * True until the title page has been shown in this run of the program.
     */
    public boolean autoOpen = true;

    private boolean underway = false;
    private int tips = 0;
    private int achievements = 0;
    private int knownCombos = START_COMBOS;
    private int[] best = new int[2];

    /**
     * Reads the saved record; with none, a new game starts.
     */
    public GameProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                money = in.readInt();
                stage = in.readInt();
                musicEnabled = in.readBoolean();
                characterIndex = in.readInt();
                underway = in.readBoolean();
                tips = in.readInt();
                achievements = in.readInt();
                knownCombos = in.readInt();
                for (int i = 0; i < best.length; i++) {
                    best[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateNextCombo();
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(money);
            out.writeInt(stage);
            out.writeBoolean(musicEnabled);
            out.writeInt(characterIndex);
            out.writeBoolean(underway);
            out.writeInt(tips);
            out.writeInt(achievements);
            out.writeInt(knownCombos);
            for (int i = 0; i < best.length; i++) {
                out.writeInt(best[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The answer to the title page's sound question.
     */
    public void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public void saveHistory(Vector stack, Vector cursors) {
        menuStack = stack;
        menuCursors = cursors;
    }

    public boolean shouldShowTip(int bit) {
        return (tips & bit) == 0;
    }

    public void markTipShown(int bit) {
        tips |= bit;
        save();
    }

    /**
     * A game is under way from the first visit of the game screen after a new game.
     */
    public boolean isGameUnderway() {
        return underway;
    }

    /**
     * A new game: money, stage, bests, combos and character go back to their start; settings,
     * tips and achievements are kept.
     */
    public void resetProgress() {
        money = 0;
        stage = 0;
        characterIndex = -1;
        knownCombos = START_COMBOS;
        best = new int[2];
        updateNextCombo();
    }

    public void clearGameUnderway() {
        underway = false;
        save();
    }

    public void markGameUnderway() {
        underway = true;
        save();
    }

    /**
     * Grants the achievements that follow from the progress, then saves: passing Freestyle (0)
     * and Notes (1), a perfect round (2), holding 1000 (3) and 5000 coins (5), knowing every combo
     * (4) and full progress (6). Achievements 7 and 8 are granted in rounds.
     */
    public void grantAchievements() {
        boolean[] earned = {isPassing(best[0]), isPassing(best[1]), best[0] == 100 || best[1] == 100, money >= 1000,
                knownCombos == (1 << COMBO_NAMES.length) - 1, money >= 5000, getOverallProgress() == 100};
        for (int i = 0; i < earned.length; i++) {
            if (earned[i]) {
                unlockAchievement(i);
            }
        }
        save();
    }

    public void addMoney(int amount) {
        money += amount;
    }

    public int getUnlockedMask() {
        return knownCombos;
    }

    /**
     * Keeps the percent as the best of the current mode; true when it beats the best so far.
     */
    public boolean recordPercent(int percent) {
        if (mode < 0 || mode >= best.length || percent <= best[mode]) {
            return false;
        }
        best[mode] = percent;
        return true;
    }

    /**
     * The mean of the best percents of the modes.
     */
    public int getOverallProgress() {
        int sum = 0;
        for (int i = 0; i < best.length; i++) {
            sum += best[i];
        }
        return sum / best.length;
    }

    /**
     * A round passes from 50 percent on.
     */
    public static boolean isPassing(int percent) {
        return percent >= 50;
    }

    /**
     * The progress bonus is paid once every mode has been passed.
     */
    public boolean hasProgressBonus() {
        for (int i = 0; i < best.length; i++) {
            if (!isPassing(best[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * The first combo not yet known, the one a round teaches.
     */
    public static int currentComboIndex() {
        return nextCombo;
    }

    private void updateNextCombo() {
        nextCombo = 0;
        while (nextCombo < COMBO_NAMES.length - 1 && (knownCombos & (1 << nextCombo)) != 0) {
            nextCombo++;
        }
    }

    /**
     * 0 locked, 1 for sale and affordable, 2 for sale, 3 known.
     */
    public int getComboState(int combo) {
        if ((knownCombos & (1 << combo)) != 0) {
            return 3;
        }
        if (COMBO_STAGES[combo] > stage) {
            return 0;
        }
        return money >= COMBO_PRICES[combo] ? 1 : 2;
    }

    public int getComboNameId(int combo) {
        return COMBO_NAMES[combo];
    }

    public int getComboPrice(int combo) {
        return COMBO_PRICES[combo];
    }

    /**
     * The best percent of a mode (option 0 for 104, 1 for 106); the game type does not change it.
     */
    public int getModeProgress(int mode, int option) {
        if (option < 0 || option >= best.length) {
            return 0;
        }
        return best[option];
    }

    /**
     * The first mode is always open; each further one opens once the one before it is passed.
     */
    public boolean isModeUnlocked(int mode) {
        if (mode <= 0) {
            return mode == 0;
        }
        return mode <= best.length && isPassing(best[mode - 1]);
    }

    /**
     * Items (180 to 182) are sold in a shop this program does not hold, so none is equipped.
     */
    public int getEquippedItem(int character) {
        return 0;
    }

    public void unlockAchievement(int n) {
        achievements |= 1 << n;
    }

    public int itemCount() {
        return ACHIEVEMENTS.length;
    }

    /**
     * The name label of the achievement at a list position; iconIndex gives its icon.
     */
    public int getItemNameId(int index) {
        return ACHIEVEMENTS[index][0];
    }

    /**
     * The description label of the achievement at a list position.
     */
    public int getItemTextId(int index) {
        return ACHIEVEMENTS[index][1];
    }

    public boolean isUnlocked(int slot) {
        return (achievements & (1 << slot)) != 0;
    }

    /**
     * The list shows the achievements in their own order, so a position is its slot.
     */
    public int getSlot(int index) {
        return index;
    }

    /**
     * The icon (0 to 4, images 52 to 56) of an achievement's name label; the five icons repeat.
     */
    public static int iconIndex(int labelId) {
        return ((labelId - ACHIEVEMENTS[0][0]) >> 1) % 5;
    }
}
