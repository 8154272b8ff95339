/**
 * Declares method parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.log;

import javax.annotation.ParametersAreNonnullByDefault;
