/**
 * Marks method parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.extension;

import javax.annotation.ParametersAreNonnullByDefault;
