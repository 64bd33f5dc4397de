/*
 * Represents an OR of clauses, each a Conjunction of constraints, all about one Variable, and
 * builds new disjunctions by normalizing, merging, crossing or pruning those clauses. A null
 * result from these operations means there is no usable disjunction, for example when a clause
 * fails to normalize. combine returns the union of both clause lists, intersect ANDs every clause
 * of one with every clause of the other, and restrictTo drops this variable's comparison terms.
 * toFormula turns the clauses back into an expression, and findCandidates asks an index planner
 * for matching indexes.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

class Disjunction extends ArrayList<Conjunction> {
	private Variable variable;

	/**
	 * Starts with no clauses; the callers below add clauses afterwards.
	 */
	private Disjunction(Variable variable)
	{
		this.variable = variable;
	}
	
	public Disjunction(Variable variable, Conjunction clause)
	{
		this.variable = variable;
		add(clause);
	}

	public Variable getVariable()
	{
		return variable;
	}
	
	/**
	 * True only for a constraint on this same variable that uses equality or an ordering
	 * comparison; restrictTo keeps every other term.
	 */
	private boolean isRelevant(Constraint term)
	{
		if (!variable.equals(term.getVariable())) return false;

		switch (term.getOperator()) {
		case EQUAL: 
		case BIGGER_EQUAL:
		case BIGGER:
		case SMALLER_EQUAL:
		case SMALLER:
			break;
			
		default:
			return false;
		}
		
		return true;
	}
	
	/**
	 * Normalizes each clause and, in value-propagation mode, also propagates it. A clause that
	 * cannot be normalized makes the whole result null. A clause that comes back empty is not
	 * added, and when propagation returns null while nothing has been added yet, the result goes
	 * back to null.
	 */
	private Disjunction propagate(PropagationMode mode, SourceNode source, Context ctx) throws Exception 
	{
		Disjunction newResult = null;
		
		for (Conjunction clause: this) {
			Conjunction re = clause.normalize(mode);
			if (re == null) 
				return null;
			
			if (mode == PropagationMode.ValuePropagation) {
				re = re.propagate(getVariable(), source, ctx);
			}
			
			if (re != null) {
				if (newResult == null)
					newResult = new Disjunction(getVariable());
				
				if (re.size() > 0)  {  // don't add if a it is only contradictions
					newResult.add(re);
				}
			}
			
			if (re == null && newResult != null && newResult.size() == 0) {   // fix up the case where all clauses only contradictions
				newResult = null;
			}
		}
		
		return newResult;
	}
	
	public Disjunction combine(Disjunction other, PropagationMode mode, SourceNode source, Context ctx) throws Exception 
	{
		if (other == null)
			return propagate(mode, source, ctx);

		// Normalized clauses of this list come first, then those of other. Any clause that fails
		// to normalize makes the whole union null.
		Disjunction newResult = null;

		for (Conjunction c1: this) {
			Conjunction re1 = c1.normalize(mode);
			if (re1 == null) 
				return null;
			
			if (newResult == null)
				newResult = new Disjunction(getVariable(), re1);
			
			else 
				newResult.add(re1);
		}
		
		for (Conjunction c2: other) {
			Conjunction re2 = c2.normalize(mode);
			if (re2 == null) 
				return null;
			
			if (newResult == null)
				newResult = new Disjunction(getVariable(), re2);
			
			else 
				newResult.add(re2);
		}
		
		// Fails only when both lists have no clauses.
		StringUtils.check(newResult != null, "wrong disjunction");
		
		return newResult;
	}
	
	public Disjunction intersect(Disjunction other, PropagationMode mode, SourceNode source, Context ctx) throws Exception 
	{
		if (other == null)
			return propagate(mode, source, ctx);
		
		Disjunction newResult = null;
		
		// Every pair is tried, so 2 clauses here and 3 in other give up to 6 result clauses.
		for (Conjunction c1: this) {
			for (Conjunction c2: other) {
				
				Conjunction re1 = null;
				Conjunction re2 = null;
				Conjunction re = null;
				
				re1 = c1.normalize(mode);
				
				re2 = c2.normalize(mode);
							
				// If one side fails to normalize, the pair keeps only the other side; otherwise
				// the terms of the second are appended to the first.
				if (re1 == null) 
					re = re2;
				
				else if (re2 == null) 
					re = re1;
				
				else {
					re = re1;
					for (Constraint term: re2)
						re.add(term);
				}
				
				if (re != null) {
					if (mode == PropagationMode.ValuePropagation) {
						Variable aVar = getVariable();
						Variable bVar = other.getVariable();
						
						// In value-propagation mode the pair is kept only if both variables
						// compare equal or either one is an AnyVariable; otherwise the pair is
						// dropped.
						if (aVar.compareWith(bVar) == 0 || (aVar instanceof AnyVariable) || (bVar instanceof AnyVariable))
							re = re.propagate(getVariable(), source, ctx);
						
						else 
							re = null;
					}
				}

				if (re != null) {
					if (newResult == null)
						newResult = new Disjunction(getVariable());
					
					if (re.size() > 0)  // don't add if a it is only contradictions
						newResult.add(re);
				}
				
				if (re == null && newResult != null && newResult.size() == 0) {   // fix up the case where all clauses only contradictions
					newResult = null;
				}
			}
		}
			
		return newResult;
	}
	
	/**
	 * Removes this variable's comparison terms from each clause. A clause left with no terms, or
	 * whose remainder fails to normalize, makes the result null. The stored clause is the
	 * remainder as it was before normalizing.
	 */
	public Disjunction restrictTo(PropagationMode mode)
	{
		Disjunction newResult = null;
		
		for (Conjunction clause: this) {
			Conjunction newClause = null;
			
			for (Constraint term: clause) {
				if (isRelevant(term)) 
					continue;
				
				if (newClause == null)
					newClause = new Conjunction();
				
				newClause.add(term);
			}
			
			if (newClause == null)
				return null;
			
			if (newClause.normalize(mode) == null)
				return null;
			
			if (newResult == null)
				newResult = new Disjunction(getVariable(), newClause);
			
			else 
				newResult.add(newClause);
		}
		
		return newResult;
	}
	
	/**
	 * Qualifies only for a single clause of exactly two constraints on a column from one table.
	 * That table must be found in the catalog, and the planner is chosen by the variable's kind.
	 */
	public List<Disjunction> findCandidates(Context ctx) throws Exception 
	{
		// Begin with an expression of with only one disjunction 
		if (size() != 1) return null;

		if (get(0).size() != 2) return null;
		
		// Including only one table.
		if (getVariable().getColumn().isMultiTable()) return null;
		
		// Collect candidate indexes for the middle disjunction
		DataSource source = getVariable().getColumn().getDataSource();
		
		TableInfo table = ctx.getCatalog().findTable(source);
		if (table == null) return null; 
		
		IndexPlanner planner = IndexPlanner.forKind(getVariable().getKind());
		return planner.findCandidates(this, table, ctx);
	}
	
	public String toFormula() throws Exception
	{
		SimpleExpression prev = null;
		SimpleExpression e = null;
		
		for (Conjunction clause: this) {
			SimpleExpression eClause = null;			
			
			for (Constraint constraint: clause) {
				AbstractCommandBase value = constraint.getValue();
				
				if (value == null) {  // clause only returns false
					e = null;
					break;
				}
					
				Operator op = constraint.getOperator();
				
				Variable var = getVariable();
				
				// > and >= use var.upperBound(), < and <= use var.lowerBound(), and any other
				// operator uses the variable itself.
				if (op == Operator.BIGGER || op == Operator.BIGGER_EQUAL) 
					var = var.upperBound();
				else if (op == Operator.SMALLER || op == Operator.SMALLER_EQUAL) 
					var = var.lowerBound();
				
				AbstractCommandBase column = var.getColumn().toCommand();

				e = new BinaryExpression(column, op, value);
				
				if (eClause == null)
					eClause = e;
				else {
					// Terms of one clause are chained with And from left to right, so three terms
					// give ((a And b) And c).
					e = new ConditionExpression(eClause, LogicalOperator.And, e);
					eClause = e;
				}
			}
			
			if (e == null) {
				break;
			}
			
			if (prev == null)
				prev = e;
			else {
				// Clauses are chained with Or the same way, so two clauses give (clause1 Or
				// clause2).
				e = new ConditionExpression(prev, LogicalOperator.Or, e);
				prev = e;
			}
		}
		
		// A constraint without a value makes the whole formula null.
		if (e == null)
			return null;
		
		FormulaRenderer renderer = FormulaRenderer.getInstance();
		return renderer.render(e);
		
	}
	
	/**
	 * Also true for a disjunction with no clauses.
	 */
	public boolean allClausesEmpty()
	{
		for (Conjunction e: this) {
			if (e.size() > 0)
				return false;
		}
		
		return true;
	}
}
