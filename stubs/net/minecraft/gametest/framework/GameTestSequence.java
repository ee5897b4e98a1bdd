// Stand-in for the game's GameTestSequence: steps run tick by tick after the test function.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

public class GameTestSequence {
    /** One step: runs on a tick and tells whether it is done. */
    private interface Step {
        boolean tick();
    }

    private final GameTestHelper helper;
    private final Deque<Step> steps = new ArrayDeque<>();
    private String lastFailure = "sequence did not finish";

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    /** Retried each tick until it stops throwing. */
    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(() -> {
            try {
                check.run();
                return true;
            } catch (RuntimeException e) {
                lastFailure = e.getMessage();
                return false;
            }
        });
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(() -> {
            action.run();
            return true;
        });
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        int[] waited = {0};
        steps.add(() -> {
            if (waited[0]++ < ticks) {
                return false;
            }
            action.run();
            return true;
        });
        return this;
    }

    public GameTestSequence thenExecuteFor(int ticks, Runnable action) {
        int[] ran = {0};
        steps.add(() -> {
            action.run();
            return ++ran[0] >= ticks;
        });
        return this;
    }

    public void thenSucceed() {
        steps.add(() -> {
            helper.succeed();
            return true;
        });
    }

    /** Runs this tick's steps: every step that finishes lets the next one run in the same tick. */
    public void tick() {
        while (!steps.isEmpty() && steps.peek().tick()) {
            steps.poll();
        }
    }

    /** The message of the last failed wait, the reason at a timeout. */
    public String lastFailure() {
        return lastFailure;
    }
}
