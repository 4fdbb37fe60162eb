/*
 * Parses a select statement, a single expression or a single select item into tree nodes. init()
 * splits the whole text into tokens first and rejects any text the token pattern cannot read. The
 * parse then walks the tokens with pos: accept() consumes a token that matches regardless of case,
 * expect() fails when none matches, and end() rejects leftover tokens. Each call resets text,
 * tokens and pos on the instance.
 */
package kd.bos.algo.sql.parser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.tree.AllColumns;
import kd.bos.algo.sql.tree.BinaryExpr;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.GroupBy;
import kd.bos.algo.sql.tree.GroupingElement;
import kd.bos.algo.sql.tree.Limit;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.algo.sql.tree.Node;
import kd.bos.algo.sql.tree.OrderBy;
import kd.bos.algo.sql.tree.Query;
import kd.bos.algo.sql.tree.QuerySpecification;
import kd.bos.algo.sql.tree.Select;
import kd.bos.algo.sql.tree.SelectItem;
import kd.bos.algo.sql.tree.SingleColumn;
import kd.bos.algo.sql.tree.SortItem;
import kd.bos.algo.sql.tree.Statement;
import kd.bos.algo.sql.tree.UnaryExpr;
import kd.bos.algo.sql.tree.UnresolvedAttribute;
import kd.bos.algo.sql.tree.UnresolvedFuncall;

/**
 * Recursive descent over tokens; a string literal token is its unescaped text after a leading quote.
 */
public class SqlParser {

	/**
	 * A token is one of: a quoted string with '' as an escaped quote, a name, an integer or
	 * decimal, a two-character comparison, or a single operator or punctuation mark. Leading
	 * blanks are skipped.
	 */
	private static final Pattern TOKEN = Pattern
			.compile("\\s*(?:'((?:[^']|'')*)'|[A-Za-z_]\\w*|\\d+(?:\\.\\d+)?|[<>!]=|<>|[-+*/%=<>(),])");

	/**
	 * Words that never count as names, so they cannot be used as implicit aliases or column names.
	 */
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("select", "distinct", "from", "where",
			"group", "by", "having", "order", "asc", "desc", "limit", "as", "and", "or", "not", "is", "null", "true", "false"));

	// Binary operators by level, loosest first; level 2 is NOT, level 6 the unary minus and primaries.
	private static final String[][] LEVELS = { { "or" }, { "and" }, {}, { "=", "<>", "!=", "<", "<=", ">", ">=" },
			{ "+", "-" }, { "*", "/", "%" } };

	private String text;
	private List<String> tokens;
	private int pos;

	public Statement parseStatement(String sql) {
		init(sql);
		expect("select");
		boolean distinct = accept("distinct");
		List<SelectItem> items = new ArrayList<>();
		do {
			items.add(item());
		} while (accept(","));
		if (accept("from")) {
			name();
		}
		Expr where = accept("where") ? expr(0) : null;
		GroupBy groupBy = null;
		if (accept("group")) {
			expect("by");
			List<Expr> exprs = new ArrayList<>();
			do {
				exprs.add(expr(0));
			} while (accept(","));
			groupBy = new GroupBy(new GroupingElement(exprs));
		}
		Expr having = accept("having") ? expr(0) : null;
		OrderBy orderBy = null;
		if (accept("order")) {
			expect("by");
			List<SortItem> sortItems = new ArrayList<>();
			do {
				Expr e = expr(0);
				// With asc, or with neither asc nor desc, the item is ascending; only desc makes
				// it descending.
				sortItems.add(new SortItem(e, accept("asc") || !accept("desc")));
			} while (accept(","));
			orderBy = new OrderBy(sortItems);
		}
		Limit limit = null;
		if (accept("limit")) {
			int n = integer();
			// One number is a length from start 0. Two numbers are start then length, so limit 10,
			// 20 skips 10 rows and keeps 20.
			limit = accept(",") ? new Limit(n, integer()) : new Limit(0, n);
		}
		end();
		return new Query(new QuerySpecification(new Select(distinct, items), where, groupBy, having, orderBy, limit));
	}

	public Expr parseExpression(String expr) {
		init(expr);
		Expr e = expr(0);
		end();
		return e;
	}

	public SelectItem parseSelectItem(String item) {
		init(item);
		SelectItem result = item();
		end();
		return result;
	}

	private void init(String text) {
		this.text = text;
		tokens = new ArrayList<>();
		pos = 0;
		Matcher m = TOKEN.matcher(text);
		while (m.lookingAt()) {
			// A string keeps only a leading quote after unescaping, so 'it''s' becomes the token
			// 'it's, and a quoted word never equals a keyword.
			tokens.add(m.group(1) != null ? "'" + m.group(1).replace("''", "'") : m.group().trim());
			m.region(m.end(), text.length());
		}
		// lookingAt stops at the first character no token matches, and anything but blanks from
		// there is an error, so a @ b fails at @ b.
		if (!text.substring(m.regionStart()).trim().isEmpty()) {
			throw new AlgoException("Syntax error at '" + text.substring(m.regionStart()).trim() + "' in: " + text);
		}
	}

	private SelectItem item() {
		if (accept("*")) {
			return new AllColumns();
		}
		Expr e = expr(0);
		// An alias follows AS or comes directly as a name, so price total names the column total.
		return new SingleColumn(e, accept("as") || isName(peek()) ? name() : null);
	}

	private Expr expr(int level) {
		if (level == 6) {
			return primary();
		}
		if (level == 2) {
			// NOT is right-recursive and binds looser than comparisons, so not a = b negates a =
			// b.
			return accept("not") ? new UnaryExpr("NOT", expr(2)) : expr(3);
		}
		// Operands come from the next level, and the loop makes operators left-associative: a - b
		// - c is (a - b) - c, and a < b < c is (a < b) < c.
		Expr e = expr(level + 1);
		while (true) {
			if (level == 3 && accept("is")) {
				String op = accept("not") ? "IS NOT NULL" : "IS NULL";
				expect("null");
				e = new UnaryExpr(op, e);
				continue;
			}
			// Tokens are whole, so < never matches the token <=, and findFirst stops after the one
			// accept that consumes an operator.
			String op = Arrays.stream(LEVELS[level]).filter(this::accept).findFirst().orElse(null);
			if (op == null) {
				return e;
			}
			e = new BinaryExpr(op, e, expr(level + 1));
		}
	}

	private Expr primary() {
		if (accept("-")) {
			return new UnaryExpr("-", primary());
		}
		if (accept("(")) {
			Expr e = expr(0);
			expect(")");
			return e;
		}
		String t = peek();
		if (t.startsWith("'")) {
			pos++;
			return new Literal(t.substring(1));
		}
		if (!t.isEmpty() && Character.isDigit(t.charAt(0))) {
			pos++;
			// A decimal point or more than 18 digits gives BigDecimal, 10 to 18 digits gives Long,
			// and fewer gives Integer: 2147483648 is a Long and 123 an Integer.
			return new Literal(t.contains(".") || t.length() > 18 ? new BigDecimal(t)
					: t.length() > 9 ? (Object) Long.valueOf(t) : (Object) Integer.valueOf(t));
		}
		if (accept("true") || accept("false")) {
			// t is still the peeked token, and Boolean.valueOf ignores case, so TRUE gives true.
			return new Literal(Boolean.valueOf(t));
		}
		if (accept("null")) {
			return new Literal(null);
		}
		String name = name();
		if (!accept("(")) {
			return new UnresolvedAttribute(name);
		}
		List<Node> args = new ArrayList<>();
		// A call takes * or at least one argument; f() fails because ) is not an expression.
		if (accept("*")) {
			args.add(new AllColumns());
		} else {
			do {
				args.add(expr(0));
			} while (accept(","));
		}
		expect(")");
		return new UnresolvedFuncall(name, args);
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String token) {
		if (peek().equalsIgnoreCase(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw error();
		}
	}

	private static boolean isName(String token) {
		return !token.isEmpty() && (Character.isLetter(token.charAt(0)) || token.charAt(0) == '_')
				&& !KEYWORDS.contains(token.toLowerCase());
	}

	private String name() {
		if (!isName(peek())) {
			throw error();
		}
		return tokens.get(pos++);
	}

	private int integer() {
		// At most 9 digits, so parseInt cannot overflow.
		if (!peek().matches("\\d{1,9}")) {
			throw error();
		}
		return Integer.parseInt(tokens.get(pos++));
	}

	private void end() {
		if (pos < tokens.size()) {
			throw error();
		}
	}

	private AlgoException error() {
		return new AlgoException("Syntax error at '" + peek() + "' in: " + text);
	}
}
