/**
 * Parameters in this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.javacode;

import javax.annotation.ParametersAreNonnullByDefault;
