package classes;

/** Steps the fight tests add to MachineryRun's: fighters and effects by type, facing, the pause menu's Restart. */
final class FightRun {
    /**
     * Throws ClassCastException if the actor with that id is not a CombatUnit.
     */
    static CombatUnit fighter(int id) {
        return (CombatUnit) MachineryRun.actor(id);
    }

    /** The first live actor of the type, or null. */
    static Actor find(int type) {
        // Only the first actorCountOf entries of the array are live actors.
        GameScene level = GameRun.game.game;
        for (int i = 0; i < GameScene.actorCountOf(level); i++) {
            if (GameScene.actorsOf(level)[i].typeIndex == type) {
                return GameScene.actorsOf(level)[i];
            }
        }
        return null;
    }

    static int count(int type) {
        GameScene level = GameRun.game.game;
        int n = 0;
        for (int i = 0; i < GameScene.actorCountOf(level); i++) {
            if (GameScene.actorsOf(level)[i].typeIndex == type) {
                n++;
            }
        }
        return n;
    }

    /** Puts the player at x on his floor, standing and facing the given way (a shortcut over ground the level tests elsewhere). */
    static void place(int x, boolean right) throws Exception {
        // Under the game's lock, so the game thread never moves a half-placed player.
        synchronized (GameRun.game) {
            CombatUnit player = MachineryRun.player();
            player.posX = (short) x;
            player.facingRight = right;
            // The stand frame makes him stand, whatever frame he was in.
            player.setFrame(player.standFrame);
        }
        // Gives the game a few frames to run from the new spot.
        Thread.sleep(150);
    }

    /** Restarts the level from the pause menu (left soft key, Down to Restart, fire). */
    static void restart() throws Exception {
        GameRun.press(GameRun.LEFT_SOFT);
        // The left soft key must have opened the pause menu; otherwise Down and fire would act on
        // the level itself.
        if (!GameRun.game.game.paused) {
            throw new AssertionError("no pause menu");
        }
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        if (!MachineryRun.waitFor(new MachineryRun.Until() {
            boolean done() {
                // Unpaused with the player back under x 200, near the level's start, marks the
                // restart as done.
                return !GameRun.game.game.paused && MachineryRun.player().posX < 200;
            }
        }, 5000)) {
            throw new AssertionError("the level did not restart");
        }
    }
}
