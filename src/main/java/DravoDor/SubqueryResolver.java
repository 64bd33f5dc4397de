/*
 * Resolves column references against derived tables in a parsed query tree, rewriting each SELECT
 * in place. visit descends through set operations to each SELECT, runs a SubqueryScanner over it,
 * collects its derived tables and calls rewriteSelect, which rewrites the select list, each join
 * source and condition, WHERE, HAVING, GROUP BY and ORDER BY with one ColumnResolver. The resolver
 * matches nested subquery expressions and columns whose source has neither name nor catalog,
 * repointing such a column at the derived table whose alias matches its source alias. Errors from
 * subqueries in joins are added to the shared errors list instead of being thrown.
 */
package DravoDor;

import java.util.List;

final class SubqueryResolver extends BaseResolver
{
  /**
   * One shared filter rule passed to CollectorUtil when gathering derived tables, for every
   * resolver instance.
   */
  private static final FilterRule NO_OP_FILTER = new NoOpFilterRule(true);

  public SubqueryResolver(BaseResolver owner, List<Exception> errors)
  {
    super(owner, errors);
  }

  @Override
  public void visit(Input input, ResolveContext metaSource,
                    ScopeContext scope) throws Exception
  {
    // Only ColumnRef inputs are resolved; a SetOperation is handled by visiting both sides, and
    // anything else is then treated as a SelectStatement.
    if (!(input instanceof ColumnRef))
    {
      return;
    }
    if (input instanceof SetOperation)
    {
      visit(((SetOperation)input).getLeft(), metaSource, scope);
      visit(((SetOperation)input).getRight(), metaSource, scope);
      return;
    }
    SelectStatement select = (SelectStatement)input;

    new SubqueryScanner(this, errors, metaSource, scope).scan(select);

    // A SELECT without FROM has no derived tables, so processing stops after the scan.
    if (select.getFrom() == null)
    {
      return;
    }

    ExpressionList derivedTables = CollectorUtil.collect(select, NO_OP_FILTER);

    rewriteSelect(select, new ColumnResolver(derivedTables, select.getSelectList(), this, metaSource), metaSource);
  }

  /**
   * The same resolver instance, with its derived-table list, is used for every clause and for
   * nested subqueries.
   */
  private void rewriteSelect(SelectStatement select, ColumnResolver resolver, ResolveContext metaSource)
  {
    ExpressionList items = select.getSelectList();
    ExpressionList newItems = new ExpressionList();
    for (int i = 0; i < items.size(); i++)
    {
      SelectItem item = (SelectItem)items.get(i);
      // Subquery items are kept as they are; only their inner SELECT, when it has a FROM, is
      // rewritten in place with the outer resolver.
      if (item instanceof SubqueryColumn)
      {
        ColumnRef inner = ((SubqueryHolder)item.getExpression()).getQuery();

        if (inner.getFrom() != null)
        {
          rewriteSelect((SelectStatement)inner, resolver, metaSource);
        }
        newItems.add(item);
      }
      else
      {
        newItems.add((SelectItem)Rewriter.rewrite(item, null, resolver));
      }
    }
    select.setSelectList(newItems);

    DataSource from = select.getFrom();

    JoinSpec source = from.getJoin();
    // Walks the join chain from the FROM source, following the join of each step's source, so the
    // loop ends at the first source without a join.
    while (source != null)
    {
      DataSource sub = null;
      SimpleExpression condition = source.getCondition();
      sub = source.getSource();
      // A subquery source is wrapped in a temporary SELECT with an empty select list so visit can
      // process it; a failure is collected in errors and the walk continues.
      if (sub.isSubquery())
      {
        SelectStatement subselect = new SelectStatement(null);
        subselect.setSelectList(new ExpressionList());
        subselect.setFrom(sub.getSelect());
        try
        {
          visit(subselect, metaSource, ScopeContext.create(subselect));
        }
        catch (Exception ex)
        {
          errors.add(ex);
        }
        // If visiting replaced the subquery's FROM, the source is rebuilt around the new FROM,
        // keeping its table name, alias and joins but clearing column ref, partition, scope and
        // index hint.
        if (sub.getSelect() != subselect.getFrom())
        {
          sub = DataSource.builder(null, null, sub.getTableName())
            .withAlias(sub.getAlias()).withJoins(sub.getJoin()).withFrom(subselect.getFrom())
            .withColumnRef(null).withPartition(null).withScope(null)
            .withIndexHint(null).build();
        }
      }
      // Every replacement goes through Rewriter.replace so from remains the root of the join
      // chain.
      if (sub != source.getSource())
      {
        JoinSpec newFrom = new JoinSpec(source.getType(), sub, source.getCondition(),
                                        source.getColumns(), source.getFlags());
        from = Rewriter.replace(from, source, newFrom);
        source = newFrom;
      }

      // The join condition is rewritten after any source replacement, and the new JoinSpec keeps
      // the possibly replaced source.
      SimpleExpression newCondition = (SimpleExpression)Rewriter.rewrite(condition, null, resolver);

      if (condition != newCondition)
      {
        JoinSpec joinSpec = new JoinSpec(source.getType(), source.getSource(), newCondition,
                                          source.getColumns(), source.getFlags());
        from = Rewriter.replace(from, source, joinSpec);
      }
      source = sub.getJoin();
    }
    select.setFrom(from);

    if (select.getWhere() != null)
    {
      select.setWhere((SimpleExpression)Rewriter.rewrite(select.getWhere(), null, resolver));
    }
    if (select.getHaving() != null)
    {
      // withClause changes the shared resolver and returns it, so the clause set here stays in
      // force for later rewrites until another clause is set.
      select.setHaving((SimpleExpression)Rewriter.rewrite(select.getHaving(), null,
                                                   resolver.withClause(ClauseType.HAVING)));
    }
    ExpressionList groupBy = select.getGroupBy();
    // GROUP BY entries are replaced in the existing list only when the rewrite returns a different
    // node.
    for (int i = 0; i < groupBy.size(); i++)
    {
      AbstractCommandBase expr = (AbstractCommandBase)groupBy.get(i);
      AbstractCommandBase newExpr = Rewriter.rewrite(expr, null, resolver.withClause(ClauseType.GROUPBY));
      if (newExpr != expr)
      {
        groupBy.set(i, newExpr);
      }
    }
    select.setGroupBy(groupBy, select.isRollup());

    ExpressionList orders = select.getOrderBy();
    for (int i = 0; i < orders.size(); i++)
    {
      OrderItem item = (OrderItem)orders.get(i);
      AbstractCommandBase expr = Rewriter.rewrite(item.getExpression(), null,
                                                              resolver.withClause(ClauseType.ORDERBY));
      // An OrderItem is rebuilt only when its expression changed, keeping direction, nulls order
      // and limit.
      if (expr != item.getExpression())
      {
        item = new OrderItem(expr, item.getDirection(), item.getNulls(), item.getLimit());

        orders.set(i, item);
      }
    }
    select.setOrderBy(orders);
  }

  /**
   * Rewrite rule holding the derived tables and select items of one SELECT plus a clause marker
   * that alters how column references are matched.
   */
  class ColumnResolver implements RewriteRule
  {
    private final ExpressionList<DataSource> derivedTables;
    private final ExpressionList<SelectItem> selectItems;
    private ClauseType clause = ClauseType.NONE;
    SubqueryResolver owner;
    ResolveContext context;

    public ColumnResolver(ExpressionList<DataSource> derivedTables, ExpressionList<SelectItem> selectItems, SubqueryResolver owner, ResolveContext context)
    {
      this.derivedTables = derivedTables;
      this.selectItems = selectItems;
      this.owner = owner;
      this.context = context;
    }

    public ColumnResolver withClause(ClauseType clause)
    {
      this.clause = clause;
      return this;
    }

    @Override
    public boolean matches(AbstractCommandBase node, AbstractCommandBase parent)
    {
      // Subquery expressions always match so rewrite can descend into their statements.
      if (node instanceof SubqueryExpression)
      {
        return true;
      }
      boolean result = (node instanceof ColumnExpr) && ((ColumnExpr)node).getSource() != null;
      if (!result)
      {
        return false;
      }
      DataSource source = ((ColumnExpr)node).getSource();

      // Only columns whose source has neither name nor catalog are candidates; any other column
      // with a source is left alone.
      if ((source.getName() == null) && (source.getCatalog() == null))
      {
        if (clause == ClauseType.ORDERBY || clause == ClauseType.GROUPBY || clause == ClauseType.HAVING)
        {
          boolean found = false;
          ColumnExpr column = (ColumnExpr)node;
          for (SelectItem selectItem : selectItems)
          {
            if (selectItem.isNamed()
                && StringUtils.equalsIgnoreCase(selectItem.getName(), column.getName())
                && column.getSource() == null)
            {
              found = true;
              break;
            }
          }
          if (!found)
          {
            return true;
          }
          return false;
        }
        return true;
      }
      return false;
    }

    @Override
    public AbstractCommandBase rewrite(AbstractCommandBase node, AbstractCommandBase parent)
    {
      if (node instanceof SubqueryExpression)
      {
        SubqueryExpression expr = (SubqueryExpression)node;

        // The inner statement is rewritten in place with this resolver, so its columns are matched
        // against the outer query's derived tables, and the node itself is returned.
        owner.rewriteSelect((SelectStatement)expr.getStatement(), this, context);
        return node;
      }
      ColumnExpr expr = (ColumnExpr)node;

      DataSource target = null;
      // The first derived table whose alias equals the column's source alias, ignoring case, wins;
      // without a match the column is returned unchanged.
      for (DataSource derived : derivedTables)
      {
        if (StringUtils.equalsIgnoreCase(expr.getSource().getAlias(), derived.getAlias()))
        {
          target = derived;
          break;
        }
      }
      if (target == null)
      {
        return expr;
      }
      // The rebuilt column points at the derived table and keeps its alias when it has one.
      if (expr.hasAlias())
      {
        return new ExpressionBuilder().withColumn(expr).withSource(target)
          .withAlias(expr.getAlias()).build();
      }
      return new ExpressionBuilder().withColumn(expr).withSource(target).build();
    }
  }
}
