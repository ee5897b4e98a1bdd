package net.zenrora.horde;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntUnaryOperator;

/**
 * Groups nearby players into zones.
 *
 * <p>Seeded first-fit clustering: seeds are picked in random order, each claiming every
 * unassigned player within {@code radius} of the seed itself. Players are not chained through
 * each other, so two players near each other may still end up in different groups.
 */
public final class PlayerGrouping {

    /** A tracked player's position on the horizontal plane. */
    public record Point(double x, double z) {
    }

    private PlayerGrouping() {
    }

    /**
     * @param randomIndex a uniform random index in {@code [0, bound)}
     * @return groups of indices into {@code points}
     */
    public static List<List<Integer>> group(List<Point> points, double radius,
            IntUnaryOperator randomIndex) {
        List<Integer> unassigned = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            unassigned.add(i);
        }

        List<List<Integer>> groups = new ArrayList<>();
        // Each pass removes at least its seed, so the loop ends. Every index lands in exactly one
        // group, and empty input gives no groups.
        while (!unassigned.isEmpty()) {
            // applyAsInt yields an int, so this is remove(int index), not removal by value. The
            // operator must return a value in [0, unassigned.size()).
            int centerIndex = unassigned.remove(randomIndex.applyAsInt(unassigned.size()));
            Point center = points.get(centerIndex);

            List<Integer> group = new ArrayList<>();
            group.add(centerIndex);
            // Removing through the iterator is required here. Removing from the list during
            // iteration would throw ConcurrentModificationException.
            Iterator<Integer> iterator = unassigned.iterator();
            while (iterator.hasNext()) {
                int index = iterator.next();
                Point point = points.get(index);
                if (HordeMath.withinHorizontal(center.x(), center.z(), point.x(), point.z(), radius)) {
                    group.add(index);
                    iterator.remove();
                }
            }
            groups.add(group);
        }
        return groups;
    }
}
