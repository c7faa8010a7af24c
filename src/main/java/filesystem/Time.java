/*
 * Exposes the clock and date fields of one point in time as separate integers.
 */
package filesystem;

public interface Time {

	int getHours();

	int getMinutes();

	int getSeconds();

	int getYear();

	int getMonth();

	int getDayOfMonth();
}
