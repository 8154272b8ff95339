/**
 * Declares the parameters in this package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.bytecode;

import javax.annotation.ParametersAreNonnullByDefault;
