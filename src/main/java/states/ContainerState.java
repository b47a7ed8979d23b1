/*
 * Five named constants with no fields, constructor or methods.
 */
package states;

public enum ContainerState {
    COLLAPSED, EXPANDED, MAXIMIZED, SELECTION, STATUS
}
