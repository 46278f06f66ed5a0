/*
 * Command-line entry that turns one SQL query into a JSON plan. It reads the query, then parses it
 * and validates it against a schema that SchemaReader builds from a DDL file. It then converts the
 * query to a logical relational tree, decorrelates it, and rewrites it with a HepPlanner using six
 * built-in filter and join rules plus two custom group-by rules. The parse, validate, convert
 * order matters, because the converter reuses the same validator and catalog reader and skips
 * validating again.
 */
package dbz.planner;

import dbz.planner.ddl.SchemaReader;
import dbz.planner.output.DetailedJsonWriter;

import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.plan.ConventionTraitDef;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPlanner;
import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgram;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.RelFactories;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;
import org.apache.calcite.sql2rel.RelDecorrelator;
import org.apache.calcite.sql2rel.SqlToRelConverter;
import org.apache.calcite.sql2rel.StandardConvertletTable;
import org.apache.calcite.tools.RelBuilder;

import rules.DbzRules;

public class Run {

  /**
   * Answers every view request with null, which is enough because SchemaReader fills the schema
   * only with DbzTable entries.
   */
  private static final RelOptTable.ViewExpander NOOP_EXPANDER = (type, query, schema, path) -> null;

  public static void main(String[] args) throws Exception {
    // Exactly three paths are needed, in this order: DDL schema file, query file, output file. Any
    // other count prints usage and exits with status -1.
    if (args.length != 3) {
      System.out.println("Specify path to schema, query, and output files");
      System.exit(-1);
    }

    String schemaPath = args[0];
    String queryPath = args[1];
    String outPath = args[2];

    String sql = new String(Files.readAllBytes(Paths.get(queryPath)), StandardCharsets.UTF_8);
    System.out.println("Read SQL: " + sql);

    // sql parser
    SqlParser sqlParser = SqlParser.create(sql);
    // parseQuery reads a single query with default parser settings, not the MySQL-lexed DDL
    // configuration that SchemaReader uses.
    SqlNode sqlNode = sqlParser.parseQuery();
    System.out.println("SqlNode: " + sqlNode.toString());

    // Schema
    CalciteSchema schema = SchemaReader.createSchema(schemaPath);
    RelDataTypeSystem typeSystem = PostgresqlSqlDialect.POSTGRESQL_TYPE_SYSTEM;  // TODO type system
    RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(typeSystem);

    // Case-insensitive lookup lets the query spell table and column names in any case relative to
    // the DDL. The empty default path resolves names from the root schema.
    CalciteCatalogReader catalogReader = new CalciteCatalogReader(schema,
            Collections.emptyList(),
            typeFactory,
            CalciteConnectionConfig.DEFAULT
                    .set(CalciteConnectionProperty.CASE_SENSITIVE, "false"));

    SqlValidator sqlValidator = SqlValidatorUtil.newValidator(
            SqlStdOperatorTable.instance(),
            catalogReader,
            typeFactory,
            SqlValidator.Config.DEFAULT);

    // The tree that validate returns, not the raw sqlNode, must go to the converter, since the
    // validator records its derived types against it.
    SqlNode validatedNode = sqlValidator.validate(sqlNode);
    System.out.println("Validated AST: " + validatedNode);

    /* Optimize the query */

    HepProgramBuilder programBuilder = new HepProgramBuilder();
    List<RelOptRule> rules = new ArrayList<>();                   // TODO add more rules
    rules.add(CoreRules.FILTER_AGGREGATE_TRANSPOSE);
    rules.add(CoreRules.FILTER_PROJECT_TRANSPOSE);
    rules.add(CoreRules.FILTER_INTO_JOIN);
    rules.add(CoreRules.JOIN_CONDITION_PUSH);
    rules.add(CoreRules.JOIN_PUSH_EXPRESSIONS);

    rules.add(CoreRules.JOIN_PUSH_TRANSITIVE_PREDICATES);

    rules.add(DbzRules.DBZ_GROUP_PROJECT_RULE);
    rules.add(DbzRules.DBZ_GROUP_CROSS_RULE);
    // As one rule collection, the rules are applied repeatedly until none matches, so their list
    // position does not fix the firing order.
    programBuilder.addRuleCollection(rules);
    HepProgram program = programBuilder.build();
    RelOptPlanner planner = new HepPlanner(program);
    planner.addRelTraitDef(ConventionTraitDef.INSTANCE);
    RelOptCluster cluster = RelOptCluster.create(planner, new RexBuilder(typeFactory));

    // Tell Calcite to convert the SQL AST into a relational algebra expression
    SqlToRelConverter sqlToRelConverter = new SqlToRelConverter(
            NOOP_EXPANDER,
            sqlValidator,
            catalogReader,
            cluster,
            StandardConvertletTable.INSTANCE,
            SqlToRelConverter.config());

    // Logical plan
    RelNode logicalPlan = sqlToRelConverter.convertQuery(validatedNode, false, true).rel;
    // convertQuery above gets needsValidation=false because validation already ran, and top=true
    // for the outermost query. This builder shares the cluster, so decorrelation produces logical
    // nodes that the rules can match.
    RelBuilder relBuilder = RelFactories.LOGICAL_BUILDER.create(cluster, null);
    logicalPlan = RelDecorrelator.decorrelateQuery(logicalPlan, relBuilder);

    planner.setRoot(logicalPlan);
    // findBestExp returns the rewritten root once no rule fires any more, and that root replaces
    // the converted plan.
    logicalPlan = planner.findBestExp();
    DetailedJsonWriter jsonWriter = new DetailedJsonWriter();
    logicalPlan.explain(jsonWriter);
    String jsonPlan = jsonWriter.asString();

    // The append flag is false, so an existing output file is overwritten.
    FileWriter fileWriter = new FileWriter(outPath, false);
    fileWriter.write(jsonPlan);
    fileWriter.close();
  }
}
