/**
 * Declares that method parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.io;

import javax.annotation.ParametersAreNonnullByDefault;
