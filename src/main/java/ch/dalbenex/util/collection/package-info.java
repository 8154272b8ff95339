@ParametersAreNonnullByDefault
package ch.dalbenex.util.collection;

import javax.annotation.ParametersAreNonnullByDefault;
