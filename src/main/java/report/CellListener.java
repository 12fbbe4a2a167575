package report;

/** The sheet writer's hooks under the name some callers use: the same as {@link CellCallback}. */
public interface CellListener extends CellCallback {
}
