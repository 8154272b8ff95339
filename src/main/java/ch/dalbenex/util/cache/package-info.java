/**
 * Declares method parameters in this cache package non-null unless annotated otherwise.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.cache;

import javax.annotation.ParametersAreNonnullByDefault;
