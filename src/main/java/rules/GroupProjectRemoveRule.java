/*
 * Rewrites a keys-only group by over a projection of plain column references into a group by
 * directly on the projection's input. A projection on top then restores the original key order and
 * names. The Config pattern admits only an aggregate with no aggregate calls and a single grouping
 * set, over a projection made only of input references. That pattern is what lets onMatch cast
 * every projected expression to RexInputRef.
 */
package rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.TransformationRule;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.apache.calcite.util.Pair;
import org.immutables.value.Value;

/**
 * Planner rule to remove a passthrough project below a group by
 */
@Value.Enclosing
public class GroupProjectRemoveRule
        extends RelRule<GroupProjectRemoveRule.Config>
        implements TransformationRule {

  protected GroupProjectRemoveRule(Config config) {
    super(config);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {

    LogicalAggregate aggregate = (LogicalAggregate) call.rels[0];
    LogicalProject project = (LogicalProject) call.rels[1];

    // These prints are diagnostics only, and none of the printed values feed the rewrite.
    System.out.println("Old aggregate: " + aggregate.explain());
    System.out.println("Project: " + project.containsOver());
    System.out.println(aggregate.getRowType());

    // Don't merge aggregates if any output other than inputRef passed through
    List<RexNode> projects = project.getProjects();
    System.out.println("---");
    System.out.println(LogicalAggregate.isSimple(aggregate));

    System.out.println(aggregate.containsDistinctCall());
    for (Pair<RexNode, String> node: project.getNamedProjects()) {
      System.out.println(node.toString());
    }

    // Rewrite group by to rely on output of matched operator
    List<Integer> newGroupList = new ArrayList<>();
    // Each group key indexes the projection's output, and the input column it references becomes
    // the new key. For example, projects [$2, $0] with keys {0, 1} give newGroupList [2, 0].
    for (int group: aggregate.getGroupSet()) {
      System.out.println("Group: " + group);
      // input ref
      RexInputRef inputRef = (RexInputRef) projects.get(group);
      System.out.println("inputRef:" + inputRef);
      int newGroup = inputRef.getIndex();
      System.out.println("New group: " + newGroup);
      newGroupList.add(newGroup);
    }

    RelBuilder relBuilder = call.builder();

    RelNode projectInput = project.getInput();
    // The bit set sorts and deduplicates keys, so [2, 0] becomes {0, 2} and the new aggregate
    // emits input column 0 first. A projection [$0, $0] collapses to the single key {0}.
    ImmutableBitSet newGroupSet = ImmutableBitSet.of(newGroupList);
    // The aggregate-call list stays empty, as the pattern already requires, and the single
    // grouping set equals the group set so the aggregate stays simple.
    LogicalAggregate newAggregate = aggregate.copy(
            aggregate.getTraitSet(),
            projectInput,
            newGroupSet,
            Collections.singletonList(newGroupSet),
            Collections.emptyList());

    System.out.println("New aggregate: " + newAggregate.explain());
    System.out.println(newAggregate.getRowType());
    relBuilder.push(newAggregate);

    // Restore the original key order and names, as the group set sorts the keys
    List<RexNode> orderedKeys = new ArrayList<>();
    // indexOf maps each original key to its position in the sorted output, so [2, 0] over {0, 2}
    // yields [$1, $0]. Duplicated keys repeat a field, which keeps the original field count.
    for (int newGroup: newGroupList) {
      orderedKeys.add(relBuilder.field(newGroupSet.indexOf(newGroup)));
    }
    // Field names come from the old aggregate's row type, so the output keeps its original names
    // in their original order.
    relBuilder.project(orderedKeys, aggregate.getRowType().getFieldNames());
    call.transformTo(relBuilder.build());
  }

  /**
   * Config for matching a group by over a passthrough project
   */
  @Value.Immutable
  public interface Config extends RelRule.Config {

    /**
     * Built by the Immutables-generated builder and given its pattern by withOperandFor. DbzRules
     * turns this into the rule instance.
     */
    Config DEFAULT = ImmutableGroupProjectRemoveRule.Config.builder()
            .build().withOperandFor();

    @Override
    default GroupProjectRemoveRule toRule() {
      return new GroupProjectRemoveRule(this);
    }

    /**
     * Creates the default pattern:
     *
     * LogicalAggregate
     * +--- LogicalProject
     *
     * @return Pattern
     */
    default Config withOperandFor() {
      // These predicates guard onMatch: isSimple rules out multiple grouping sets, and the
      // all-input-ref check makes the RexInputRef cast succeed.
      return withOperandSupplier(b0 ->
              b0.operand(LogicalAggregate.class)
                      .predicate(agg -> agg.getAggCallList().isEmpty() && Aggregate.isSimple(agg))
                      .oneInput(b1 -> b1
                              .operand(LogicalProject.class)
                              .predicate(project -> project.getProjects().stream()
                                      .allMatch(p -> p.isA(SqlKind.INPUT_REF)))
                              .anyInputs()))
              .as(Config.class);
    }

  }

}
