/*
 * Builds the row iterator for non-inner joins, choosing between a nested join that probes one
 * stored side and a merge join on the join columns. The choice depends on the hint, on which
 * inputs already hold a store, on their row counts and on JoinPolicy's threshold. A side is
 * materialized with ensureStore() only after the cheaper checks have failed. When the right side
 * becomes the first input, two things swap together: makeTargetRowX replaces makeTargetRow and
 * getNotInnerType(true) replaces getNotInnerType(false), so the mode still follows the join's own
 * left and right.
 */
package kd.bos.algo.dataset.join;

import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

public class NotInnerJoinDataSet extends JoinDataSet {

    private JoinType joinType;
    private JoinHint joinHint;

    public NotInnerJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
        super(builder.getJoinType().getName(), leftDataSet, rightDataSet, builder);
        joinType = builder.getJoinType();
        // The builder takes a null hint as no hint.
        joinHint = builder.getJoinHint() == null ? new JoinHint() : builder.getJoinHint();
    }

    /**
     * x is true when the right input is passed first. FULL always gives Both. Otherwise Outter is
     * returned when the first input is the side this join type keeps, and Inner when it is the
     * other side. For example, LEFT with x false gives Outter and LEFT with x true gives Inner.
     * RIGHT with x true gives Outter and RIGHT with x false gives Inner.
     */
    private NotInnerType getNotInnerType(boolean x){
        if (JoinType.FULL == joinType)
            return NotInnerType.Both;
        else if ((JoinType.RIGHT == joinType && x) || (!(JoinType.RIGHT == joinType) && !x)){
            return NotInnerType.Outter;
        }else
            return NotInnerType.Inner;
    }

    @Override
    protected InnerRowIterator createIterator() {
        // Fails early on a closed data set, before either input is read.
        checkClosed();

        AbstractDataSet leftDataSet = this.getLeftDataSet();
        AbstractDataSet rightDataSet = this.getRightDataSet();
        // A merge hint wins over every size rule: both inputs stream through innerIterator() with
        // left first, and no store is looked at.
        if (this.joinHint.isUseMerge()) {
            return new NotInnerMergeJoinResult(leftDataSet.innerIterator(), leftDataSet.getRowMeta(),
                    this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                    rightDataSet.innerIterator(), rightDataSet.getRowMeta(),
                    this.getRightOrderItems(), this.getRightJoinOnColumns(), this::makeTargetRow, this.getNotInnerType(false), this.getSpanTag());
        }

        Store leftStore = leftDataSet.getStore();
        Store rightStore = rightDataSet.getStore();
        int leftSize, rightSize;
        // Both sides are already stored, so their sizes cost nothing. Ties (>=) keep left first.
        // Example with threshold 5000: left 10000 and right 3000 gives a nested join where left
        // rows probe the right store. Left 8000 and right 20000 has no nest hint and 8000 > 5000,
        // so it falls to a merge join with right first.
        if (leftStore != null && rightStore != null) {
            leftSize = leftStore.size();
            rightSize = rightStore.size();
            if (leftSize >= rightSize) {
                // A nest hint forces the nested join whatever the smaller side's size; otherwise
                // that side must be at or below the threshold.
                if (joinHint.isUseNest() || rightSize <= JoinPolicy.getThreshold()) {
                    return new NotInnerNestJoinResult(leftStore.getRowIterator(),
                            this.getLeftJoinOnColumns(), rightStore, rightDataSet.getRowMeta(), this.getRightJoinOnColumns(), this::makeTargetRow,
                            this.getNotInnerType(false));
                } else {
                    return new NotInnerMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                            rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            this.getRightOrderItems(), this.getRightJoinOnColumns(),
                            this::makeTargetRow, this.getNotInnerType(false), this.getSpanTag());
                }
            } else {
                if(joinHint.isUseMerge()){
                    return new NotInnerMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            this.getRightOrderItems(), this.getRightJoinOnColumns(),
                            leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                            this::makeTargetRowX, this.getNotInnerType(true), this.getSpanTag());
                }
                if (joinHint.isUseNest() || leftSize <= JoinPolicy.getThreshold()) {
                    return new NotInnerNestJoinResult(rightStore.getRowIterator(), this.getRightJoinOnColumns(),
                            leftStore, leftDataSet.getRowMeta(), this.getLeftJoinOnColumns(), this::makeTargetRowX,
                            this.getNotInnerType(true));
                } else {
                    return new NotInnerMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            this.getRightOrderItems(), this.getRightJoinOnColumns(),
                            leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                            this::makeTargetRowX, this.getNotInnerType(true), this.getSpanTag());
                }
            }
        } else if (leftStore != null) {

            leftSize = leftStore.size();
            // Only left is stored. If it is small enough, right streams against it and is never
            // materialized.
            if (leftSize <= JoinPolicy.getThreshold()) {
                return new NotInnerNestJoinResult(rightDataSet.innerIterator(), this.getRightJoinOnColumns(), leftStore,
                    leftDataSet.getRowMeta(), this.getLeftJoinOnColumns(), this::makeTargetRowX,
                    this.getNotInnerType(true));
            }
            // Right is materialized only now, to learn its size; the size() call relies on
            // ensureStore() leaving a store in place.
            rightDataSet.ensureStore();
            rightStore = rightDataSet.getStore();
            rightSize = rightStore.size();

            if (rightSize <= JoinPolicy.getThreshold()) {
                return new NotInnerNestJoinResult(leftStore.getRowIterator(), this.getLeftJoinOnColumns(),
                    rightStore, rightDataSet.getRowMeta(), this.getRightJoinOnColumns(), this::makeTargetRow,
                    this.getNotInnerType(false));
            }
            // Both sides now exceed the threshold. The larger side goes first, and because the
            // test is strict, equal sizes put right first, unlike the >= rule used when both were
            // already stored.
            if (joinHint.isUseNest()) {
                if (leftSize > rightSize) {
                    return new NotInnerNestJoinResult(leftStore.getRowIterator(), this.getLeftJoinOnColumns(),
                                rightStore, rightDataSet.getRowMeta(), this.getRightJoinOnColumns(), this::makeTargetRow,
                            this.getNotInnerType(false));
                } else {
                    return new NotInnerNestJoinResult(rightDataSet.innerIterator(), this.getRightJoinOnColumns(),
                                leftStore, leftDataSet.getRowMeta(), this.getLeftJoinOnColumns(), this::makeTargetRowX,
                            this.getNotInnerType(true));
                }
            } else {
                if (leftSize > rightSize) {
                    return new NotInnerMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                            rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            this.getRightOrderItems(), this.getRightJoinOnColumns(),
                            this::makeTargetRow, this.getNotInnerType(false), this.getSpanTag());
                } else {
                    return new NotInnerMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            this.getRightOrderItems(), this.getRightJoinOnColumns(),
                            leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                            this::makeTargetRowX, this.getNotInnerType(true), this.getSpanTag());
                }
            }
        } else {

            // Left has no store. Right is materialized if needed and checked first; left is
            // materialized only when right is too large for a nested join.
            if (rightStore == null) {
                rightDataSet.ensureStore();
                rightStore = rightDataSet.getStore();
            }
            rightSize = rightStore.size();
            if (rightSize <= JoinPolicy.getThreshold()) {
                return new NotInnerNestJoinResult(leftDataSet.innerIterator(), this.getLeftJoinOnColumns(),
                    rightStore, rightDataSet.getRowMeta(), this.getRightJoinOnColumns(), this::makeTargetRow,
                    this.getNotInnerType(false));
            }
            leftDataSet.ensureStore();
            leftStore = leftDataSet.getStore();
            leftSize = leftStore.size();
            // Mirror of the check above: a small left store is probed by the stored right rows.
            if (leftSize <= JoinPolicy.getThreshold()) {
                return new NotInnerNestJoinResult(rightStore.getRowIterator(), this.getRightJoinOnColumns(),
                    leftStore, leftDataSet.getRowMeta(), this.getLeftJoinOnColumns(), this::makeTargetRowX,
                    this.getNotInnerType(true));
            }
            // Same size rule as the left-only branch: strict comparison, so equal sizes put right
            // first with makeTargetRowX and getNotInnerType(true).
            if (joinHint.isUseNest()) {
                if (leftSize > rightSize) {
                    return new NotInnerNestJoinResult(leftStore.getRowIterator(), this.getLeftJoinOnColumns(),
                                rightStore, rightDataSet.getRowMeta(), this.getRightJoinOnColumns(), this::makeTargetRow,
                            this.getNotInnerType(false));
                } else {
                    return new NotInnerNestJoinResult(rightDataSet.innerIterator(), this.getRightJoinOnColumns(),
                                leftStore, leftDataSet.getRowMeta(), this.getLeftJoinOnColumns(), this::makeTargetRowX,
                            this.getNotInnerType(true));
                }
            } else {
                if (leftSize > rightSize) {
                    return new NotInnerMergeJoinResult(leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                            rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            this.getRightOrderItems(), this.getRightJoinOnColumns(),
                            this::makeTargetRow, this.getNotInnerType(false), this.getSpanTag());
                } else {
                    return new NotInnerMergeJoinResult(rightStore.getRowIterator(), rightDataSet.getRowMeta(),
                            this.getRightOrderItems(), this.getRightJoinOnColumns(),
                            leftStore.getRowIterator(), leftDataSet.getRowMeta(),
                            this.getLeftOrderItems(), this.getLeftJoinOnColumns(),
                            this::makeTargetRowX, this.getNotInnerType(true), this.getSpanTag());
                }
            }

        }
    }
}
