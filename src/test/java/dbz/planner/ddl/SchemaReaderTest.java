/*
 * Checks that SchemaReader builds a schema from the DDL file: exactly three tables, and customer's
 * columns with their types and nullability.
 */
package dbz.planner.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.jdbc.JavaTypeFactoryImpl;
import org.junit.jupiter.api.Test;

public class SchemaReaderTest {

  @Test
  void readsEachTableWithItsColumnsAndSkipsTheBlankPieceAfterTheLastSemicolon() throws Exception {
    CalciteSchema schema = SchemaReader.createSchema("src/test/resources/schema.sql");
    assertEquals(Set.of("customer", "nation", "orders"), schema.getTableNames());
    // Only c_custkey is NOT NULL, and c_name keeps its declared length of 25.
    assertEquals("RecordType(INTEGER NOT NULL c_custkey, VARCHAR(25) c_name, INTEGER c_nationkey) NOT NULL",
            schema.getTable("customer", false).getTable()
                    .getRowType(new JavaTypeFactoryImpl()).getFullTypeString());
  }
}
