package di;

import android.content.Context;

/**
 * The local settings that ContextFactory builds around a Context.
 */
public class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
