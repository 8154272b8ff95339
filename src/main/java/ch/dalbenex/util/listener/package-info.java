/**
 * Parameters in this package are treated as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.listener;

import javax.annotation.ParametersAreNonnullByDefault;
