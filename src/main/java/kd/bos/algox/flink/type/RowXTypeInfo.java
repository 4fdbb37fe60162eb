/*
 * Builds the Flink serializer and key comparator for RowX records from one BasicTypeInfo per
 * field, in field order. The serializer writes a null flag for every field, then the non-null
 * values. The comparator finds each order item's field by name in the RowMeta and compares those
 * fields in order through null-aware wrappers. Neither supports copying, duplicating the
 * comparator or normalized keys; those calls throw UnsupportedOperationException.
 */
package kd.bos.algox.flink.type;

import java.io.IOException;
import java.math.BigDecimal;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeinfo.BasicTypeInfo;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.api.common.typeutils.TypeSerializerSnapshot;
import org.apache.flink.api.java.typeutils.runtime.NullAwareComparator;
import org.apache.flink.core.memory.DataInputView;
import org.apache.flink.core.memory.DataOutputView;
import org.apache.flink.core.memory.MemorySegment;

/**
 * Field types of a RowX; gives the serializer and the key comparator of the hash join.
 */
public class RowXTypeInfo {

	/**
	 * One Flink type per field, indexed by field position; it must match the RowMeta passed to the
	 * factory methods.
	 */
	private BasicTypeInfo<?>[] types;

	public RowXTypeInfo(BasicTypeInfo<?>[] types) {
		this.types = types;
	}

	// BasicTypeInfo ignores the ExecutionConfig, hence null.
	@SuppressWarnings("unchecked")
	public TypeSerializer<RowX> createSerializer(RowMeta rowMeta) {
		// A generic array cannot be created directly, hence the raw array and the unchecked cast;
		// slot i serializes field i.
		TypeSerializer<Object>[] fields = new TypeSerializer[types.length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = (TypeSerializer<Object>) types[i].createSerializer(null);
		}
		return new Serializer(fields);
	}

	@SuppressWarnings("unchecked")
	public TypeComparator<RowX> createComparator(RowMeta rowMeta, OrderItem[] items) {
		// keys[i] is the field position of the i-th order item, so the comparator reads key values
		// by index, not by name.
		int[] keys = new int[items.length];
		TypeComparator<Object>[] comparators = new TypeComparator[items.length];
		for (int i = 0; i < items.length; i++) {
			// The order item's expression is looked up as a plain field name.
			keys[i] = rowMeta.getFieldIndex(items[i].expr);
			// Both the wrapper and the inner comparator take the item's direction; the wrapper
			// makes two nulls compare equal and orders a null against a value.
			comparators[i] = new NullAwareComparator<>(
					(TypeComparator<Object>) types[keys[i]].createComparator(items[i].asc, null), items[i].asc);
		}
		return new Comparator(keys, comparators);
	}

	/**
	 * The null flags of all fields, then each value by its field's serializer.
	 */
	private static class Serializer extends TypeSerializer<RowX> {

		/**
		 * One serializer per field position.
		 */
		private TypeSerializer<Object>[] fields;

		Serializer(TypeSerializer<Object>[] fields) {
			this.fields = fields;
		}

		@Override
		public void serialize(RowX row, DataOutputView target) throws IOException {
			// All flags come first: row [5, null] writes false, true, and then only the 5.
			for (int i = 0; i < fields.length; i++) {
				target.writeBoolean(row.get(i) == null);
			}
			for (int i = 0; i < fields.length; i++) {
				if (row.get(i) != null) {
					// A null value takes no bytes beyond its flag.
					fields[i].serialize(row.get(i), target);
				}
			}
		}

		@Override
		public RowX deserialize(DataInputView source) throws IOException {
			// Flags are read first, in the order serialize wrote them.
			boolean[] nulls = new boolean[fields.length];
			for (int i = 0; i < fields.length; i++) {
				nulls[i] = source.readBoolean();
			}
			// Fields flagged null are never read and stay null in the new array.
			Object[] values = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				if (!nulls[i]) {
					values[i] = fields[i].deserialize(source);
				}
			}
			return new RowX(values);
		}

		// Always a new row, so no row handed out is overwritten.
		@Override
		public RowX deserialize(RowX reuse, DataInputView source) throws IOException {
			return deserialize(source);
		}

		@Override
		public RowX createInstance() {
			// An all-null row sized to the field count.
			return new RowX(new Object[fields.length]);
		}

		@Override
		public int getLength() {
			// -1 marks a variable length, since string and decimal fields and the skipped nulls
			// change the byte count.
			return -1;
		}

		@Override
		public boolean isImmutableType() {
			return false;
		}

		@Override
		public TypeSerializer<RowX> duplicate() {
			// Returns the same instance, so every duplicate shares this field serializer array.
			return this;
		}

		@Override
		public RowX copy(RowX from) {
			// Copying is unsupported, so any Flink path that copies rows fails with
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}

		@Override
		public RowX copy(RowX from, RowX reuse) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void copy(DataInputView source, DataOutputView target) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality is identity, so two serializers over the same field types are unequal.
			return obj == this;
		}

		@Override
		public int hashCode() {
			// Hashes by field count only, which stays consistent with identity equality.
			return fields.length;
		}

		@Override
		public TypeSerializerSnapshot<RowX> snapshotConfiguration() {
			// No snapshot is provided, so this serializer cannot be snapshotted.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Compares the key fields in order, nulls equal to each other.
	 */
	private static class Comparator extends TypeComparator<RowX> {

		/**
		 * Field positions of the key fields, in order-item order.
		 */
		private int[] keys;
		/**
		 * comparators[i] compares the field at keys[i].
		 */
		private TypeComparator<Object>[] comparators;

		Comparator(int[] keys, TypeComparator<Object>[] comparators) {
			this.keys = keys;
			this.comparators = comparators;
		}

		@Override
		public int hash(RowX record) {
			int hash = 0;
			for (int i = 0; i < keys.length; i++) {
				Object value = record.get(keys[i]);
				// Equal decimals of other scales must hash alike.
				if (value instanceof BigDecimal) {
					// Both 2.50 and 2.5 strip to 2.5 before hashing.
					value = ((BigDecimal) value).stripTrailingZeros();
				}
				// Combines the key hashes as hash * 31 + h, so key hashes 1 then 2 give 33.
				hash = hash * 31 + comparators[i].hash(value);
			}
			return hash;
		}

		@Override
		public void setReference(RowX toCompare) {
			// Stores each key value in its field comparator, which equalToReference and
			// compareToReference then read.
			for (int i = 0; i < keys.length; i++) {
				comparators[i].setReference(toCompare.get(keys[i]));
			}
		}

		@Override
		public boolean equalToReference(RowX candidate) {
			for (int i = 0; i < keys.length; i++) {
				// Stops at the first key field that differs.
				if (!comparators[i].equalToReference(candidate.get(keys[i]))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int compareToReference(TypeComparator<RowX> referencedComparator) {
			// The other comparator must be this class with the same number of keys, or the cast or
			// the index fails; each field compares against the reference stored in the other.
			TypeComparator<Object>[] others = ((Comparator) referencedComparator).comparators;
			for (int i = 0; i < keys.length; i++) {
				int c = comparators[i].compareToReference(others[i]);
				if (c != 0) {
					return c;
				}
			}
			return 0;
		}

		@Override
		public int compare(RowX first, RowX second) {
			for (int i = 0; i < keys.length; i++) {
				// The first nonzero field result decides, so keys (2, a) and (2, b) are decided by
				// the second field.
				int c = comparators[i].compare(first.get(keys[i]), second.get(keys[i]));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		}

		@Override
		public int extractKeys(Object record, Object[] target, int index) {
			for (int i = 0; i < keys.length; i++) {
				// Writes this row's key values into target from index onward and returns how many
				// it wrote.
				target[index + i] = ((RowX) record).get(keys[i]);
			}
			return keys.length;
		}

		// A copy, as GenericPairComparator replaces the entries with duplicates.
		@SuppressWarnings("rawtypes")
		@Override
		public TypeComparator[] getFlatComparators() {
			// clone is shallow: the array is new, but it holds the same comparator objects.
			return comparators.clone();
		}

		@Override
		public int compareSerialized(DataInputView firstSource, DataInputView secondSource) {
			// Throws, so rows can only be compared after deserializing.
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean supportsNormalizedKey() {
			// With normalized keys unsupported, each key-normalization method below throws if
			// called.
			return false;
		}

		@Override
		public boolean supportsSerializationWithKeyNormalization() {
			return false;
		}

		@Override
		public int getNormalizeKeyLen() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isNormalizedKeyPrefixOnly(int keyBytes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void putNormalizedKey(RowX record, MemorySegment target, int offset, int numBytes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void writeWithKeyNormalization(RowX record, DataOutputView target) {
			throw new UnsupportedOperationException();
		}

		@Override
		public RowX readWithKeyDenormalization(RowX reuse, DataInputView source) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean invertNormalizedKey() {
			throw new UnsupportedOperationException();
		}

		@Override
		public TypeComparator<RowX> duplicate() {
			// Throws, so any Flink path that duplicates this comparator fails.
			throw new UnsupportedOperationException();
		}
	}
}
