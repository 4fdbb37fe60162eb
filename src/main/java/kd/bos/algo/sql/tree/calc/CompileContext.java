/*
 * Carries the metadata of the current row and of the previous row while expressions compile, so
 * nodes such as UnresolvedAttribute can turn field names into indexes.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.RowMeta;

public class CompileContext {

	private final RowMeta rowMeta;
	private final RowMeta preRowMeta;

	public CompileContext(RowMeta rowMeta, RowMeta preRowMeta) {
		this.rowMeta = rowMeta;
		this.preRowMeta = preRowMeta;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public RowMeta getPreRowMeta() {
		return preRowMeta;
	}
}
