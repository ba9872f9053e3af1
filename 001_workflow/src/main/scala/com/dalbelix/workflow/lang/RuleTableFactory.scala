/*
 * Builds rule tables by name; writeCSVs does nothing, since the data sits in the rules.
 */
package com.dalbelix.workflow.lang

import java.nio.file.Path
import com.dalbelix.generator.simple.DatalogBuilder._

class RuleTableFactory extends TableFactory {
  type Table = RuleFactTable

  override def build(name: String): Table = {
    new RuleFactTable(name)
  }

  def writeCSVs(path: Path) = {
    noop()
  }
}
