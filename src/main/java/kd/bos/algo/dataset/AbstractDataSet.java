/*
 * Base of the data set nodes: each node keeps its inputs, builds its row meta lazily and yields
 * rows through innerIterator. The transform methods make this node the input of a new node, so a
 * chain of calls forms a tree that pulls rows from its leaves. A node may copy its rows into a
 * store once; after that, innerIterator replays the store. Closing runs from a node down through
 * all its inputs, and a closed node refuses to hand out rows.
 */
package kd.bos.algo.dataset;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.filter.FilterDataSet;
import kd.bos.algo.dataset.groupby.GroupbyDataSetBuilder;
import kd.bos.algo.dataset.limit.LimitDataSet;
import kd.bos.algo.dataset.orderby.OrderByDataSet;
import kd.bos.algo.dataset.select.SelectDataSet;
import kd.bos.algo.dataset.store.ListStore;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.env.Environment;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.Alias;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.SingleColumn;

/**
 * A data set over its inputs. Each DataSet method returns a new data set that reads this one.
 */
public abstract class AbstractDataSet implements DataSet {

	/**
	 * Used in the error for a closed data set, and returned by joins as their span tag.
	 */
	protected final String name;
	private AbstractDataSet[] inputs;
	protected RowMeta rowMeta;
	protected Store store;
	private boolean closed;

	public AbstractDataSet(String name, AbstractDataSet... inputs) {
		this.name = name;
		this.inputs = inputs;
	}

	public AbstractDataSet getInput(int i) {
		return inputs[i];
	}

	@Override
	public RowMeta getRowMeta() {
		// Computed on the first call and cached; a subclass that sets rowMeta in its constructor
		// never reaches createTargetRowMeta.
		if (rowMeta == null) {
			rowMeta = createTargetRowMeta();
		}
		return rowMeta;
	}

	protected abstract RowMeta createTargetRowMeta();

	protected abstract InnerRowIterator createIterator();

	protected abstract void realClose();

	public InnerRowIterator innerIterator() {
		checkClosed();
		// Once a store exists, rows come from it instead of being computed again, so a stored node
		// can be read many times.
		if (store != null) {
			return InnerRowIterator.wrapper(store.getRowIterator());
		}
		return createIterator();
	}

	public void checkClosed() {
		if (closed) {
			throw new AlgoException("DataSet " + name + " has been closed.");
		}
	}

	public Store getStore() {
		return store;
	}

	public void ensureStore() {
		if (store == null) {
			// Fills the store from a fresh iterator of this node; once a store exists, a second
			// call does nothing.
			createStore(createIterator());
		}
	}

	protected void createStore(Iterator<Row> iter) {
		Store listStore = new ListStore(getRowMeta(), new ArrayList<>());
		listStore.write(iter);
		store = listStore;
	}

	protected Environment getEnvironment() {
		return ThreadContext.getCurrent().getEnvironment();
	}

	public DataSet filter(Expr condition) {
		return new FilterDataSet(this, condition);
	}

	@Override
	public DataSet filter(String condition) {
		return filter(new SqlParser().parseExpression(condition));
	}

	@Override
	public DataSet select(String[] items) {
		SqlParser parser = new SqlParser();
		Alias[] aliases = new Alias[items.length];
		for (int i = 0; i < items.length; i++) {
			SingleColumn column = (SingleColumn) parser.parseSelectItem(items[i]);
			Expr expr = column.getExpression();
			// Without an AS alias, the column is named by the expression's own SQL text, and its
			// type is worked out against this node's fields.
			aliases[i] = new Alias(expr, column.getAlias().orElse(expr.sql()), expr.getDataType(getRowMeta()));
		}
		return new SelectDataSet(this, aliases, false);
	}

	@Override
	public DataSet orderBy(String[] items) {
		OrderItem[] orderItems = new OrderItem[items.length];
		for (int i = 0; i < items.length; i++) {
			// The split cuts only at the whitespace before a trailing ASC or DESC in any case:
			// "twice desc" gives [twice, desc] and "name" gives [name].
			String[] parts = items[i].trim().split("(?i)\\s+(?=(asc|desc)$)");
			// Anything but DESC sorts ascending, including an item with no direction.
			orderItems[i] = new OrderItem(parts[0], parts.length == 1 || !parts[1].equalsIgnoreCase("desc"));
		}
		return new OrderByDataSet(this, orderItems);
	}

	@Override
	public GroupbyDataSet groupBy(String[] fields) {
		return new GroupbyDataSetBuilder(this, fields);
	}

	@Override
	public DataSet limit(int start, int length) {
		return new LimitDataSet(this, start, length);
	}

	/**
	 * Runs once: this data set, its store, then its inputs.
	 */
	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Set before anything is released, so a second close, even one reached through another
		// node sharing this input, returns at once.
		closed = true;
		realClose();
		if (store != null) {
			store.close();
		}
		// Inputs close with their parent, so closing the last node of a chain closes the whole
		// chain.
		for (AbstractDataSet input : inputs) {
			input.close();
		}
	}
}
