/*
 * Any screen a controller serves supplies its Android Context through this.
 */
package it.qualebex.network.uielements;

import android.content.Context;

public interface VolleyUi {

    Context getContext();
}
