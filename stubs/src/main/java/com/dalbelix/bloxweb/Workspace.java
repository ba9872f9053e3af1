// Replacement for the maker's web-client library (Workspace): a "workspace@branch" name.
package com.dalbelix.bloxweb;

import java.util.Optional;

public class Workspace {
  private final String name;
  private final int at;

  public Workspace(String name) {
    this.name = name;
    this.at = name.indexOf('@');
  }

  public boolean hasBranch() {
    return at >= 0;
  }

  public String getWorkspaceName() {
    return at < 0 ? name : name.substring(0, at);
  }

  public Optional<String> getBranchName() {
    return at < 0 ? Optional.empty() : Optional.of(name.substring(at + 1));
  }

  public String getName() {
    return name;
  }
}
