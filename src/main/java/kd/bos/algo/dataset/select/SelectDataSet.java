/*
 * Projects each row of one input dataset through a list of aliased expressions. Construction
 * builds the output row meta from the aliases and data types, then compiles each expression
 * against the input and output metas into calcs. The iterator evaluates those calcs for every
 * input row; when hasPreRowExpr is set, each calc also receives the previous output values.
 */
package kd.bos.algo.dataset.select;

import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class SelectDataSet extends AbstractDataSet {
	
	Alias[] exprs;
	private boolean hasPreRowExpr;
	/**
	 * Compiled form of exprs, one per output position; filled by buildRowMeta during construction
	 * and read by every iterator.
	 */
	private Calc[] calcs;
	/**
	 * The single output row reused for every row an iterator returns, so a caller must read or
	 * copy a row before calling next again.
	 */
	private SettableArrayRow cacheRow;
	private RowMeta innerRowMeta;
	
	public SelectDataSet(AbstractDataSet dataSet, Alias[] exprs, boolean hasPreRowExpr) {
		super("Select", dataSet);
		this.exprs = exprs;
		this.hasPreRowExpr = hasPreRowExpr;
		this.innerRowMeta = dataSet.getRowMeta();
		// Must follow the assignments above, because building the meta reads exprs and fills
		// calcs.
		this.rowMeta = this.createTargetRowMeta();
	}
	
	private RowMeta buildRowMeta() {
		AbstractDataSet dataSet = getInput(0);
		RowMeta rowMeta = dataSet.getRowMeta();
		Field[] targetFields = new Field[exprs.length];
		for (int i = 0; i < exprs.length; ++i) {
			DataType dataType = exprs[i].getDataType();
			targetFields[i] = new Field(exprs[i].getAlias(), dataType);
		}
		checkDuplicateName(targetFields);
		RowMeta result = new RowMeta(targetFields);
		
		CompileContext cc = new CompileContext(rowMeta, result);
		calcs = new Calc[exprs.length];
		for (int i = 0; i < exprs.length; ++i) {
			calcs[i] = exprs[i].compile(cc);
		}
		return result;
	}
	
	private void checkDuplicateName(Field[] targetFields) {
		HashSet<String> set = new HashSet<>();
		for (int i = 0; i < targetFields.length; ++i) {
			// HashSet comparison is case-sensitive, so aliases 'a' and 'A' both pass this check.
			if (!set.add(targetFields[i].getAlias())) {
				throw new AlgoException("Duplicated field: " + targetFields[i].getAlias());
			}
		}
	}
	
	@Override
	public RowMeta createTargetRowMeta() {
		return this.buildRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
		checkClosed();
		AbstractDataSet dataSet = getInput(0);
		Iterator<Row> iter = dataSet.innerIterator();
		cacheRow = new SettableArrayRow(rowMeta);
		SettableArrayRow preRow = new SettableArrayRow(rowMeta);
		return new InnerRowIterator() {
			@Override
			public boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			public Row _next() {
				Row row = iter.next();
				// preRow still holds the previous output here, because the copy below runs only
				// after the current row is evaluated; for the first row it is the freshly created
				// row.
				Row result = convertRow(cacheRow, calcs, innerRowMeta, row, SelectDataSet.this.hasPreRowExpr ? preRow : null, rowMeta);
				if (SelectDataSet.this.hasPreRowExpr) {
					for (int i = 0; i < cacheRow.size(); ++i) {
						preRow.setValue(i, cacheRow.get(i));
					}
				}
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public void realClose() {
	}

	private Row convertRow(SettableArrayRow row, Calc[] calcs, RowMeta innerRowMeta, Row innerRow, Row preRow, RowMeta targetRowType) {
		for (int i = 0; i < calcs.length; ++i) {
			row.setValue(i, calcs[i].execute(innerRow, preRow));
		}
		return row;
	}

}
