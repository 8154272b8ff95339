/**
 * Makes parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.filter;

import javax.annotation.ParametersAreNonnullByDefault;
