/**
 * Method parameters in this package are non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.file;

import javax.annotation.ParametersAreNonnullByDefault;
