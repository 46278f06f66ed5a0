/*
 * Walks one parsed DDL statement and collects its columns into a row type. Every identifier it
 * visits is appended to identifiers. When it reaches a data type spec, it resolves the type
 * through a validator and adds it to builder under the most recent identifier. The first
 * identifier is therefore the table name, and each column name comes just before its type. After
 * accept returns, SchemaReader reads identifiers.get(0) and builds the row type from builder.
 */
package dbz.planner.ddl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.calcite.config.CalciteConnectionConfig;
import org.apache.calcite.config.CalciteConnectionProperty;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.prepare.CalciteCatalogReader;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.validate.SqlValidator;
import org.apache.calcite.sql.validate.SqlValidatorUtil;

public class DdlVisitor extends SqlBasicVisitor<Void> {

  RelDataTypeSystem typeSystem = PostgresqlSqlDialect.POSTGRESQL_TYPE_SYSTEM;
  RelDataTypeFactory typeFactory = new SqlTypeFactoryImpl(typeSystem);
  CalciteSchema schema = CalciteSchema.createRootSchema(false);
  CalciteConnectionConfig readerConfig = CalciteConnectionConfig.DEFAULT.set(CalciteConnectionProperty.CASE_SENSITIVE, "false");
  CalciteCatalogReader catalogReader = new CalciteCatalogReader(schema, Collections.emptyList(), typeFactory, readerConfig);
  /**
   * The validator sits on an empty root schema because it only derives column types from type
   * specs and never looks up a table.
   */
  SqlValidator sqlValidator = SqlValidatorUtil.newValidator(
          SqlStdOperatorTable.instance(),
          catalogReader,
          typeFactory,
          SqlValidator.Config.DEFAULT);

  public RelDataTypeFactory.Builder builder = typeFactory.builder();
  List<String> identifiers = new ArrayList<String>();

  public DdlVisitor() {
    super();
  }

  @Override
  public Void visit(SqlDataTypeSpec type) {
    // A type spec seen before any identifier makes lastIndex -1, and get throws. For example,
    // identifiers [t, a] followed by INT add column a.
    int lastIndex = identifiers.size() - 1;
    String column = identifiers.get(lastIndex);
    System.out.println("Column name: " + column);
    System.out.println("Original type: " + type);
    RelDataType dataType = type.deriveType(sqlValidator);
    System.out.println("Data type: " + dataType);
    builder.add(column, dataType);
    return null;
  }

  @Override
  public Void visit(SqlIdentifier id) {
    identifiers.add(id.toString());
    return null;
  }

}
