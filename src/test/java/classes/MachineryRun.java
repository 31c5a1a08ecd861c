package classes;

/** Steps the machinery tests share: start a shipped level from the menu, move the player, wait for the game. */
final class MachineryRun {
    /**
     * done may throw, so conditions can read fields by reflection, as dialog() does.
     */
    abstract static class Until {
        abstract boolean done() throws Exception;
    }

    /** Starts level 1..8 as a player does: New game for level 1, else Select level (as if reached), then skips its comic or briefing. */
    static GameScene startLevel(int level) throws Exception {
        GameRun.start();
        if (GameRun.game.state == 4) {
            GameRun.press(GameRun.LEFT_SOFT);
            GameRun.press(GameRun.UP);
            GameRun.press(GameRun.FIRE);
        }
        // Zero-based and set before the menu opens, so the menu already lists this level: level 6
        // stores 5.
        GameScreen2.options[4] = (byte) (level - 1);
        GameRun.toMainMenu();
        if (level == 1) {
            GameRun.choose("New game");
        } else {
            GameRun.choose("Select level");
            if (!GameRun.await(true, 90, 2000)) {
                throw new AssertionError("no level select");
            }
            // The level list is zero-based: level n is entry n - 1.
            GameRun.choose(((String[]) GameRun.get(GameRun.get(GameRun.game, "menu"), "level_menu_items"))[level - 1]);
        }
        if (!waitFor(new Until() {
            boolean done() {
                // The level shows either a comic or a briefing first, and both states are
                // accepted.
                return GameRun.game.state == 2 || GameRun.game.state == 5;
            }
        }, 10000)) {
            throw new AssertionError("no comic or briefing before level " + level);
        }
        GameRun.press(GameRun.LEFT_SOFT);
        // Checks both the state and that the running level is the zero-based one asked for.
        if (!GameRun.await(false, 4, 10000) || GameRun.game.getLevel() != level - 1) {
            throw new AssertionError("level " + level + " did not start");
        }
        return GameRun.game.game;
    }

    /**
     * The condition is checked before each 20 ms sleep. It returns false only after a failed check
     * past the deadline.
     */
    static boolean waitFor(Until until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!until.done()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static Actor actor(int id) {
        // The id is narrowed to a byte, so ids above 127 wrap around.
        return GameRun.game.game.getActor((byte) id);
    }

    static CombatUnit player() {
        return (CombatUnit) GameRun.game.game.playerActor;
    }

    /** Puts the player at x on the floor he stands on, facing right (a shortcut over ground the level tests elsewhere). */
    static void place(int x) throws Exception {
        synchronized (GameRun.game) {
            player().posX = (short) x;
            player().facingRight = true;
        }
        // Gives the game loop time to act on the new position before the test goes on.
        Thread.sleep(150);
    }

    /** Takes the guards with these ids out of the level, so they do not shoot into a cutscene the test walks straight into. */
    static void clearGuards(int[] ids) {
        synchronized (GameRun.game) {
            for (int i = 0; i < ids.length; i++) {
                GameRun.game.game.removeActor(actor(ids[i]));
            }
        }
    }

    static boolean scriptRunning() {
        // A level script runs for as long as placeholderActor holds one.
        return GameRun.game.game.placeholderActor.getScript() != null;
    }

    /** The first line of the letterbox dialog, or null when none shows. */
    static String dialog() throws Exception {
        String[] lines = (String[]) GameRun.get(GameRun.game, "dialogLines");
        // Only the first line is returned. A non-null array means a dialog shows.
        return lines == null ? null : lines[0];
    }

    static boolean awaitDialog(final String first, long millis) throws Exception {
        return waitFor(new Until() {
            boolean done() throws Exception {
                return first.equals(dialog());
            }
        }, millis);
    }

    /** Holds a key until the condition holds (or the time is up), then lets it go. */
    static boolean holdUntil(int keyCode, Until until, long millis) throws Exception {
        GameScreen2.screen.keyPressed(keyCode);
        try {
            return waitFor(until, millis);
        } finally {
            // The key is released in finally, even when the condition throws or times out, so it
            // never stays held into the next step.
            GameScreen2.screen.keyReleased(keyCode);
            Thread.sleep(100);
        }
    }

    static boolean awaitScriptStart(long millis) throws Exception {
        return waitFor(new Until() {
            boolean done() {
                return scriptRunning();
            }
        }, millis);
    }

    /** Waits until the level script is over, answering its messages with fire. */
    static boolean awaitScriptEnd(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Goes on while a script runs or a dialog is open, so a message left open after the script
        // ends still gets answered.
        while (scriptRunning() || dialog() != null) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            if (dialog() != null) {
                GameRun.press(GameRun.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        return true;
    }
}
