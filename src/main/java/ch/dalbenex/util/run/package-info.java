/**
 * Treats every parameter in this package as non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.run;

import javax.annotation.ParametersAreNonnullByDefault;
