/*
 * Collects the settings of a join between two open data sets through chained calls: join column
 * pairs from on(), output columns from select(), and a hint. finish() checks them, picks a join
 * class from the join type and hint, and hands itself to that class, which reads the settings back
 * through the getters. Each builder is meant for one finish(), because finish() drops both inputs.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.util.Tuple2;

public class JoinDataSetBuilder implements kd.bos.algo.JoinDataSet {

	private transient AbstractDataSet leftDataSet;
	private transient AbstractDataSet rightDataSet;

	private JoinType joinType;

	private ArrayList<Tuple2<String, String>> onList = new ArrayList<>();
	private String[] leftFields;
	private String[] rightFields;
	private JoinHint hint;

	public JoinDataSetBuilder(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinType joinType, JoinHint hint) {
		leftDataSet.checkClosed();
		rightDataSet.checkClosed();

		this.leftDataSet = leftDataSet;
		this.rightDataSet = rightDataSet;
		this.joinType = joinType;
		this.hint = hint;
	}

	@Override
	public kd.bos.algo.JoinDataSet on(String leftField, String rightField) {
		Field lf = leftDataSet.getRowMeta().getField(leftField);
		Field rf = rightDataSet.getRowMeta().getField(rightField);

		DataType dataType1 = lf.getDataType();
		DataType dataType2 = rf.getDataType();

		// The check runs one way only: the left column's type must accept the right column's type.
		// Each accepted pair is appended, so repeated on() calls build a multi-column key in call
		// order.
		if (!dataType1.acceptsType(dataType2))
			throw new AlgoException(String.format("Join on %s(%s) not same with %s(%s).", leftField, dataType1.getName(), rightField, dataType2.getName()));

		this.onList.add(new Tuple2<>(leftField, rightField));
		return this;
	}

	@Override
	public kd.bos.algo.JoinDataSet select(String[] leftFields, String[] rightFields) {
		this.leftFields = leftFields;
		this.rightFields = rightFields;
		return this;
	}

	@Override
	public kd.bos.algo.JoinDataSet select(String[] fields) {
		this.leftFields = fields;
		return this;
	}

	@Override
	public kd.bos.algo.JoinDataSet hint(JoinHint hint) {
		this.hint = hint;
		return this;
	}

	@Override
	public DataSet finish() {
		try {
			// A cross join needs no on() pairs or select() columns, so it returns before those
			// checks.
			if (this.joinType == JoinType.CROSS) {
				return new JvmCrossJoinDataSet(leftDataSet, rightDataSet, this);
			}

			if (onList.isEmpty())
				throw new AlgoException("on clause can't be null, please invoke on() before finish()");

			if (leftFields == null && rightFields == null)
				throw new AlgoException("leftFields and rightFields can't be null, please invoke select() before finish()");

			// With the HHJ hint, each of the four types maps to its own class and any other type
			// throws. Without it, INNER gets one class and every other type gets the non-inner
			// class.
			if (hint != null && hint.isUseHHJ()) {
				switch (joinType) {
				case INNER:
					return new HHJInnerJoinDataSet(leftDataSet, rightDataSet, this);
				case LEFT:
					return new HHJLeftJoinDataSet(leftDataSet, rightDataSet, this);
				case RIGHT:
					return new HHJRightJoinDataSet(leftDataSet, rightDataSet, this);
				case FULL:
					return new HHJFullJoinDataSet(leftDataSet, rightDataSet, this);
				default:
					throw new UnsupportedOperationException("NOT IMPLEMENTED OF JOINTYPE:" + joinType);
				}
			}

			if (JoinType.INNER == joinType)
				return new InnerJoinDataSet(leftDataSet, rightDataSet, this);
			else
				return new NotInnerJoinDataSet(leftDataSet, rightDataSet, this);
		}
		finally {
			// This runs whether a result was built or an exception was thrown, so afterwards the
			// builder holds neither input. on() reads the inputs, so it must be called before
			// finish().
			this.leftDataSet = null;
			this.rightDataSet = null;
		}
	}

    public JoinType getJoinType() {
        return joinType;
    }

    public List<Tuple2<String, String>> getOnList() {
		return onList;
	}

	public String[] getLeftFields() {
		return leftFields;
	}

	public String[] getRightFields() {
		return rightFields;
	}

	public JoinHint getJoinHint() {
        return hint;
    }
}
