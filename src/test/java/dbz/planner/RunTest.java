/*
 * End-to-end tests that run Run.main on the shared schema file plus a query written into a JUnit
 * temp directory, then parse the JSON plan it writes and check the rels in order. The ops and
 * fields helpers turn rels into plain strings, so each assertion compares readable lists. Each
 * plan call overwrites the same query.sql and plan.json, so a test that plans twice must read the
 * first result before planning again.
 */
package dbz.planner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RunTest {

  /**
   * Relative path, so the tests must run from the project root.
   */
  static final String SCHEMA = "src/test/resources/schema.sql";

  @TempDir
  Path dir;

  /** Runs the planner as a user does and returns the rels of the written plan. */
  JsonNode plan(String query) throws Exception {
    Path queryFile = dir.resolve("query.sql");
    Files.writeString(queryFile, query);
    Path planFile = dir.resolve("plan.json");
    Run.main(new String[] {SCHEMA, queryFile.toString(), planFile.toString()});
    return new ObjectMapper().readTree(planFile.toFile()).get("rels");
  }

  static List<String> ops(JsonNode rels) {
    List<String> ops = new ArrayList<>();
    // Tables print as JSON arrays such as ["customer"]; rels without a table add nothing after the
    // space, as the expected "LogicalJoin " entries show.
    rels.forEach(rel -> ops.add(rel.get("relOp").asText() + " " + rel.path("table")));
    return ops;
  }

  static List<String> fields(JsonNode rel) {
    List<String> fields = new ArrayList<>();
    // Reads the rowType entry of each rel; nullable is a JSON boolean printed as true or false.
    rel.get("rowType").get("fields").forEach(f ->
            fields.add(f.get("name").asText() + " " + f.get("type").asText() + " " + f.get("nullable")));
    return fields;
  }

  @Test
  void distinctOverCrossJoinPlansToSemiJoinAndAggregateWithRowTypes() throws Exception {
    JsonNode rels = plan(Files.readString(Path.of("src/test/resources/query.sql")));
    assertEquals(List.of("LogicalTableScan [\"customer\"]", "LogicalTableScan [\"nation\"]",
            "LogicalJoin ", "LogicalAggregate "), ops(rels));
    assertEquals("semi", rels.get(2).get("joinType").asText());
    assertEquals(List.of("c_custkey INTEGER false", "c_name VARCHAR true", "c_nationkey INTEGER true"),
            fields(rels.get(0)));
    // Group index 1 is c_name: the semi join outputs only customer's three columns, in the order
    // c_custkey, c_name, c_nationkey.
    assertEquals("[1]", rels.get(3).get("group").toString());
    assertEquals(List.of("c_name VARCHAR true"), fields(rels.get(3)));
  }

  @Test
  void joinWithFiltersPlansFiltersBelowJoin() throws Exception {
    JsonNode rels = plan("SELECT c.c_name, SUM(o.o_totalprice) AS total"
            + " FROM customer c JOIN orders o ON c.c_custkey = o.o_custkey"
            + " WHERE o.o_orderdate >= DATE '1995-01-01' AND o.o_orderstatus = 'F'"
            + " GROUP BY c.c_name");
    assertEquals(List.of("LogicalTableScan [\"customer\"]", "LogicalTableScan [\"orders\"]",
            "LogicalFilter ", "LogicalJoin ", "LogicalProject ", "LogicalAggregate ", "LogicalProject "),
            ops(rels));
    // Join inputs are rel ids: 0 is the customer scan and 2 is the filter over the orders scan (id
    // 1), so both filters sit on the orders side.
    assertEquals("[\"0\",\"2\"]", rels.get(3).get("inputs").toString());
    assertEquals("SUM", rels.get(5).get("aggs").get(0).get("agg").get("name").asText());
  }

  @Test
  void crossJoinBecomesSemiJoinOnlyWhenAllKeysComeFromOneSide() throws Exception {
    // All keys come from nation, so nation is scanned first.
    JsonNode rels = plan("SELECT DISTINCT n.n_name FROM customer c, nation n");
    assertEquals(List.of("LogicalTableScan [\"nation\"]", "LogicalTableScan [\"customer\"]",
            "LogicalJoin ", "LogicalAggregate "), ops(rels));
    assertEquals("semi", rels.get(2).get("joinType").asText());
    // With keys from both tables, customer stays first.
    assertEquals(List.of("LogicalTableScan [\"customer\"]", "LogicalTableScan [\"nation\"]",
            "LogicalJoin ", "LogicalAggregate "),
            ops(plan("SELECT DISTINCT c.c_name, n.n_name FROM customer c, nation n")));
  }

  @Test
  void groupProjectRemovalKeepsGroupByKeyOrder() throws Exception {
    JsonNode rels = plan("SELECT c_nationkey, c_custkey FROM customer GROUP BY c_nationkey, c_custkey");
    JsonNode aggregate = rels.get(1);
    // The aggregate lists its keys in column order, not GROUP BY order.
    assertEquals(List.of("c_custkey INTEGER false", "c_nationkey INTEGER true"), fields(aggregate));
    // The final project restores query order; unquoted names come back upper-cased.
    assertEquals(List.of("C_NATIONKEY INTEGER true", "C_CUSTKEY INTEGER false"),
            fields(rels.get(rels.size() - 1)));
    JsonNode rollup = plan("SELECT c_name FROM customer GROUP BY ROLLUP(c_name)");
    // ROLLUP gives two grouping sets: c_name alone, then the empty grand-total set.
    assertEquals("[[0],[]]", rollup.get(2).get("groups").toString());
  }
}
