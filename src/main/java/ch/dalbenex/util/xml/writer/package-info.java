/**
 * Parameters in this package are non-null unless annotated CheckForNull.
 */
@ParametersAreNonnullByDefault
package ch.dalbenex.util.xml.writer;

import javax.annotation.ParametersAreNonnullByDefault;
