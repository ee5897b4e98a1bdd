// Stand-in for the game's GoalSelector: each tick stops goals that cannot continue, ticks the running
// ones and starts those that can be used, lowest priority number first.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return goals;
    }

    public void tick() {
        List<WrappedGoal> sorted = goals.stream().sorted(Comparator.comparingInt(WrappedGoal::getPriority)).toList();
        for (WrappedGoal goal : sorted) {
            if (goal.isRunning() && !goal.getGoal().canContinueToUse()) {
                goal.stop();
            }
        }
        for (WrappedGoal goal : sorted) {
            if (goal.isRunning()) {
                goal.getGoal().tick();
            }
        }
        for (WrappedGoal goal : sorted) {
            if (!goal.isRunning() && goal.getGoal().canUse()) {
                goal.start();
            }
        }
    }
}
