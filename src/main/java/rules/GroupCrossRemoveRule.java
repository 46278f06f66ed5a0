package rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.rules.TransformationRule;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.ImmutableBitSet;
import org.immutables.value.Value;

/**
 * Planner rule to remove a cross join that isolates a group by
 */
@Value.Enclosing
public class GroupCrossRemoveRule
        extends RelRule<GroupCrossRemoveRule.Config>
        implements TransformationRule {

  protected GroupCrossRemoveRule(Config config) {
    super(config);
  }

  @Override
  public void onMatch(RelOptRuleCall call) {

    LogicalAggregate aggregate = (LogicalAggregate) call.rels[0];
    // The operand pattern guarantees these types: rels[0] is the aggregate and rels[1] is its join
    // input.
    LogicalJoin join = (LogicalJoin) call.rels[1];

    // Rule is stated with cross joins only so condition is always true
    RelNode left = join.getLeft();
    RelNode right = join.getRight();
    int nrLeftFields = left.getRowType().getFieldCount();
    int nrRightFields = right.getRowType().getFieldCount();
    int nrOutFields = join.getRowType().getFieldCount();
    // Holds because the pattern admits only inner joins, whose output is the left fields followed
    // by the right fields.
    assert nrLeftFields + nrRightFields == nrOutFields;

    // Different branches for left/right
    boolean[] groupFrom = new boolean[2];
    // With an empty group set neither flag is set, and the right side is chosen below.
    for (int group: aggregate.getGroupSet()) {
      if (group < nrLeftFields) {
        groupFrom[0] = true;
      } else {
        groupFrom[1] = true;
      }
    }

    // Only remove join if all group by columns are from the same side
    if (!groupFrom[0] || !groupFrom[1]) {

      // Rewrite group by to rely on output of matched operator
      List<Integer> newGroupList = new ArrayList<>();
      for (int group: aggregate.getGroupSet()) {
        // Right-side keys shift down by the left field count; e.g. with 3 left fields, group {3,
        // 4} becomes {0, 1} over the right input.
        int newGroup = groupFrom[0] ? group : group - nrLeftFields;
        newGroupList.add(newGroup);
      }

      // New aggregate expression on matched join output
      ImmutableBitSet newGroupSet = ImmutableBitSet.of(newGroupList);
      RelNode aggOperand = (groupFrom[0]) ? left : right;
      // A semi join with the other side adds none of its columns, but yields no groups when it is empty
      RelBuilder relBuilder = call.builder();
      aggOperand = relBuilder.push(aggOperand).push((groupFrom[0]) ? right : left)
              .semiJoin(relBuilder.literal(true)).build();
      // An empty call list is exact because the pattern only matches aggregates without calls.
      LogicalAggregate newAgg = aggregate.copy(
              aggregate.getTraitSet(),
              aggOperand,
              newGroupSet,
              Collections.singletonList(newGroupSet),
              Collections.emptyList());
      call.transformTo(newAgg);
    } else {
      call.transformTo(aggregate);
    }
  }

  /**
   * Config with default pattern
   */
  @Value.Immutable
  public interface Config extends RelRule.Config {

    Config DEFAULT = ImmutableGroupCrossRemoveRule.Config.builder()
            .build().withOperandFor();

    @Override
    default GroupCrossRemoveRule toRule() {
      return new GroupCrossRemoveRule(this);
    }

    /**
     * Creates the default pattern:
     *
     * LogicalAggregate
     * +--- LogicalJoin (is cross join)
     *
     * @return Pattern
     */
    default Config withOperandFor() {
      return withOperandSupplier(b0 ->
              b0.operand(LogicalAggregate.class)
                      .predicate(agg -> agg.getAggCallList().isEmpty())
                      .oneInput(b1 -> b1
                              .operand(LogicalJoin.class)
                              // A second predicate call would replace the first, so both checks go in one
                              .predicate(join -> join.getCondition().isAlwaysTrue()
                                      && join.getJoinType() == JoinRelType.INNER)
                              .anyInputs()))
              .as(Config.class);
    }

  }

}
