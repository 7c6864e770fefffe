/*
 * Empty marker type, passed only to select package-private constructor overloads.
 */
package unnamed;

final class EmptyHolder2 {
}
