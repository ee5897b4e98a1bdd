/*
 * Connects NeoForge game events to the per-level HordeManager, which holds raid state. Raid
 * membership lives in each mob's persistent data under Horde.HORDE_ID_TAG, so a tagged mob rejoins
 * its raid through onEntityJoin whenever it enters a level. Deaths and removals are reported back
 * as lost members, and natural despawning is denied while the raid is active. The other handlers
 * refuse or interrupt sleep under an active raid, stop sleep from skipping time, hand out pending
 * effects on respawn and register the command. Ticking, joining and member removal are handled
 * only in the overworld.
 */
package net.zenrora.horde;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobDespawnEvent;
import net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.SleepFinishedTimeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Game-bus listeners: drive the manager, survey spawned mobs, enforce bed rules. */
public final class HordeEvents {
    private HordeEvents() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Only the post-tick of the server overworld drives the manager. Managers of other
        // dimensions are never ticked here.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            HordeManager.get(level).tick(level);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof Mob mob) {
            CompoundTag data = mob.getPersistentData();
            // Migration runs before the contains check, so that check sees the tags in their
            // current form.
            Horde.migrateLegacyTags(data);
            if (!data.contains(Horde.HORDE_ID_TAG)) {
                return;
            }
            // The tag is known to exist here, so 0 comes back only if it holds a non-integer
            // value.
            int hordeId = data.getIntOr(Horde.HORDE_ID_TAG, 0);
            boolean overworld = level.dimension() == Level.OVERWORLD;
            // Outside the overworld the manager is not asked, and the mob counts as a non-member.
            boolean member = overworld && HordeManager.get(level).onMobJoined(mob, hordeId);
            if (!member) {
                // Tagged mob of a raid that is no longer active: a despawn-at-dawn mob in the
                // overworld is kept out of the level, any other one is untagged.
                if (overworld && data.getBooleanOr(Horde.DESPAWN_AT_DAWN_TAG, false)) {
                    // Cancelling the join keeps the entity from being added to the level at all.
                    event.setCanceled(true);
                    return;
                }
                data.remove(Horde.HORDE_ID_TAG);
                data.remove(Horde.DESPAWN_AT_DAWN_TAG);
                return;
            }
            // The join event can fire again for the same mob object. Checking for an existing goal
            // first keeps at most one seek goal per mob.
            boolean hasGoal = mob.goalSelector.getAvailableGoals().stream()
                    .anyMatch(g -> g.getGoal() instanceof SeekPlayerGoal);
            if (!hasGoal) {
                mob.goalSelector.addGoal(SeekPlayerGoal.PRIORITY, new SeekPlayerGoal(mob, hordeId));
            }
            boolean hasAggression = mob.targetSelector.getAvailableGoals().stream()
                    .anyMatch(g -> g.getGoal() instanceof HordeAggressionGoal);
            // Only neutral mobs get the aggression target goal. Hostile mobs already target
            // players on their own.
            if (mob instanceof NeutralMob && !hasAggression) {
                mob.targetSelector.addGoal(HordeAggressionGoal.PRIORITY, new HordeAggressionGoal(mob, hordeId));
            }
        }
    }

    /**
     * At LOWEST priority this runs after other listeners and is skipped if one of them cancels the
     * death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        memberGone(event.getEntity());
    }

    // Killed, discarded and dimension-changed mobs count as gone; unloading does not.
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        var reason = event.getEntity().getRemovalReason();
        if (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED
                || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            memberGone(event.getEntity());
        }
    }

    /**
     * Untagged mobs and mobs outside the overworld are ignored. The manager gets the raid id and
     * the mob's UUID.
     */
    private static void memberGone(Entity entity) {
        if (entity.level() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) {
            CompoundTag data = entity.getPersistentData();
            if (data.contains(Horde.HORDE_ID_TAG)) {
                HordeManager.get(level).onMobRemoved(data.getIntOr(Horde.HORDE_ID_TAG, 0), entity.getUUID());
            }
        }
    }

    // Mobs of an active raid never despawn naturally.
    @SubscribeEvent
    public static void onMobDespawn(MobDespawnEvent event) {
        var mob = event.getEntity();
        if (mob.level() instanceof ServerLevel level) {
            CompoundTag data = mob.getPersistentData();
            // Unlike the tick and join handlers, this asks the manager of the mob's own level,
            // whatever the dimension.
            if (data.contains(Horde.HORDE_ID_TAG)
                    && HordeManager.get(level).activeHorde(data.getIntOr(Horde.HORDE_ID_TAG, 0)) != null) {
                event.setResult(MobDespawnEvent.Result.DENY);
            }
        }
    }

    // No sleeping while an active raid covers the player.
    @SubscribeEvent
    public static void onCanPlayerSleep(CanPlayerSleepEvent event) {
        var player = event.getEntity();
        // Only set when no other problem is already set, so an existing refusal reason is kept.
        if (event.getProblem() == null && HordeManager.get(player.level()).activeHordeCovering(player) != null) {
            event.setProblem(new Player.BedSleepingProblem(Horde.noSleepMessage()));
        }
    }

    // A sleeping player covered by an active raid wakes up, with an action-bar message.
    @SubscribeEvent
    public static void onCanContinueSleeping(CanContinueSleepingEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs only if sleeping would otherwise continue. Passing true shows the message on
            // the action bar instead of in chat.
            if (event.mayContinueSleeping()
                    && HordeManager.get(player.level()).activeHordeCovering(player) != null) {
                event.setContinueSleeping(false);
                player.displayClientMessage(Horde.noSleepMessage(), true);
            }
        }
    }

    // While a raid is active, sleeping does not skip the time.
    @SubscribeEvent
    public static void onSleepFinished(SleepFinishedTimeEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.dimension() == Level.OVERWORLD
                && HordeManager.get(level).hasActive()) {
            // Setting the new time to the current day time means waking up advances nothing. The
            // check uses hasActive, so any active raid counts, wherever the sleepers are.
            event.setTimeAddition(level.getDayTime());
        }
    }

    // A respawned player receives any raid effects still pending for them.
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Respawned players are sent to the manager of the level they respawn in.
            HordeManager.get(player.level()).deliverPendingEffects(player);
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        HordeCommand.register(event.getDispatcher());
    }
}
