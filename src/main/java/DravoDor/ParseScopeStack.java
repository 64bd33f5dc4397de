/*
 * Stack of nested scopes holding groups of ResultEntry, searched innermost first by name. push
 * only counts a pending level; a group is created when its first entry is added, with null
 * placeholders for the empty levels skipped over. pop cancels a pending level or removes the top
 * group.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

class ParseScopeStack {
  private List<List<ResultEntry>> groups = new ArrayList<>();
  private List<ResultEntry> currentGroup;
  private int pendingLevels = 0;

  public List<ResultEntry> getCurrentGroup() {
    return this.currentGroup;
  }

  public void clear() {
    this.groups.clear();
    this.currentGroup = null;
    this.pendingLevels = 0;
  }

  public void add(ResultEntry entry) {
    if (this.currentGroup == null) {
      if (this.pendingLevels > 0) {
        // e.g. two pushes then an add: one null placeholder, then the new group, so groups becomes
        // [null, [entry]].
        for (int i = 0; i < this.pendingLevels - 1; ++i) {
          this.groups.add(null);
        }

        this.pendingLevels = 0;
      } else if (!this.groups.isEmpty()) {
        // A pop left the current level on its null placeholder; the new group takes that slot.
        this.groups.remove(this.groups.size() - 1);
      }

      this.currentGroup = new ArrayList<>();
      this.groups.add(this.currentGroup);
    }

    this.currentGroup.add(entry);
  }

  public void push() {
    this.currentGroup = null;
    ++this.pendingLevels;
  }

  public void pop() {
    boolean skipAdd = false;
    if (this.pendingLevels > 0) {
      --this.pendingLevels;
      // Levels never materialized as groups: popping just cancels one of them.
      if (this.pendingLevels != 0) {
        return;
      }

      skipAdd = true;
    }

    int count = this.groups.size();
    if (!skipAdd && count > 0) {
      this.groups.remove(count - 1);
      --count;
    }

    // The new current group may be a null placeholder, which the next add replaces.
    this.currentGroup = count > 0 ? this.groups.get(count - 1) : null;
  }

  public ResultEntry findByName(String name) {
    if (name == null) {
      name = "";
    }

    // Innermost scope first, entries in insertion order; a null name is compared as "".
    for (int i = this.groups.size() - 1; i >= 0; --i) {
      List group = this.groups.get(i);
      if (group != null) {
        for (int j = 0; j < group.size(); ++j) {
          ResultEntry entry = (ResultEntry) group.get(j);
          if (name.equals(entry.getName())) {
            return entry;
          }
        }
      }
    }

    return null;
  }
}
