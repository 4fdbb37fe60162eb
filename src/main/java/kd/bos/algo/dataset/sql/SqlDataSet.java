/*
 * Runs a single-table SQL SELECT against an input dataset by parsing the text once in the
 * constructor and turning each clause into a chained dataset operation. WHERE becomes a filter;
 * GROUP BY, or a select list made only of aggregates, becomes a group-by dataset, and anything
 * else becomes a plain projection. HAVING, ORDER BY and LIMIT are then applied in that order. The
 * group-by paths collect output names in selects and set flags that decide whether the aggregated
 * result is reprojected.
 */
package kd.bos.algo.dataset.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.parser.SqlParser;
import kd.bos.algo.sql.tree.AllColumns;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.GroupBy;
import kd.bos.algo.sql.tree.GroupingElement;
import kd.bos.algo.sql.tree.Limit;
import kd.bos.algo.sql.tree.Node;
import kd.bos.algo.sql.tree.OrderBy;
import kd.bos.algo.sql.tree.Query;
import kd.bos.algo.sql.tree.QueryBody;
import kd.bos.algo.sql.tree.QuerySpecification;
import kd.bos.algo.sql.tree.Select;
import kd.bos.algo.sql.tree.SelectItem;
import kd.bos.algo.sql.tree.SingleColumn;
import kd.bos.algo.sql.tree.SortItem;
import kd.bos.algo.sql.tree.Statement;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;
import kd.bos.algo.util.Aggregator;

public class SqlDataSet extends AbstractDataSet {

	private String sql;
	private String[] groupFields;
	/**
	 * Output column names collected by the group-by paths in select-list order and used to
	 * reproject the aggregated result; buildSimpleSelect uses its own local list instead.
	 */
	private ArrayList<String> selects = new ArrayList<String>();
	/**
	 * Set when a plain group column follows an aggregate in the select list; forces reprojection.
	 */
	private boolean hasSimpleFieldAfterAggField = false;
	/**
	 * Set when a select item is neither an aggregate call nor a plain column; such items are only
	 * added to selects, so they also force reprojection.
	 */
	private boolean hasExprField = false;
	private DataSet innerDataSet;
	private SqlHint hint;
	
	public SqlDataSet(AbstractDataSet dataset, String sql, SqlHint hint) {
		super("sql", dataset);
		this.sql = sql;
		this.hint = hint;
		build(dataset);
	}
	
	private void build(DataSet dataset) {
		SqlParser parser = new SqlParser();
		Statement stmt = parser.parseStatement(sql);
		// The cast assumes a query statement; any body that is not a single query specification is
		// rejected just below.
		Query query = (Query)stmt;
		QueryBody queryBody = query.getQueryBody();
		if (!(queryBody instanceof QuerySpecification)) {
			throw new AlgoException("Illegal sql query statment:" + sql);
		}
		QuerySpecification qs = (QuerySpecification)queryBody;
		
		Optional<Expr> opt = qs.getWhere();
		if (opt.isPresent()) {
			// The WHERE is applied as SQL text to the input before grouping, so it filters on
			// input columns.
			dataset = dataset.filter(opt.get().sql());
		}
		
		Optional<GroupBy> optGrp = qs.getGroupBy();
		if (optGrp.isPresent()) {
			dataset = buildGroupBy(dataset, optGrp.get(), qs);
		} else {
			dataset = buildSelect(dataset, qs);
		}
		
		Optional<Expr> optHaving = qs.getHaving();
		// HAVING runs after grouping or projection, so it filters on the output column names
		// rather than the input ones.
		if (optHaving.isPresent()) {
			dataset = buildHaving(dataset, optHaving.get());
		}
		
		Optional<OrderBy> optOrderBy = qs.getOrderBy();
		if (optOrderBy.isPresent()) {
			dataset = buildOrderBy(dataset, optOrderBy.get());
		}
		
		Optional<Limit> optLimit = qs.getLimit();
		if (optLimit.isPresent()) {
			// LIMIT is applied last, after sorting, using its start offset and row count.
			dataset = dataset.limit(optLimit.get().getStart(), optLimit.get().getLength());
		}
		
		this.innerDataSet = dataset;
	}
	
	private DataSet buildHaving(DataSet dataset, Expr expr) {
		return ((AbstractDataSet)dataset).filter(expr);
	}
	
	private DataSet buildOrderBy(DataSet dataset, OrderBy orderBy) {
		List<SortItem> list = orderBy.getSortItems();
		int len = list.size();
		String[] orders = new String[len];
		for (int i = 0; i < len; ++i) {
			// Each sort item is passed on as its SQL text, so the expression and direction stay as
			// written.
			orders[i] = list.get(i).sql();
		}
		return dataset.orderBy(orders);
	}
	
	private DataSet buildSelect(DataSet dataset, QuerySpecification qs) {
		Select select = qs.getSelect();
		if (select.isDistinct()) {
			throw new AlgoException("Distinct is not supported.");
		}
		
		List<SelectItem> items = select.getSelectItems();
		boolean hasAgg = false;
		boolean hasAttribute = false;
		boolean hasAll = false;
		// This pass only classifies items: an aggregate call sets hasAgg, a bare column sets
		// hasAttribute and '*' sets hasAll; other calls and expressions set nothing.
		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				hasAll = true;
			} else {
				SingleColumn column = (SingleColumn)item;
				Expr expr = column.getExpression();
				if (expr instanceof UnresolvedFuncall) {
					UnresolvedFuncall funcall = (UnresolvedFuncall)expr;
					String funcName = funcall.getName();
					if (isAggregator(funcName)) {
						hasAgg = true;
					}
					continue;
				}
				if (expr instanceof UnresolvedAttribute) {
					hasAttribute = true;
				}
			}
		}
		if (hasAgg) {
			if (hasAll) {
				throw new AlgoException("Illegal '*' in aggregation statement, sql is: " + sql);
			}
			if (hasAttribute) {
				throw new AlgoException("Only aggregator expressions supported in aggregation statement, sql is: " + sql);
			}
			// An aggregate-only list without GROUP BY aggregates the whole input as one group,
			// e.g. SELECT sum(x), count(*).
			return buildSingleGroupBy(dataset, qs);
		} else {
			return buildSimpleSelect(dataset, qs);
		}
	}
	
	private DataSet buildSimpleSelect(DataSet dataset, QuerySpecification qs) {
		Select select = qs.getSelect();
		List<SelectItem> items = select.getSelectItems();
		
		ArrayList<String> selects = new ArrayList<String>();
		// The set only holds names expanded from '*', so SELECT *, * throws here, while an
		// explicit column repeating a '*' name is not checked in this method.
		HashSet<String> set = new HashSet<String>();
		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				String[] fields = dataset.getRowMeta().getFieldNames();
				for (String field : fields) {
					if (!set.add(field)) {
						throw new AlgoException("Duplicated field: " + field + ", sql is: " + sql);
					}
					selects.add(field);
				}
			} else {
				SingleColumn column = (SingleColumn)item;
				selects.add(column.toString());
			}
		}
		return dataset.select(selects.toArray(new String[selects.size()]));
	}
	
	private DataSet buildSingleGroupBy(DataSet dataset, QuerySpecification qs) {
		GroupbyDataSet gds = dataset.groupBy(null); // no group keys: aggregate over all rows
		Select select = qs.getSelect();
		List<SelectItem> items = select.getSelectItems();
		boolean hasNotAggField = false;
		
		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				throw new AlgoException("Not support * in group by statement: " + sql);
			} else {
				SingleColumn column = (SingleColumn) item;
				Expr expr = column.getExpression();
				if (expr instanceof UnresolvedFuncall) {
					UnresolvedFuncall funcall = (UnresolvedFuncall) expr;
					String funcName = funcall.getName();
					String field = funcall.getChild(0).toString();
					gds = addGroupSelect(dataset, gds, funcName, field, column.getAlias().orElse(null));
				} else {
					// Only a non-call, non-column expression reaches here, since buildSelect has
					// already rejected bare columns alongside aggregates.
					selects.add(column.sql());
					hasNotAggField = true;
				}
			}
		}
		DataSet result = gds.finish();
		if (hasNotAggField) {
			result = result.select(selects.toArray(new String[selects.size()]));
		}
		return result;
	}
	
	private boolean isAggregator(String funcName) {
		if (hint.getAggFunction(funcName) != null) return true;
		else return Aggregator.isAggregator(funcName);
	}
	
	private DataSet buildGroupBy(DataSet dataset, GroupBy groupBy, QuerySpecification qs) {
		// Only the first grouping element is used; its children become the group key names.
		GroupingElement ge = groupBy.getGroupingElements().get(0);
		
		groupFields = new String[ge.getChildren().size()];
		for (int i = 0; i < groupFields.length; ++i) {
			groupFields[i] = ge.getChildren().get(i).toString();
		}
		GroupbyDataSet gds = dataset.groupBy(groupFields);
		
		Select select = qs.getSelect();
		List<SelectItem> items = select.getSelectItems();
		boolean hasUnresolvedFuncall = false;
		
		for (SelectItem item : items) {
			if (item instanceof AllColumns) {
				throw new AlgoException("Not support * in group by statement: " + sql);
			} else {
				SingleColumn column = (SingleColumn) item;
				Expr expr = column.getExpression();
				if (expr instanceof UnresolvedFuncall) {
					hasUnresolvedFuncall = true;
					UnresolvedFuncall funcall = (UnresolvedFuncall) expr;
					String funcName = funcall.getName();
					String field = funcall.getChild(0).sql();
					gds = addGroupSelect(dataset, gds, funcName, field, column.getAlias().orElse(null));
				} else if (expr instanceof UnresolvedAttribute) {
					// hasUnresolvedFuncall records that an aggregate came earlier, e.g. SELECT
					// sum(x), a GROUP BY a puts 'a' after 'x' and forces reprojection.
					if (hasUnresolvedFuncall) {
						hasSimpleFieldAfterAggField = true;
					}
					String field = ((UnresolvedAttribute)expr).sql();
					gds = addGroupSelect(dataset, gds, field, column.getAlias().orElse(null));
				} else {
					hasExprField = true;
					selects.add(column.sql());
				}
			}
		}
		DataSet result = gds.finish();
		
		if (notEqualsSelect()) {
			result = result.select(selects.toArray(new String[selects.size()]));
		}
		return result;
	}
	
	/**
	 * Returns false only when the select list starts with exactly the group fields, in order and
	 * unaliased, no plain column follows an aggregate and no expression is selected. Example:
	 * GROUP BY a,b with SELECT a, sum(x) gives selects [a, x]; 'b' differs from 'x', so the result
	 * is reprojected.
	 */
	private boolean notEqualsSelect() {
		if (hasSimpleFieldAfterAggField || hasExprField) return true;
		for (int i = 0; i < groupFields.length; ++i) {
			// The comparison uses equals, while addGroupSelect matched group fields ignoring case,
			// so GROUP BY a with SELECT A passes validation but still reprojects.
			if (i >= selects.size() || !groupFields[i].equals(selects.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	private GroupbyDataSet addGroupSelect(DataSet dataset, GroupbyDataSet gds, String field, String alias) {
		boolean found;
		try {
			// The lookup checks the name against the input row meta; any AlgoException it raises
			// is rethrown with the SQL appended.
			dataset.getRowMeta().getField(field);
			found = false;
			for (int i = 0; i < groupFields.length; ++i) {
				if (groupFields[i].equalsIgnoreCase(field)) {
					found = true;
					break;
				}
			}
		} catch (AlgoException e) {
			throw new AlgoException(e.getMessage() + ", sql is " + sql);
		}
		if (!found) {
			throw new AlgoException("Select field '" + field + "' is illegal or not in group by fields, sql is " + sql);
		}
		// An aliased entry such as 'a AS b' never equals a group field name, so aliasing a group
		// column forces reprojection.
		selects.add(alias == null ? field : field + " AS " + alias);
		return gds;
	}
	
	private GroupbyDataSet addGroupSelect(DataSet dataset, GroupbyDataSet gds, String funcName, String field, String alias) {
		// count does not pass its argument on; its output is named 'count' unless aliased, and it
		// returns early because the shared append below would use the field name.
		if (funcName.equalsIgnoreCase("count")) {
			if (alias != null) {
				gds = gds.count(alias);
			} else {
				gds = gds.count();
			}
			selects.add(alias == null ? "count" : alias);
			return gds;
		}
		
		if (funcName.equalsIgnoreCase("sum")) {
			if (alias != null) {
				gds = gds.sum(field, alias);
			} else {
				gds = gds.sum(field);
			}
		} else if (funcName.equalsIgnoreCase("max")) {
			if (alias != null) {
				gds = gds.max(field, alias);
			} else {
				gds = gds.max(field);
			}
		} else if (funcName.equalsIgnoreCase("min")) {
			if (alias != null) {
				gds = gds.min(field, alias);
			} else {
				gds = gds.min(field);
			}
		} else if (funcName.equalsIgnoreCase("avg")) {
			if (alias != null) {
				gds = gds.avg(field, alias);
			} else {
				gds = gds.avg(field);
			}
		} else {
			// Functions other than the five built-ins must come from the hint; without an alias
			// the output column takes the argument's name, e.g. f(x) gives column 'x'.
			if (hint.containsAggFunction(funcName)) {
				if (alias != null) {
					gds = gds.agg(hint.getAggFunction(funcName), field, alias);
				} else {
					gds = gds.agg(hint.getAggFunction(funcName), field, field);
				}
			} else {
				throw new AlgoException("Not support aggregate function: " + funcName);
			}
		}
		// Unaliased sum(x), max(x), min(x) and avg(x) are listed here as 'x'.
		selects.add(alias == null ? field : alias);
		return gds;
	}
	
	@Override
	protected RowMeta createTargetRowMeta() {
		return innerDataSet.getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		return ((AbstractDataSet)innerDataSet).innerIterator();
	}

	@Override
	public void realClose() {
		if (innerDataSet != null) {
			innerDataSet.close();
		}
	}
	

}
