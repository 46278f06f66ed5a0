package rules;

/**
 * A list of custom rules
 */
public class DbzRules {

  /**
   * Rule to remove a cross join below a group by
   */
  public static final GroupCrossRemoveRule DBZ_GROUP_CROSS_RULE =
          GroupCrossRemoveRule.Config.DEFAULT.toRule();

  /**
   * Rule to remove a passthrough project below a group by
   */
  public static final GroupProjectRemoveRule DBZ_GROUP_PROJECT_RULE =
          GroupProjectRemoveRule.Config.DEFAULT.toRule();

}
