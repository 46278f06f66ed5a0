/*
 * Table described only by the row type given at construction. getRowType copies that type into the
 * caller's factory, because DdlVisitor built it with a separate factory.
 */
package dbz.planner;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.impl.AbstractTable;

public class DbzTable extends AbstractTable {
  final RelDataType rowType;

  public DbzTable(RelDataType rowType) {
    this.rowType = rowType;
  }

  @Override
  public RelDataType getRowType(RelDataTypeFactory relDataTypeFactory) {
    return relDataTypeFactory.copyType(this.rowType);
  }
}
