/**
 * Declares method parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.migration;

import javax.annotation.ParametersAreNonnullByDefault;
