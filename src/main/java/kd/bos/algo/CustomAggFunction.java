package kd.bos.algo;

/**
 * A caller's own aggregate: a value per group, fed each row's value, then turned into the result.
 */
public abstract class CustomAggFunction<T> {

	private DataType resultType;

	public CustomAggFunction(DataType resultType) {
		this.resultType = resultType;
	}

	public DataType getResultType() {
		return resultType;
	}

	public abstract T newAggValue();

	public abstract T addValue(T aggValue, Object value);

	public Object getResult(T aggValue) {
		return aggValue;
	}
}
