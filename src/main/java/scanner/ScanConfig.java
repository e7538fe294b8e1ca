/*
 * Declares an empty type with no fields or methods.
 */
package scanner;

public class ScanConfig {
}
