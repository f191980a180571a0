/**
 * Tracks the current world and stage as 1-based bytes, with index accessors that subtract 1, plus
 * per-world progress in two 16-entry arrays. `advanceStage` records the finished stage in
 * `stageProgress`, raises `bestProgress` if that is higher, saves, and moves to the next stage.
 * After stage 3 it moves to stage 1 of the next world and saves again. It returns false only when
 * stage 3 of world 16 is finished. For example, finishing world 2 stage 3 sets entry 1 to 3, then
 * moves to world 3 stage 1 and sets entry 2 to 1. `isAllComplete` checks that entries 0 to 14 of
 * `stageProgress` all equal 3.
 */
public final class LevelProgress {
    private static byte currentWorld;
    private static byte currentStage;
    public static byte[] stageProgress = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};
    public static byte[] bestProgress = new byte[]{0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};

    public static void loadState(byte[] state) {
        currentWorld = state[0];
        currentStage = state[1];
    }

    public static void setWorld(byte world) {
        currentWorld = world;
    }

    public static void setStage(byte stage) {
        currentStage = stage;
    }

    public static byte getWorld() {
        return currentWorld;
    }

    public static byte getStage() {
        return currentStage;
    }

    public static int getWorldIndex() {
        return currentWorld - 1;
    }

    public static int getStageIndex() {
        return currentStage - 1;
    }

    public static boolean advanceStage() {
        stageProgress[currentWorld - 1] = currentStage;
        if (bestProgress[currentWorld - 1] < currentStage) {
            bestProgress[currentWorld - 1] = currentStage;
        }

        ++currentStage;
        SaveData.saveGame(bestProgress);
        if (currentStage == 4) {
            if (currentWorld == 16) {
                return false;
            }

            if (currentWorld == 8) {
            }

            ++currentWorld;
            currentStage = 1;
            stageProgress[currentWorld - 1] = currentStage;
            if (bestProgress[currentWorld - 1] < currentStage) {
                bestProgress[currentWorld - 1] = currentStage;
            }

            SaveData.saveGame(bestProgress);
        }

        return true;
    }

    public static boolean isAllComplete() {
        for (int i = 0; i < stageProgress.length - 1; i++) {
            if (stageProgress[i] != 3) {
                return false;
            }
        }

        return true;
    }
}
