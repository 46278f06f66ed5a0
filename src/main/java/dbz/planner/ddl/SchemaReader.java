package dbz.planner.ddl;

import dbz.planner.DbzTable;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.calcite.config.Lex;
import org.apache.calcite.jdbc.CalciteSchema;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.ddl.SqlDdlParserImpl;
import org.apache.calcite.sql.validate.SqlConformanceEnum;

public class SchemaReader {

  public static CalciteSchema createSchema(String ddlPath) throws Exception {

    // Calcite for MySQL DDL parsing
    SqlParser.Config parserConfig = SqlParser.Config.DEFAULT
            .withParserFactory(SqlDdlParserImpl.FACTORY)
            .withCaseSensitive(false)
            .withConformance(SqlConformanceEnum.MYSQL_5)
            .withLex(Lex.MYSQL);

    // Get SQL statements split by semicolon
    String ddl = new String(Files.readAllBytes(Paths.get(ddlPath)));
    // Splitting is textual, so a semicolon inside a quoted literal or comment also ends a piece.
    String[] schemaCommands = ddl.split(";");

    // Convert each table definition from DDL commands to a schema instance
    CalciteSchema schema = CalciteSchema.createRootSchema(false);
    for (String ddlCommand: schemaCommands) {
      // Skip blank pieces, e.g. trailing whitespace after the last semicolon
      if (ddlCommand.trim().isEmpty()) {
        continue;
      }
      System.out.println("Processing '" + ddlCommand + "'");
      SqlParser parser = SqlParser.create(ddlCommand, parserConfig);
      SqlNode ddlNode = parser.parseStmt();

      // A fresh visitor per statement, so identifiers and builder start empty and get(0) is this
      // statement's table name.
      DdlVisitor ddlVisitor = new DdlVisitor();
      ddlNode.accept(ddlVisitor);

      // Throws if the statement held no identifier.
      String tableName = ddlVisitor.identifiers.get(0);
      DbzTable table = new DbzTable(ddlVisitor.builder.build());
      // Each statement becomes one table with no rows, known only by its row type.
      schema.add(tableName, table);
    }
    return schema;
  }

}
