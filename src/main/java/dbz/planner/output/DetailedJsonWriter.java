package dbz.planner.output;

import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.externalize.RelJsonWriter;
import org.apache.calcite.util.Pair;

/**
 * JSON plan writer that also writes the row type each rel produces
 */
public class DetailedJsonWriter extends RelJsonWriter {

  @Override
  protected void explain_(RelNode rel, List<Pair<String, Object>> values) {
    // Copies the values so that adding rowType never changes the caller's list; each rel's JSON
    // gains its output fields.
    List<Pair<String, Object>> detailedValues = new ArrayList<>(values);
    detailedValues.add(Pair.of("rowType", rel.getRowType()));
    super.explain_(rel, detailedValues);
  }
}
