/*
 * Maps each field's DataType to a Flink BasicTypeInfo by the constant's ordinal and builds the
 * RowXTypeInfo of a row.
 */
package kd.bos.algox.flink.type;

import kd.bos.algo.RowMeta;

import org.apache.flink.api.common.typeinfo.BasicTypeInfo;

public class TypeUtil {

	// In the order of kd.bos.algo.DataType's constants.
	private static final BasicTypeInfo<?>[] TYPES = { BasicTypeInfo.INT_TYPE_INFO, BasicTypeInfo.LONG_TYPE_INFO,
			BasicTypeInfo.DOUBLE_TYPE_INFO, BasicTypeInfo.BIG_DEC_TYPE_INFO, BasicTypeInfo.STRING_TYPE_INFO,
			BasicTypeInfo.BOOLEAN_TYPE_INFO };

	public static RowXTypeInfo toRowXType(RowMeta rowMeta) {
		BasicTypeInfo<?>[] types = new BasicTypeInfo<?>[rowMeta.getFieldCount()];
		for (int i = 0; i < types.length; i++) {
			// A field whose DataType has ordinal 3 gets BIG_DEC_TYPE_INFO; an ordinal of 6 or more
			// throws ArrayIndexOutOfBoundsException.
			types[i] = TYPES[rowMeta.getFields()[i].getDataType().ordinal()];
		}
		return new RowXTypeInfo(types);
	}
}
